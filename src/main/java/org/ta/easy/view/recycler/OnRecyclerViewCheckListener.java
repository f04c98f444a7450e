package org.ta.easy.view.recycler;

import android.view.View;

/**
 * Told when a row of a selectable list is checked or unchecked; checked is the row's new state.
 */
public interface OnRecyclerViewCheckListener {
    /**
     * In RecyclerAdditionalListAdapter the row already shows its new state when this is called.
     */
    void onCheck(View itemView, int position, boolean checked);
}

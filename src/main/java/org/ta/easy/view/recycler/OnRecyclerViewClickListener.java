package org.ta.easy.view.recycler;

import android.view.View;

/**
 * Told when a row of a list is tapped; position is the row's adapter position.
 */
public interface OnRecyclerViewClickListener {
    /**
     * The adapters here pass the view that got the click, which is the row's root in
     * RecyclerAutocompleteAdapter.
     */
    void onClick(View view, int position);
}

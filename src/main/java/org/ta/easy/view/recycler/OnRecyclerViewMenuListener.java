package org.ta.easy.view.recycler;

import android.view.MenuItem;
import android.view.View;

/**
 * Told when an item of a row's popup menu is picked; view is the view the menu was opened on.
 */
public interface OnRecyclerViewMenuListener {
    /**
     * position is the row's adapter position, as in the other row listeners.
     */
    void onMenuItemClick(View view, int position, MenuItem item);
}

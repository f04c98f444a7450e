package org.ta.easy.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that shows its empty view, and hides itself, while its adapter has no items. The screens
 * set the empty view before the adapter, so the adapter is watched from setAdapter on.
 */
public class StatefulRecyclerView extends RecyclerView {

    private View mEmptyView;

    /**
     * Only inserts, removals and full changes can alter the item count. Moves and per-item changes
     * are not watched.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public StatefulRecyclerView(Context context) {
        super(context);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        // The empty view may be set before or after the adapter, and both orders end in the same
        // state.
        updateEmptyState();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The old adapter is unregistered so it no longer toggles this view after the swap.
        Adapter old = getAdapter();
        if (old != null)
            old.unregisterAdapterDataObserver(mObserver);
        super.setAdapter(adapter);
        if (adapter != null)
            adapter.registerAdapterDataObserver(mObserver);
        // The check runs at once because the new adapter may already hold rows.
        updateEmptyState();
    }

    /**
     * Without an adapter yet nothing is switched, so the list keeps its layout state until one is
     * set.
     */
    private void updateEmptyState() {
        if (mEmptyView == null || getAdapter() == null)
            return;
        boolean empty = getAdapter().getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        // Once both are set, exactly one of the list and the empty view is visible.
        setVisibility(empty ? GONE : VISIBLE);
    }
}

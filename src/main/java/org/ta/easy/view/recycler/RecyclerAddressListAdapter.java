/*
 * Lists the addresses of the current route, with a start icon on the first row, a finish icon on
 * the last and a point icon on each row between. setDataChanged copies the caller's list, and
 * onItemDismiss removes from that copy only while more than a given number of addresses remain.
 * Each bind first copies the house number from the Order road at the same index.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

public class RecyclerAddressListAdapter extends RecyclerView.Adapter<ViewAddressItemHolder> {

    private static final int  POINT_BEGIN       = R.drawable.ic_start_vector;
    private static final int  POINT_END       = R.drawable.ic_finish_vector;

    private final LayoutInflater          mInflater;
    private final LinearLayoutManager     mLinearLayoutManager;
    private OnRecyclerViewClickListener   mListener;
    private OnRecyclerViewMenuListener    mMenuListener;
    private List<AddressPush> mItems;

    /**
     * Constructor
     */
    public RecyclerAddressListAdapter(final Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    /**
     * Возвращает LayoutManager - разметчик для отображения списка
     */
    public LinearLayoutManager getLayoutManager() { return mLinearLayoutManager; }

    /**
     * Установка обработчика нажатий
     */
    public void setOnRecyclerViewClickListener(final OnRecyclerViewClickListener listener) { mListener = listener; }

    /**
     * Установка обработчика меню
     */
    public void setOnRecyclerViewMenuListener(final OnRecyclerViewMenuListener listener) { mMenuListener = listener; }

    /**
     * Works on a copy, so removals here leave the caller's list unchanged; getData returns this
     * copy.
     */
    public void setDataChanged(List<AddressPush> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public List<AddressPush> getData() {
        return mItems;
    }

    /**
     * rule is the number of addresses that must remain. For example, with rule 2 and two addresses
     * nothing is removed; with three addresses the row is removed.
     */
    public void onItemDismiss(final int position, int rule) {

        if (position != RecyclerView.NO_POSITION
                && position <= mItems.size()
                && mItems.size() > rule) {


            mItems.remove(position);

            // When a middle row goes, the rows from it onward are rebound so their icons and
            // indices follow. When the last row goes, a full refresh gives the new last row the
            // finish icon.
            if (position < mItems.size()) {
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, getItemCount());
            } else if (position == mItems.size()) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setDataChanged has been called.
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Получение данных об элементе списка по индексу
     */
    private AddressPush getItem(
            final int position
    ) {
        // Returns null only when the list is empty.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    /**
     * Возвращает созданный с помощью layout'а ViewHolder
     */
    @Override
    public ViewAddressItemHolder onCreateViewHolder(
            final ViewGroup parent,
            final int viewType
    ) {
        // The row layout depends on TaxiService's new order activity flag.
        final View view = TaxiService.getInstance().get_isNewOrderActivity() ? mInflater.inflate(R.layout.item_address_list2, parent, false) : mInflater.inflate(R.layout.item_address_list, parent, false);
        return new ViewAddressItemHolder(view, mListener, mMenuListener);
    }

    /**
     * Binds views in ViewHolder with values in matching position
     */
    @Override
    public void onBindViewHolder(
            @NonNull final ViewAddressItemHolder holder,
            final int position
    ) {

        Log.e("dlfdlsfdsfd","000");
        if (holder != null) {
            Log.e("dlfdlsfdsfd","++++");

            // For any position below the item count, pos equals position.
            int pos = position % getItemCount();
            // Needs Order to hold a road at every index of this list.
            getItem(pos).setHouse( Order.getInstance().getRoad(pos).getHouse());

            // A single address counts as the first and gets the start icon.
            if (pos == 0)
                    holder.setRecentView(getItem(pos), POINT_BEGIN);
            else if (pos == (getItemCount() - 1))
                    holder.setRecentView(getItem(pos), POINT_END);
            else
                    holder.setRecentView(getItem(pos),  R.drawable.ic_point3);

        }
    }

    /**
     * Called when a view created by this adapter has been recycled.
     */
    @Override
    public void onViewRecycled(
            final ViewAddressItemHolder holder
    ) {
        super.onViewRecycled(holder);
    }


}

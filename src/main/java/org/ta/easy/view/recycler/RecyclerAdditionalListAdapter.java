/*
 * Splits the map from setDataChanged into two lists, mItems and mChecked, that share row indexes.
 * onBindViewHolder reads both lists and formats the price with the current currency. A tap on a
 * row or its name flips that row's entry in mChecked, updates the check mark and reports the new
 * state to the listener. The caller's map is not written back, so the listener is the only way the
 * caller learns of a change.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceTariffs;

/**
 * Extra services of an order with their prices; any number of rows may be checked. Rows keep the
 * insertion order of the map they were given, so a row position is also the extra's position in
 * the tariffs' additional list.
 */
public class RecyclerAdditionalListAdapter extends RecyclerView.Adapter<RecyclerAdditionalListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    private final String mPriceFormat;
    private OnRecyclerViewCheckListener mListener;
    /**
     * Starts as "" so rows bound before setCurrencyName show the price with no currency instead of
     * the text "null".
     */
    private String mCurrency = "";
    private List<TaxiServiceTariffs.Additional> mItems;
    /**
     * Same length and order as mItems; index i holds the check state of mItems.get(i).
     */
    private List<Boolean> mChecked;

    public RecyclerAdditionalListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Read once; the string takes two arguments, the price and then the currency, filled in by
        // onBindViewHolder.
        mPriceFormat = context.getString(R.string.price_min);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewCheckListener(OnRecyclerViewCheckListener listener) {
        mListener = listener;
    }

    public void setCurrencyName(String currency) {
        mCurrency = currency;
        // The currency appears in every row, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * Each extra with whether it is already on the order.
     */
    public void setDataChanged(LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> checkedById) {
        // New lists each call, so later changes to the caller's map do not reach the rows, and
        // toggles do not reach the map.
        mItems = new ArrayList<>();
        mChecked = new ArrayList<>();
        for (Map.Entry<TaxiServiceTariffs.Additional, Boolean> entry : checkedById.entrySet()) {
            mItems.add(entry.getKey());
            mChecked.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first setDataChanged the list shows no rows.
        return mItems != null ? mItems.size() : 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_additional_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TaxiServiceTariffs.Additional item = mItems.get(position);
        holder.mName.setText(item.getName());
        // The value is unboxed here, so every value in the map given to setDataChanged must be
        // non-null.
        holder.mName.setChecked(mChecked.get(position));
        holder.mPrice.setText(String.format(mPriceFormat, item.getPrice(), mCurrency));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final CheckedTextView mName;
        private final TextView mPrice;

        ViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.additional_name);
            mPrice = itemView.findViewById(R.id.additional_price);
            itemView.setOnClickListener(this);
            // The name view gets the listener too, so a tap on either the row or the name toggles
            // the row exactly once.
            mName.setOnClickListener(this);
        }

        /**
         * Toggles the row and reports its new state.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A click that lands while the adapter is changing has no position and is ignored.
            if (position == RecyclerView.NO_POSITION)
                return;
            boolean checked = !mChecked.get(position);
            // The new state is stored before the view is updated, so the row still shows it when
            // it is recycled and bound again.
            mChecked.set(position, checked);
            mName.setChecked(checked);
            if (mListener != null)
                mListener.onCheck(itemView, position, checked);
        }
    }
}

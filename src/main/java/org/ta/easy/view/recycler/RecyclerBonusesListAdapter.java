/*
 * Shows the rider's bonus entries in the order given to setDataChanged. The adapter keeps a copy
 * of that list, so the caller may reuse its own list. Each row is filled by ViewHolder.bind. The
 * rows have no click handling and the adapter has no listener.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Bonus;

/**
 * The rider's bonus history: what each entry was for, when, and how many bonuses it added or
 * spent.
 */
public class RecyclerBonusesListAdapter extends RecyclerView.Adapter<RecyclerBonusesListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    private List<Bonus> mItems;

    public RecyclerBonusesListAdapter(final Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(List<Bonus> items) {
        // Copies the list, so clearing or refilling the caller's list afterwards does not change
        // the rows.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first setDataChanged the list shows no rows.
        return mItems != null ? mItems.size() : 0;
    }

    private Bonus getItem(final int position) {
        // Returns null only when the list is empty, and bind ignores null.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_bonus_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(getItem(position));
    }

    /**
     * The holder is static and holds only its three views, so it keeps no reference to the adapter
     * or its data.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mDescription, mDate, mAmount;

        ViewHolder(View itemView) {
            super(itemView);
            mDescription = itemView.findViewById(R.id.bonus_description);
            mDate = itemView.findViewById(R.id.bonus_date);
            mAmount = itemView.findViewById(R.id.bonus_amount);
        }

        /**
         * The amount is written like the balance on BonusActivity, at most two decimals, and an
         * added amount gets a plus sign: 12.5 shows "+12.5", -3 shows "-3".
         */
        void bind(final Bonus bonus) {
            if (bonus == null) return;
            mDescription.setText(bonus.getDescription());
            mDate.setText(bonus.getDate());
            // The pattern has no grouping and at most two decimals, and trailing zeros are
            // dropped: 7.256 gives "7.26" and 5.0 gives "5". The decimal separator follows the
            // default locale.
            String amount = new DecimalFormat("#.##").format(bonus.getAmount());
            // Only amounts above zero get a sign, so an amount of 0 shows as "0".
            mAmount.setText(bonus.getAmount() > 0 ? "+" + amount : amount);
        }
    }
}

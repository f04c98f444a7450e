/*
 * Lists drivers, each row showing a name and a car line joined from model, colour and number, and
 * reports a tap on a whole row to a click listener with its adapter position. setDataChanged
 * copies the given list and redraws all rows, and getData returns that copy so the caller can turn
 * a reported position into a Driver. Each holder stores the click listener when it is created, so
 * the listener must be set before the first rows are made.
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

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;

/**
 * The drivers of the rider's past trips: name, and the car as model, colour and number.
 */
public class RecyclerDriversListAdapter extends RecyclerView.Adapter<RecyclerDriversListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    /**
     * Passed to each holder at creation; null makes row taps do nothing.
     */
    private OnRecyclerViewClickListener mListener;
    private List<Driver> mItems;

    public RecyclerDriversListAdapter(final Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewClickListener(final OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public void setDataChanged(List<Driver> items) {
        // Copied so the caller's list can change without affecting the rows shown; a null argument
        // throws.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * The shown list, indexed by the positions the click listener reports.
     */
    public List<Driver> getData() {
        // Null before the first setDataChanged call.
        return mItems;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mItems != null ? mItems.size() : 0;
    }

    private Driver getItem(final int position) {
        // Null only for an empty list; it is reached only from onBindViewHolder, with positions
        // supplied by the RecyclerView.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The listener is read here, so holders made earlier keep whatever listener was current
        // then.
        return new ViewHolder(mInflater.inflate(R.layout.item_driver_list, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(getItem(position));
    }

    /**
     * Static, so it reaches the listener only through the field set in its constructor.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mName, mCar;
        private final OnRecyclerViewClickListener mListener;

        ViewHolder(View itemView, OnRecyclerViewClickListener listener) {
            super(itemView);
            mListener = listener;
            mName = itemView.findViewById(R.id.driver_name);
            mCar = itemView.findViewById(R.id.driver_car);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        void bind(final Driver driver) {
            // A null driver leaves the recycled row as it was.
            if (driver == null) return;
            mName.setText(driver.getDriverName());
            // For example model Sedan, colour white and number 1234 give "Sedan, white, 1234"; a
            // null part is printed as "null".
            mCar.setText(String.format("%s, %s, %s", driver.getModelCar(), driver.getColor(), driver.getNumber()));
        }

        @Override
        public void onClick(View v) {
            // Read at tap time so the position matches the current data; NO_POSITION, as happens
            // after a reload, drops the tap.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }
    }
}

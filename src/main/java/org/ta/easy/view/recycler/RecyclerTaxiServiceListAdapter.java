/*
 * Lists taxi services in their natural sort order and shows a checked box on the one that matches
 * the service passed to the constructor, by equal id and an IP equal when case is ignored. The
 * adapter also supplies its own vertical LinearLayoutManager for the RecyclerView. Row taps reach
 * the listener with the adapter position, and each holder receives that listener when it is
 * created.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

public class RecyclerTaxiServiceListAdapter extends RecyclerView.Adapter<RecyclerTaxiServiceListAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLayoutManager;
    private List<TaxiService> mServices = new ArrayList<>();
    private OnRecyclerViewClickListener mListener;
    private final TaxiService mTaxiService;

    public RecyclerTaxiServiceListAdapter(Context context, TaxiService service) {
        mInflater = LayoutInflater.from(context);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mTaxiService = service;

    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Sorts the given list in place and keeps that same list, so the caller's later changes show
     * after the next refresh.
     */
    public void putServices(List<TaxiService> services) {
        Collections.sort(services);
        mServices = services;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        // A null or empty list counts as zero rows.
        return mServices != null && !mServices.isEmpty() ? mServices.size() : 0;
    }

    public TaxiService getItem(int position) {
        // Returns null when there are no services.
        return getItemCount() > 0 ? mServices.get(position) : null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the listener set at this moment, so holders created earlier keep the one they
        // were given. Set the listener before rows are created.
        return new ViewHolder(mInflater.inflate(R.layout.item_taxi_service_list, parent, false), mListener);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mTitle, mCity, mSign;
        private final OnRecyclerViewClickListener mListener;
        private final ImageView mCheck;

        ViewHolder(View itemView, OnRecyclerViewClickListener listener) {
            super(itemView);
            mListener = listener;
            mTitle = itemView.findViewById(R.id.title_taxi_service);
            mCity = itemView.findViewById(R.id.city_taxi_service);
            mCheck = itemView.findViewById(R.id.checkbox);

            mSign = itemView.findViewById(R.id.main_sign);

            itemView.setOnClickListener(this);
        }

        void onBind(final TaxiService service) {
            if (service != null) {
                mTitle.setText(service.getName());
                mCity.setHint(service.getCity());
                // The badge shows the first character of the trimmed name.
                mSign.setText(service.getName().trim().substring(0, 1));
                // Both the id and the IP must match, because the id alone is checked together with
                // the service host.
                if (service.getId() == mTaxiService.getId() && service.getIp().equalsIgnoreCase(mTaxiService.getIp()))
                    mCheck.setImageResource(R.drawable.chk_box_checked);
                else mCheck.setImageResource(R.drawable.chk_box_unchecked);
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Taps during a layout change, when the holder has no position, are ignored.
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }
    }
}

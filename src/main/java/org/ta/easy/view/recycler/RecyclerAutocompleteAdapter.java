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
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;

/**
 * Address suggestions of the search screen: the point text as header and the address line below
 * it. A click reports the row's position in the list last passed to setDataChanged.
 */
public class RecyclerAutocompleteAdapter extends RecyclerView.Adapter<RecyclerAutocompleteAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    private OnRecyclerViewClickListener mListener;
    private List<AddressPush> mItems;

    public RecyclerAutocompleteAdapter(final Context context) {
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

    /**
     * Keeps a copy, so the caller may clear or refill its own list afterwards.
     */
    public void setDataChanged(List<AddressPush> items) {
        // A null list throws here.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private AddressPush getItem(final int position) {
        // Null only while the list is empty, and bind skips null. An out-of-range position still
        // throws.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The listener is captured when the holder is created. One set later reaches only holders
        // created after it.
        return new ViewHolder(mInflater.inflate(R.layout.item_autocomplete_list, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bind(getItem(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mHeader, mLabel;
        private final OnRecyclerViewClickListener mListener;

        ViewHolder(View itemView, OnRecyclerViewClickListener listener) {
            super(itemView);
            mListener = listener;
            mHeader = itemView.findViewById(R.id.header);
            mLabel = itemView.findViewById(R.id.label);
            itemView.setOnClickListener(this);
        }

        /**
         * As in the route rows: the point text, replaced in the new theme by the geocoded main
         * line when there is one. An empty address line is hidden.
         */
        void bind(final AddressPush a) {
            // A null item leaves the recycled views showing what they showed before.
            if (a == null) return;
            // The point text is the default header, and the new theme may replace it below.
            String header = a.placeConstructor(AddressPush.Place.POINT);
            if (TaxiService.getInstance().is_New_theme()) {
                // Either level may be null, and the point text then stays.
                if (a.getAddressNew() != null && a.getAddressNew().getMapReverseGeocodeV2() != null)
                    header = a.getAddressNew().getMapReverseGeocodeV2().getMain();
            }
            // A null or empty header falls back to the map_point string, so the row still has a
            // title.
            mHeader.setText(header != null && !header.isEmpty() ? header : itemView.getContext().getString(R.string.map_point));
            String label = a.placeConstructor(AddressPush.Place.ADDRESS);
            mLabel.setText(label);
            // Visibility is set both ways because holders are reused for other addresses.
            mLabel.setVisibility(label != null && !label.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks while the data is changing (NO_POSITION) are dropped.
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }
    }
}

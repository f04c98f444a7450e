/*
 * Renders address suggestions in a RecyclerView. Each row shows a title, an optional secondary
 * line and an icon chosen by the geocode type. A row click passes the item and its bound position
 * to a listener the caller registers. The adapter reads the list the caller passed in, so that
 * list's contents decide what is shown. Holders are marked non-recyclable, so each bind starts
 * from freshly inflated views; this matters because the code only ever hides the secondary line
 * and never makes it visible again.
 */
package org.ta.easy.autocomplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.queries.newgeo.MapReverseGeocodeV2;

public class AutoCompleateAdapter extends RecyclerView.Adapter<AutoCompleateAdapter.ViewItemHolder> {

    /**
     * The same list object the caller passed in; changes to it show up only after the caller
     * notifies the adapter.
     */
    List<MapReverseGeocodeV2> mapAutocomplete;
    private final LayoutInflater mInflater;

    public AutoCompleateAdapter(Context context, List<MapReverseGeocodeV2> mapAutocomplete) {
        this.mapAutocomplete = mapAutocomplete;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = mInflater.inflate(R.layout.item_autocompleare, parent, false);
        return new ViewItemHolder(itemView);
    }


    @Override
    public void onBindViewHolder(final ViewItemHolder holder, final int position) {

        // Title rule: the geocode entrance when present and not blank, otherwise the main text,
        // e.g. an entrance of "  " falls back to getMain().
        if (mapAutocomplete.get(position).getGeocode() != null) {
            if (mapAutocomplete.get(position).getGeocode().getEntrance() != null) {
                if (!mapAutocomplete.get(position).getGeocode().getEntrance().trim().equals("")) {
                    holder.textstart.setText(mapAutocomplete.get(position).getGeocode().getEntrance());
                } else {
                    holder.textstart.setText(mapAutocomplete.get(position).getMain());
                }
            } else {
                holder.textstart.setText(mapAutocomplete.get(position).getMain());
            }
        } else {
            holder.textstart.setText(mapAutocomplete.get(position).getMain());
        }

        holder.startrcity.setText(mapAutocomplete.get(position).getSecondary());

        // The secondary line is hidden when null or blank; this relies on non-recyclable holders,
        // since it is never set back to visible.
        if (mapAutocomplete.get(position).getSecondary() == null) {
            holder.startrcity.setVisibility(View.GONE);
        } else if (mapAutocomplete.get(position).getSecondary().trim().equals("")) {
            holder.startrcity.setVisibility(View.GONE);
        }


        // The listener is read at click time, so setOnItemClickListener must be called before the
        // user taps; the position is the one captured at bind time.
        holder.satrtlin.setOnClickListener(view -> {
            listener.onItemClick(mapAutocomplete.get(position), position);
        });


        // A missing geocode gets the start icon; otherwise getType() must be non-null, and a type
        // matching none of the checks keeps the image from the layout.
        if (mapAutocomplete.get(position).getGeocode() == null) {
            holder.image.setImageResource(R.drawable.ic_start_vector);
        } else {

            if (mapAutocomplete.get(position).getGeocode().getType().equals("favorite")) {
                holder.image.setImageResource(R.drawable.ic_favorite_border_vector);
            }
            if (mapAutocomplete.get(position).getGeocode().getType().equals("address")) {
                holder.image.setImageResource(R.drawable.ic_start_vector);
            }
            if (mapAutocomplete.get(position).getGeocode().getType().equals("history")) {
                holder.image.setImageResource(R.drawable.ic_history);
            }

            if (mapAutocomplete.get(position).getGeocode().getType().equals("find")) {
                holder.image.setImageResource(R.drawable.ic_start_vector);
            }
            if (mapAutocomplete.get(position).getGeocode().getType().equals("home")) {
                holder.image.setImageResource(R.drawable.ic_home2_vector);
            }
            if (mapAutocomplete.get(position).getGeocode().getType().equals("work")) {
                holder.image.setImageResource(R.drawable.ic_work2_vector);
            }
            if (mapAutocomplete.get(position).getGeocode().getType().equals("finder")) {
                holder.image.setImageResource(R.drawable.ic_magnify);
            }

        }
    }


    @Override
    public int getItemCount() {
        return mapAutocomplete.size();
    }

    OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(MapReverseGeocodeV2 mapReverseGeocodeV2, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    class ViewItemHolder extends RecyclerView.ViewHolder {

        private final TextView textstart;
        private final ImageView imageView20;
        private ImageView image;
        private TextView startrcity;
        private LinearLayout satrtlin;

        ViewItemHolder(View itemView) {
            super(itemView);
            textstart = itemView.findViewById(R.id.textstart);
            startrcity = itemView.findViewById(R.id.startrcity);
            satrtlin = itemView.findViewById(R.id.satrtlin);
            image = itemView.findViewById(R.id.image);

            imageView20 = itemView.findViewById(R.id.imageView20);


            // Stops RecyclerView from reusing this holder for other positions, so leftover
            // visibility or icons from another row never carry over.
            setIsRecyclable(false);
        }
    }
}

/*
 * Lists past trips with date, price, first stop and last stop. A tap on the row goes to a click
 * listener, and a tap on the row's menu button opens a popup whose choice goes to a menu listener,
 * each with the row's adapter position. One onClick serves both views and tells them apart by view
 * id. setDataChanged copies the list and redraws it, and getData returns that copy for turning
 * positions back into History entries. Each holder stores both listeners when it is created, so
 * they must be set before the first rows are made.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;

/**
 * The rider's past trips: date, price, first and last stop. A tap on a row goes to the click
 * listener; the row's popup menu (menu_history: menu_order, menu_view) goes to the menu listener.
 */
public class RecyclerHistoryListAdapter extends RecyclerView.Adapter<RecyclerHistoryListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    /**
     * Null makes row taps do nothing.
     */
    private OnRecyclerViewClickListener mListener;
    /**
     * Null makes menu choices do nothing.
     */
    private OnRecyclerViewMenuListener mMenuListener;
    private List<History> mItems;

    public RecyclerHistoryListAdapter(final Context context) {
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

    public void setOnRecyclerViewMenuListener(final OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    public void setDataChanged(List<History> items) {
        // Copied so edits to the caller's list do not reach the rows until the next call; a null
        // argument throws.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * The shown list itself, indexed by the positions the listeners report.
     */
    public List<History> getData() {
        // Null before the first setDataChanged call.
        return mItems;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mItems != null ? mItems.size() : 0;
    }

    private History getItem(final int position) {
        // Null only for an empty list; it is called only with positions the RecyclerView binds.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Both listeners are read here, so a holder keeps the ones that were current when it was
        // made.
        return new ViewHolder(mInflater.inflate(R.layout.item_history_list, parent, false), mListener, mMenuListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A null entry leaves the recycled row unchanged.
        holder.bind(getItem(position));
    }

    /**
     * Static, so it works only with the listeners passed to its constructor.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mDate, mPrice, mStart, mFinish;
        private final OnRecyclerViewClickListener mListener;
        private final OnRecyclerViewMenuListener mMenuListener;

        ViewHolder(View itemView, OnRecyclerViewClickListener l, OnRecyclerViewMenuListener ml) {
            super(itemView);
            mListener = l;
            mMenuListener = ml;
            mDate = itemView.findViewById(R.id.history_date);
            mPrice = itemView.findViewById(R.id.history_price);
            mStart = itemView.findViewById(R.id.history_address_start);
            mFinish = itemView.findViewById(R.id.history_address_finish);
            // The row and its menu button share this onClick, which switches on the view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.history_menu).setOnClickListener(this);
        }

        /**
         * Start and finish are the first and last stop, so a one-stop trip shows the same address
         * twice, as on the payment screen.
         */
        void bind(final History history) {
            if (history == null) return;
            mDate.setText(history.getDate());
            // Cost and the service-wide currency fill the price_min string's two arguments.
            mPrice.setText(itemView.getContext().getString(R.string.price_min, history.getCost(), TaxiService.getInstance().getCurrency()));
            List<AddressPush> roads = history.getRoads();
            // The size check keeps get(0) and the last-index lookup from running on an empty
            // route.
            if (roads.size() > 0) {
                mStart.setText(roads.get(0).getOneStr());
                // The last stop sits at size minus one, for example index 2 of a three-stop route.
                mFinish.setText(roads.get(roads.size() - 1).getOneStr());
            } else {
                // Cleared because the row is recycled, so a previous trip's addresses would
                // otherwise remain.
                mStart.setText("");
                mFinish.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // The menu button's tap opens the popup and returns, so it never also counts as a row
            // tap.
            if (v.getId() == R.id.history_menu) {
                onCreateContextMenu(v);
                return;
            }
            // Read at tap time so it matches the current data; NO_POSITION after a reload drops
            // the tap.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }

        private void onCreateContextMenu(final View v) {
            // Each menu tap builds a fresh popup anchored to the button.
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_history, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Read when the item is picked; a reloaded list (NO_POSITION) drops the choice.
                    int position = getAdapterPosition();
                    if (mMenuListener != null && position != RecyclerView.NO_POSITION) {
                        mMenuListener.onMenuItemClick(v, position, menuItem);
                    }
                    // False reports the item as not consumed.
                    return false;
                }
            });
            popupMenu.show();
        }
    }
}

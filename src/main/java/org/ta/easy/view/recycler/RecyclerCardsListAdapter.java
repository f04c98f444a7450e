/*
 * Shows a list of cards, each row with a card number and a checked or unchecked box, and can pass
 * a row's popup-menu choice to a listener along with the row's adapter position. The screen takes
 * the vertical layout manager from getLayoutManager, sets the menu listener, then loads rows with
 * setDataChanged, which copies the list and redraws every row. Each holder stores the menu
 * listener when it is created, so the listener must be set before the first rows are made. With
 * the menu-less flag, every row hides its menu container and no click is wired.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Cards;

/**
 * The rider's saved cards, the default one checked. Each row has a popup menu (menu_cards:
 * menu_default, menu_delete) whose choice goes to the menu listener with the row's position.
 */
public class RecyclerCardsListAdapter extends RecyclerView.Adapter<RecyclerCardsListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Built once, so getLayoutManager returns the same instance on every call.
     */
    private final LinearLayoutManager mLinearLayoutManager;
    /**
     * True lists the cards only, without the row menu.
     */
    private final boolean mWithoutMenu;
    /**
     * Read only in onCreateViewHolder; null means a picked menu item goes nowhere.
     */
    private OnRecyclerViewMenuListener mMenuListener;
    /**
     * Null until the first setDataChanged call, and counted as empty until then.
     */
    private List<Cards> mItems;

    public RecyclerCardsListAdapter(final Context context, final boolean withoutMenu) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mWithoutMenu = withoutMenu;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewMenuListener(final OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    public void setDataChanged(List<Cards> items) {
        // Copying means later edits to the caller's list stay hidden until this method is called
        // again; a null argument throws from the ArrayList constructor.
        mItems = new ArrayList<>(items);
        // A full refresh that rebinds every visible row, with no per-item animations.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is drawn before the first load.
        return mItems != null ? mItems.size() : 0;
    }

    public Cards getItem(final int position) {
        // Returns null only for an empty list; a position past the end still throws, for example
        // position 2 of a two-card list.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The current listener is handed to the holder here and kept for that holder's whole life.
        return new ViewHolder(mInflater.inflate(R.layout.item_card_list, parent, false), mMenuListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A null card leaves the recycled row's views unchanged.
        holder.bind(getItem(position));
    }

    /**
     * An inner, non-static class, so the constructor can read the adapter's mWithoutMenu flag.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView mNumber;
        private final ImageView mDefault;
        private final OnRecyclerViewMenuListener mMenuListener;

        ViewHolder(View itemView, OnRecyclerViewMenuListener ml) {
            super(itemView);
            mMenuListener = ml;
            mNumber = itemView.findViewById(R.id.card_number);
            mDefault = itemView.findViewById(R.id.card_default);
            // In this branch card_menu gets no click listener, so the hidden menu can never open.
            if (mWithoutMenu) {
                itemView.findViewById(R.id.container_menu).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.card_menu).setOnClickListener(this);
            }
        }

        void bind(final Cards card) {
            if (card == null) return;
            mNumber.setText(card.getCardNumber());
            mDefault.setImageResource(card.isDefault() ? R.drawable.chk_box_checked : R.drawable.chk_box_unchecked);
        }

        @Override
        public void onClick(final View v) {
            // Each tap builds a fresh popup anchored to the tapped menu button.
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_cards, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The position is read when the item is picked, so a list reloaded while the
                    // menu was open drops the choice (NO_POSITION) instead of hitting another card.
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

/*
 * Lists service messages as rows of title, text and formatted arrival time, with no click
 * handling. setDataChanged copies the given list and redraws every row; before the first call, the
 * list counts as empty.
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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Message;

/**
 * The messages the service sent: title, text and the time each one came in.
 */
public class RecyclerMessagesListAdapter extends RecyclerView.Adapter<RecyclerMessagesListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final LinearLayoutManager mLinearLayoutManager;
    /**
     * Null until the first setDataChanged call.
     */
    private List<Message> mItems;

    public RecyclerMessagesListAdapter(final Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(List<Message> items) {
        // Copied so later edits to the caller's list stay hidden; a null argument throws.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mItems != null ? mItems.size() : 0;
    }

    private Message getItem(final int position) {
        // Null only for an empty list, and reached only through onBindViewHolder.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // A holder gets no listener because message rows do not react to taps.
        return new ViewHolder(mInflater.inflate(R.layout.item_message_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // A null message leaves the recycled row unchanged.
        holder.bind(getItem(position));
    }

    /**
     * Static, since it needs nothing from the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle, mText, mTime;

        ViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.message_title);
            mText = itemView.findViewById(R.id.message_text);
            mTime = itemView.findViewById(R.id.message_time);
        }

        /**
         * The stored time is taken as milliseconds and shown in the device's short date and time
         * format. An empty title is hidden.
         */
        void bind(final Message message) {
            if (message == null) return;
            mTitle.setText(message.getTitle());
            // Visibility is set both ways because a recycled row may still be hidden from an
            // earlier message with no title.
            mTitle.setVisibility(message.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
            mText.setText(message.getMessage());
            // A new formatter on every bind uses the current default locale and time zone.
            mTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.getTime())));
        }
    }
}

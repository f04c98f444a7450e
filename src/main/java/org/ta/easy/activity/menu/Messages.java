/*
 * Shows messages in a divided list. When the intent has a Message parcelled under
 * BUNDLE_MESSAGE_KEY, only that one is shown; otherwise the list comes from
 * BaseHelper.getMessages(0). The adapter is attached to the list before its data is set.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Message;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.RecyclerMessagesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class Messages extends BaseActivity {
    public static final String BUNDLE_MESSAGE_KEY = "MESSAGE_KEY";
    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final RecyclerMessagesListAdapter adapter =
                new RecyclerMessagesListAdapter(Messages.this);
        StatefulRecyclerView customRecyclerView =
                findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_view);
        customRecyclerView.setEmptyView(emptyView);
        customRecyclerView.addItemDecoration(new DividerItemDecoration(Messages.this, android.R.drawable.divider_horizontal_bright));
        customRecyclerView.setLayoutManager(adapter.getLayoutManager());
        customRecyclerView.setAdapter(adapter);

        Bundle mBundle = getIntent().getExtras();
        // If the key is present but the parcel is null, an empty list is still set, so stored
        // messages are not loaded in its place.
        if ((mBundle != null) && (mBundle.containsKey(BUNDLE_MESSAGE_KEY))) {
            Message msg = mBundle.getParcelable(BUNDLE_MESSAGE_KEY);
            List<Message> messages = new ArrayList<Message>();
            if (msg != null) {
                Log.i("Messages", "msg: " + msg.toString());
                messages.add(msg);
            }
            adapter.setDataChanged(messages);
        } else {
            // Runs when there are no extras or the key is absent.
            adapter.setDataChanged(new BaseHelper(getApplicationContext()).getMessages(0));
        }
    }
}

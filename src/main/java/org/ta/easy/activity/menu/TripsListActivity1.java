/*
 * Lists the user's past trips in a swipe-to-refresh recycler, and lets each trip be opened in
 * TripsActivity or booked again in OrderActivity. initView wires the adapter, the listeners and a
 * blocking progress dialog once, from onCreate. onStart and every swipe call getHistoryList, whose
 * listener hides both spinners through stopRefresh and, on success, replaces the adapter's data.
 * TripsActivity also uses the three public keys when it builds its OrderActivity intent.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerHistoryListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class TripsListActivity1 extends BaseActivity {

    public static final String BUNDLE_TRIPS_LIST = "TRIPS_ROADS_LIST";
    public static final String BUNDLE_TARIFFS_LIST = "TRIPS_TARIFFS_LIST";
    public static final String BUNDLE_CAR_TYPE = "TRIPS_CAR_TYPE";

    private RecyclerHistoryListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_history_list;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * Fetching here reloads the list each time the screen becomes visible again, for example on
     * returning from TripsActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();

        getHistoryList();
    }

    /**
     * Hides the dialog and the swipe spinner when the screen is left, so neither stays showing
     * while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopRefresh();
    }

    private void initView() {
        mAdapter = new RecyclerHistoryListAdapter(this);

        StatefulRecyclerView recyclerView = findViewById(R.id.order_history_list);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);
        // Click positions index mAdapter.getData(), so they stay correct only while that list is
        // the one the recycler displays.
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                Log.e(TAG, ">>>>>>>>>>" + mAdapter.getData().get(position));
                getOpenSelectedOrder(mAdapter.getData().get(position));
            }
        });

        mAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View view, int position, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_order:
                        Intent intent = new Intent(TripsListActivity1.this.getBaseContext(), OrderActivity.class);
                        // This path sends only the roads, not tariffs or car type. The roads are
                        // cast straight to ArrayList, so getRoads must return an ArrayList or the
                        // cast throws ClassCastException.
                        intent.putParcelableArrayListExtra(BUNDLE_TRIPS_LIST, (ArrayList<? extends Parcelable>) mAdapter.getData().get(position).getRoads());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    case R.id.menu_view:
                        getOpenSelectedOrder(mAdapter.getData().get(position));
                        break;
                }
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHistoryList();
            }
        });


        // The dialog is shown once per onCreate and closed by stopRefresh on the first outcome or
        // on pause. Later swipe refreshes show only the layout's own spinner.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.update_ride_history));
        mProgressDialog.show();
    }

    /**
     * The null checks let this run from onPause or from any callback, whatever state the dialog
     * and layout are in.
     */
    private void stopRefresh() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Each call builds a new HistoryList with a fresh listener. Every outcome ends in stopRefresh,
     * but only onSuccess changes the rows, so an empty or failed fetch keeps the rows already
     * shown. The drivers list is ignored on this screen.
     */
    private void getHistoryList() {
        new HistoryList(new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(final List<History> history, final List<Driver> drivers) {
                stopRefresh();
                mAdapter.setDataChanged(history);
            }

            @Override
            public void withoutHistory() {
                Toasty.info(getBaseContext(), R.string.no_ride_history, Toast.LENGTH_SHORT).show();
                stopRefresh();
            }

            @Override
            public void onError(ServerFails fail) {
                fail.getWhichOne(getBaseContext());
                stopRefresh();
            }
        });
    }

    private void getOpenSelectedOrder(History item) {
        Intent intent = new Intent(TripsListActivity1.this.getBaseContext(), TripsActivity.class);
        // Tracks longer than 5000 points are emptied before the item is put in the intent, and the
        // flag makes TripsActivity show its route error. For example, 5001 points gives fail true
        // and an empty track, while exactly 5000 points are kept.
        boolean fail = (item.getTrack().size() > 5000);
        if (fail)
            item.getTrack().clear();
        intent.putExtra(TripsActivity.BUNDLE_KEY_EXCEPTION, fail);
        intent.putExtra(TripsActivity.BUNDLE_KEY_TRIPS, item);
        startActivity(intent);
    }
}

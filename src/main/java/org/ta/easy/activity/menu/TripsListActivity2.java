/*
 * Shows the trip history on two tabs: a RangeView holds a trips page and a drivers page, each
 * backed by its own recycler adapter. A single HistoryList fetch fills both pages from the two
 * lists passed to onSuccess. Trips open in TripsActivity or are booked again in OrderActivity, as
 * in TripsListActivity1. Tapping a driver shows a dialog chosen by the driver's blocked state.
 * Loading follows the same order as TripsListActivity1: a progress dialog from initView, a fetch
 * on every onStart and swipe, and stopRefresh on each outcome and on pause.
 */
package org.ta.easy.activity.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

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
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerDriversListAdapter;
import org.ta.easy.view.recycler.RecyclerHistoryListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

public class TripsListActivity2 extends BaseActivity {

    /**
     * Holds the same string as TripsListActivity1.BUNDLE_TRIPS_LIST, so OrderActivity gets the
     * roads under one key from either list screen.
     */
    public static final String BUNDLE_TRIPS_LIST = "TRIPS_ROADS_LIST";

    private RecyclerHistoryListAdapter mTripsAdapter;
    private RecyclerDriversListAdapter mDriversAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_history_list2;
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

    @Override
    protected void onStart() {
        super.onStart();

        // Refetches both tabs every time the screen becomes visible, including on returning from
        // TripsActivity or OrderActivity.
        getHistoryList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clears the progress dialog and the swipe spinner so that neither stays showing while the
        // screen is paused.
        stopRefresh();
    }

    private void initView() {
        RangeView rangeView = findViewById(R.id.custom_view);

        // Tab titles are given in page order, with index 0 for orders and index 1 for drivers. The
        // setPageUpdate calls below must use the same indices.
        rangeView.setTabContent(new int[]{R.string.orders, R.string.drivers});

        mTripsAdapter = new RecyclerHistoryListAdapter(this);
        mDriversAdapter = new RecyclerDriversListAdapter(this);

        // All three callbacks are empty, so switching tabs loads nothing. Both pages are filled by
        // the same fetch.
        rangeView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // Binds page 0 to the trips adapter and its layout manager, with no_ride_history as that
        // page's empty-state string.
        rangeView.setPageUpdate(
                0,
                mTripsAdapter,
                mTripsAdapter.getLayoutManager(),
                R.string.no_ride_history);


        // Page 1 binds the drivers adapter and reuses the same no_ride_history string for its
        // empty state.
        rangeView.setPageUpdate(
                1,
                mDriversAdapter,
                mDriversAdapter.getLayoutManager(),
                R.string.no_ride_history);

        mTripsAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes mTripsAdapter.getData(), so it must match the list the
                // trips page currently shows.
                getOpenSelectedOrder(mTripsAdapter.getData().get(position));
            }
        });

        mTripsAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View view, int position, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_order:
                        Intent intent = new Intent(TripsListActivity2.this.getBaseContext(), OrderActivity.class);
                        // Sends only the roads. The cast requires getRoads to return an ArrayList,
                        // or a ClassCastException is thrown here.
                        intent.putParcelableArrayListExtra(BUNDLE_TRIPS_LIST, (ArrayList<? extends Parcelable>) mTripsAdapter.getData().get(position).getRoads());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;

                    case R.id.menu_view:
                        getOpenSelectedOrder(mTripsAdapter.getData().get(position));
                        break;
                }
            }
        });

        mDriversAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The dialog text and positive button follow isBlocked. For example, a blocked
                // driver with id 7 gets "Driver id:7 is blocked!" with Unblock and Cancel buttons,
                // and an unblocked one gets "NOT blocked" with Block.
                final Driver driver = mDriversAdapter.getData().get(position);
                if (driver.isBlocked()) {
                    new AlertDialog.Builder(TripsListActivity2.this)
                            .setTitle("Blocked")
                            .setMessage(String.format("Driver id:%s is blocked!", driver.getId()))
                            .setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } else {
                    new AlertDialog.Builder(TripsListActivity2.this)
                            .setTitle("Blocked")
                            .setMessage(String.format("Driver id:%s is NOT blocked!", driver.getId()))
                            .setPositiveButton("Block", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The swipe layout is null-checked here and in stopRefresh, so the screen still loads when
        // the layout has no swipe container.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getHistoryList();
                }
            });
        }

        // The dialog is shown once from onCreate and closed by stopRefresh. Swipe refreshes rely
        // on the layout's spinner instead.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.update_ride_history));
        mProgressDialog.show();
    }

    /**
     * Runs from onPause and from every fetch outcome. The null checks cover a missing swipe layout
     * or a dialog that is already closed.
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
     * onSuccess replaces both adapters from one response, so the two tabs always show data from
     * the same fetch. withoutHistory and onError only clear the spinners and leave both lists as
     * they were.
     */
    private void getHistoryList() {
        new HistoryList(new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(final List<History> history, final List<Driver> drivers) {
                stopRefresh();
                mTripsAdapter.setDataChanged(history);
                mDriversAdapter.setDataChanged(drivers);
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
        Intent intent = new Intent(TripsListActivity2.this.getBaseContext(), TripsActivity.class);
        // A track longer than 5000 points is emptied and flagged so that TripsActivity shows its
        // route error. For example, 5001 points gives fail true and an empty track, while exactly
        // 5000 points are sent unchanged.
        boolean fail = (item.getTrack().size() > 5000);
        if (fail)
            item.getTrack().clear();
        intent.putExtra(TripsActivity.BUNDLE_KEY_EXCEPTION, fail);
        intent.putExtra(TripsActivity.BUNDLE_KEY_TRIPS, item);
        startActivity(intent);
    }
}

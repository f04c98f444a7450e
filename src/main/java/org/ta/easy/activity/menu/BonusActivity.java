/*
 * Shows the customer's bonus balance, the limits on paying with bonuses and a history list. These
 * come from a Bonuses request built from the current taxi service and customer. The request runs
 * on every onStart and on each swipe-to-refresh, and its listener fills the balance text, the
 * explanation line and the list adapter. The progress dialog opened in initView and the refresh
 * spinner both close when history arrives or the request fails. The share button and the menu item
 * both send an invite link built from the customer's invite code.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Bonus;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.Bonuses;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.RecyclerBonusesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class BonusActivity extends BaseActivity {

    private RecyclerBonusesListAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mBonusCount;
    private TextView mBonusExplain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before any request, because the callbacks write into the views and
        // adapter it assigns. onCreate always precedes onStart.
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getRequestBonuses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns through super even after sharing, so the home-as-up item is still handled there.
        if (id == R.id.action_share)
            getShared();

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        mBonusCount = findViewById(R.id.bonus_all);
        mBonusExplain = findViewById(R.id.bonus_explain);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRequestBonuses();
            }
        });
        // The dialog is shown only once, here. Later refreshes rely on the swipe spinner, and
        // dismissing an already closed dialog in the callbacks does nothing.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setMessage(getResources().getString(R.string.getting_bonuses));
        mProgressDialog.show();

        mAdapter = new RecyclerBonusesListAdapter(this);
        StatefulRecyclerView customRecyclerView =
                findViewById(R.id.bonus_list);
        View emptyView = findViewById(R.id.empty_view);
        customRecyclerView.setEmptyView(emptyView);
        customRecyclerView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        customRecyclerView.setLayoutManager(mAdapter.getLayoutManager());
        customRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShared();
            }
        });

        set_buttons(findViewById(R.id.btnAction),
                TaxiService.getInstance().getBrandColor());
    }

    /**
     * Sends the promo URI, built from the customer's invite code, as plain text through
     * ACTION_SEND, started in a new task.
     */
    public void getShared() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, TaxiService.getInstance().getPromoUri(Customer.getInstance().getInviteCode()));
        sharingIntent.setType("text/plain");
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sharingIntent);
    }

    private void getRequestBonuses() {

        new Bonuses(
                new Options(TaxiService.getInstance(), Customer.getInstance()),
                new Bonuses.OnBonusBalanceListener() {
                    @Override
                    public void onBalance(double _mBonuses) {
                        // "#.##" keeps at most two fraction digits and drops trailing zeros. For
                        // example, 12.5 shows "12.5", 12.0 shows "12" and 3.456 shows "3.46".
                        mBonusCount.setText(new DecimalFormat("#.##").format(_mBonuses));
                    }

                    @Override
                    public void onLimits(double mBonusPercentValue, double mBonusPercentMaxValue, boolean is_lite) {
                        int bonusMinResourceExpainRes = (is_lite) ? R.string.bonus_payment_explain_min_percent : R.string.bonus_payment_explain_min;
                        int bonusMaxResourceExpainRes = (is_lite) ? R.string.bonus_payment_explain_max_percent : R.string.bonus_payment_explain_max;
                        // The explanation appears only for lite limits where at least one value is
                        // positive; otherwise it is hidden.
                        if (((mBonusPercentValue > 0) || (mBonusPercentMaxValue > 0)) && (is_lite)) {
                            mBonusExplain.setVisibility(View.VISIBLE);
                            StringBuilder mBonusesStringBuilder = new StringBuilder();
                            // Writes one "*"-prefixed line per positive limit. For example, min 5
                            // and max 30 give two lines joined by a newline, while min 5 and max 0
                            // give only the min line. A negative counterpart matches no branch and
                            // leaves the visible text empty.
                            if ((mBonusPercentValue > 0) && (mBonusPercentMaxValue > 0)) {
                                mBonusesStringBuilder.append("*").append(getString(bonusMinResourceExpainRes, mBonusPercentValue)).append("\n")
                                        .append("*").append(getString(bonusMaxResourceExpainRes, mBonusPercentMaxValue));
                            } else if ((mBonusPercentValue > 0) && (mBonusPercentMaxValue == 0)) {
                                mBonusesStringBuilder.append("*").append(getString(bonusMinResourceExpainRes, mBonusPercentValue));
                            } else if ((mBonusPercentValue == 0) && (mBonusPercentMaxValue > 0)) {
                                mBonusesStringBuilder.append("*").append(getString(bonusMaxResourceExpainRes, mBonusPercentMaxValue));
                            }
                            mBonusExplain.setText(mBonusesStringBuilder.toString());
                        } else {
                            mBonusExplain.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onSuccessHistory(List<Bonus> bonuses) {
                        // The adapter receives the history first, then both loading indicators
                        // close.
                        mAdapter.setDataChanged(bonuses);
                        mProgressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(ServerFails fail) {
                        // Every failure shows the same toast and leaves the balance and
                        // explanation as they were.
                        Toasty.error(getBaseContext(),R.string.no_bonuses, Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                }
        );
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_bonus;
    }
}

/*
 * Lets the user rate the driver of a finished order and leave a comment, then returns to the
 * address pick-up screen. onCreate reads the order id from the intent. A positive id sets up the
 * rating request and loads that order's history into the header; any other id goes straight to the
 * main screen. Submitting sends the rating through EvaluateDriver, and skipping leaves without
 * sending.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aurelhubert.simpleratingbar.SimpleRatingBar;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.EvaluateDriver;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.RideInfoInstanceView;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener {


    private ProgressDialog mProgressDialog;

    private EditText comment;
    private SimpleRatingBar mRatingBar;



    private EvaluateDriver.Evaluate mEvaluate;



    public static final String BUNDLE_KEY_EVALUATE = "evaluate_order_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 default means a missing extra behaves like an invalid id: an id of 0 or less
        // leads to openMain.
        int orderId = -1;

        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.containsKey(BUNDLE_KEY_EVALUATE)) {
            orderId = bundle.getInt(BUNDLE_KEY_EVALUATE);
        }

        if (orderId > 0) {
            mEvaluate = new EvaluateDriver.Evaluate(orderId);
            initView();

            final RideInfoInstanceView info = new RideInfoInstanceView(this);

            showHeaderContent(false);

            new HistoryList(orderId, new HistoryList.OnHistoryListListener() {
                @Override
                public void onSuccess(final List<History> mHistories,final List<Driver> mDrivers) {


                    // Only the first history entry fills the header; an empty or null list shows
                    // the empty placeholder instead.
                    if(mHistories!=null && mHistories.size()>0){
                        showHeaderContent(true);
                        info.updateInfo(mHistories.get(0));
                    }
                    else
                        showHeaderContent(false);








                }

                @Override
                public void withoutHistory() {

                    showHeaderContent(false);
                }

                @Override
                public void onError(ServerFails fail) {
                    fail.getWhichOne(getBaseContext());

                    showHeaderContent(false);
                }
            });

        } else {
            openMain();
        }



        findViewById(R.id.btnAction).setOnClickListener(this);
        findViewById(R.id.btnSkip).setOnClickListener(this);



        set_buttons(findViewById(R.id.btnAction),TaxiService.getInstance().getBrandColor());


    }

    /**
     * Views are hidden with INVISIBLE, so both keep their space and switching between them does
     * not shift the layout.
     */
    private void showHeaderContent(boolean status) {
        LinearLayout rideContent = findViewById(R.id.ride_content);
        LinearLayout emptyContent = findViewById(R.id.empty_content);

        if (status) {
            rideContent.setVisibility(View.VISIBLE);
            emptyContent.setVisibility(View.INVISIBLE);
        } else {
            emptyContent.setVisibility(View.VISIBLE);
            rideContent.setVisibility(View.INVISIBLE);
        }
    }


    private void initView() {

        comment = findViewById(R.id.comment);

                if (getApplicationContext().getPackageName().equals("taxi.recovery_truck_near_me")) {
                    comment.setHint("Comment");
                }

        mRatingBar = findViewById(R.id.evaluate);

        // The dialog cannot be closed by touching outside it. Every path in evaluateDriver
        // dismisses it itself.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.send_evaluate));
    }

    public void evaluateDriver() {
        // The dialog is shown before validation, so the comment-required path must dismiss it
        // again before returning.
        mProgressDialog.show();

        // The cast drops the fraction, so a rating of 3.9 becomes 3 and needs a comment, while 4.0
        // becomes 4 and does not.
        int rate = (int) mRatingBar.getRating();

        // ratings below 4 require a comment
        if (rate < 4) {
            if (comment.getText() == null || comment.getText().length() <= 0) {

                Toasty.info(this, R.string.leave_your_comment, Toast.LENGTH_LONG).show();
                comment.requestFocus();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                return;
            }
        }





        // An empty comment is sent as an empty string when the rating is 4 or higher.
        mEvaluate.setComment(comment.getText().toString());
        mEvaluate.setRate(rate);
        new EvaluateDriver(new Options(TaxiService.getInstance(), Customer.getInstance()), mEvaluate, new EvaluateDriver.OnEvaluateOrderListener() {
            @Override
            public void onSuccess(int status, int order_status, String message) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();

                }

                openMain();
            }

            @Override
            public void onError(ServerFails fail) {
                fail.getWhichOne(getBaseContext());
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void openMain() {
        // openMain clears the shared order, then starts the pick-up screen in a new task that
        // replaces the current one, so Back cannot return here.
        Order.getInstance().cleanAll();

        Intent main = new Intent(getBaseContext(), MapAddressPickUp.class);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
    }

    @Override
    public void onClick(View view) {
        // Only the action and skip buttons are registered with this listener. Other ids are
        // ignored.
        switch (view.getId()) {
            case R.id.btnAction:

                evaluateDriver();
                break;
            case R.id.btnSkip:
                openMain();
                break;

        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_evaluate;
    }

}

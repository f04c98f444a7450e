package org.ta.easy.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;

/**
 * Fills the ride details (layout view_ride_info, included by activity_history and
 * activity_evaluate) of the given activity from a History: date, price, first and last stop,
 * distance and the driver with the car. It is created before the data arrives, so the
 * constructor only looks the views up.
 */
public class RideInfoInstanceView {

    private final Activity mActivity;
    private final TextView mDate, mPrice, mStart, mFinish, mLength, mDriver;

    /**
     * The activity's content view must already be set, or every lookup returns null.
     */
    public RideInfoInstanceView(Activity activity) {
        mActivity = activity;
        mDate = activity.findViewById(R.id.history_date);
        mPrice = activity.findViewById(R.id.history_price);
        mStart = activity.findViewById(R.id.history_address_start);
        mFinish = activity.findViewById(R.id.history_address_finish);
        mLength = activity.findViewById(R.id.order_lenght);
        mDriver = activity.findViewById(R.id.history_driver);
    }

    /**
     * Start and finish are the first and last stop (the same address for a one-stop ride). The
     * distance line is hidden when the server gave none, the driver line when there is no driver.
     */
    public void updateInfo(History history) {
        mDate.setText(history.getDate());
        mPrice.setText(mActivity.getString(R.string.price_min, history.getCost(), TaxiService.getInstance().getCurrency()));

        List<AddressPush> roads = history.getRoads();
        // With no stops, the address fields keep whatever they showed before.
        if (roads.size() > 0) {
            mStart.setText(roads.get(0).getOneStr());
            mFinish.setText(roads.get(roads.size() - 1).getOneStr());
        }

        // getDistance must not be null, and only an empty string hides the line.
        if (history.getDistance().isEmpty()) {
            mLength.setVisibility(View.GONE);
        } else {
            // Visibility is set both ways, so a later call can show a line again after a ride that
            // hid it.
            mLength.setVisibility(View.VISIBLE);
            mLength.setText(mActivity.getString(R.string.ride_distance, history.getDistance(), TaxiService.getInstance().getMeasure(mActivity)));
        }

        Driver driver = history.getDriver();
        if (driver == null) {
            mDriver.setVisibility(View.GONE);
        } else {
            mDriver.setVisibility(View.VISIBLE);
            // Every part is written whether or not it is empty, with ", " between them. An empty
            // colour leaves two commas side by side.
            mDriver.setText(String.format("%s, %s, %s, %s", driver.getDriverName(), driver.getModelCar(), driver.getColor(), driver.getNumber()));
        }
    }
}

package org.ta.easy.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;

/**
 * Card of a car on the map, used as dialog content: the driver's and the car's photo (the caller
 * loads them into viewDriverPhoto and viewCarPhoto), the driver's name, the car's model and colour,
 * its number, and the R.id.btnContinue button whose action the caller sets.
 */
public class DriverView extends LinearLayout {

    private final ImageView mDriverPhoto;
    private final ImageView mCarPhoto;
    private final TextView mName;
    private final TextView mCar;
    private final TextView mNumber;

    public DriverView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 16 dp in pixels, for example 48 px at density 3.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // attachToRoot is true, so the layout's views are added under this LinearLayout. The
        // findViewById calls below need them in place.
        LayoutInflater.from(context).inflate(R.layout.view_driver, this, true);
        mDriverPhoto = findViewById(R.id.driver_photo);
        mCarPhoto = findViewById(R.id.car_photo);
        mName = findViewById(R.id.driver_name);
        mCar = findViewById(R.id.driver_car);
        mNumber = findViewById(R.id.driver_car_number);
    }

    /**
     * Model and colour share a line, "Skoda Octavia, white"; an empty part is left out.
     */
    public void setDriverInfo(Driver driver) {
        mName.setText(driver.getDriverName());
        List<String> car = new ArrayList<>();
        if (!TextUtils.isEmpty(driver.getModelCar())) car.add(driver.getModelCar());
        if (!TextUtils.isEmpty(driver.getColor())) car.add(driver.getColor());
        // With one part empty no comma appears. With both parts empty the line is blank.
        mCar.setText(TextUtils.join(", ", car));
        mNumber.setText(driver.getNumber());
    }

    public ImageView viewCarPhoto() {
        return mCarPhoto;
    }

    public ImageView viewDriverPhoto() {
        return mDriverPhoto;
    }
}

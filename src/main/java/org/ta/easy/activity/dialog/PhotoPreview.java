package org.ta.easy.activity.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.Animate;

/**
 * The driver's and the car's photo of the current order, large, with the driver's name and the
 * car under them. A tapped photo zooms out of its place to the whole screen and a tap on it zooms
 * back. Started from the driver card of MapPendingOrder with the order's Driver under DRIVER_KEY;
 * without a driver there is nothing to show and the screen closes.
 */
public class PhotoPreview extends BaseActivity {

    public static final String BUNDLE_DRIVER_KEY = "DRIVER_KEY";

    private Animate mAnimate;
    private View mContainer;
    private ImageView mExpanded;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_photo_preview;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The extras may be missing entirely, and the Driver may be missing from them; either way
        // there is nothing to show.
        Driver driver = bundle != null ? bundle.getParcelable(BUNDLE_DRIVER_KEY) : null;
        if (driver == null) {
            finish();
            // Returning here skips every view lookup, so mAnimate and mExpanded stay null for the
            // rest of this screen's life.
            return;
        }

        mAnimate = new Animate(this);
        mContainer = findViewById(R.id.preview_container);
        mExpanded = findViewById(R.id.expanded_image);

        ((TextView) findViewById(R.id.driver_name)).setText(driver.getDriverName());
        ((TextView) findViewById(R.id.driver_car)).setText(String.format("%s, %s, %s", driver.getModelCar(), driver.getColor(), driver.getNumber()));

        setPhoto(findViewById(R.id.driver_photo), driver.getImageDriver(), R.drawable.ic_user);
        setPhoto(findViewById(R.id.car_photo), driver.getImageCar(), R.drawable.title_car_taxi_list);
    }

    /**
     * As on the map's driver card, a photo loads only when its path is not empty, with the
     * placeholder meanwhile; an empty path keeps the placeholder and the view takes no taps.
     */
    private void setPhoto(final ImageView thumb, final String path, final int placeholder) {
        if (path.isEmpty())
            return;

        final String url = TaxiService.getInstance().getUrlString(path);
        Glide.with(this)
                .load(url)
                .apply(new RequestOptions().placeholder(placeholder))
                .into(thumb);

        // The listener is only reached after a load has started, so a placeholder-only thumbnail
        // never opens the enlarged view.
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full image loads into the expanded view, with the thumbnail's picture shown
                // until it arrives.
                Glide.with(PhotoPreview.this)
                        .load(url)
                        .apply(new RequestOptions().placeholder(thumb.getDrawable()))
                        .into(mExpanded);
                // The load into mExpanded starts before the zoom, so the enlarged view already
                // holds the thumbnail's picture as it grows.
                mAnimate.zoomImage(mContainer, thumb, mExpanded);
            }
        });
    }

    /**
     * Back first closes an enlarged photo, then the screen.
     */
    @Override
    public void onBackPressed() {
        // mExpanded is null when onCreate closed the screen early for want of a driver, so the
        // check covers that path too.
        if (mExpanded != null && mExpanded.getVisibility() == View.VISIBLE) {
            // While the enlarged photo is visible, back goes to mAnimate with that view and the
            // screen stays open.
            mAnimate.isAnimate(mExpanded);
            return;
        }
        super.onBackPressed();
    }
}

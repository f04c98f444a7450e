package org.ta.easy.map;

import android.app.Activity;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.utils.BitmapUtil;

/**
 * Map of a past trip: draws the track the car drove, with a start and a finish marker, and fits
 * the camera to it. The object hands itself to the fragment and needs no other reference.
 */
public class GoogleMapsHistory implements OnMapReadyCallback {

    private final Activity mActivity;
    private final List<LatLng> mTrack;
    private final TaxiServiceSettings mSettings;
    private final BitmapUtil mBitmapUtil = new BitmapUtil();

    /**
     * The fragment calls onMapReady once the map exists. The track may be null.
     */
    public GoogleMapsHistory(Activity activity, SupportMapFragment fragment, List<LatLng> track,
                             TaxiServiceSettings settings) {
        mActivity = activity;
        mTrack = track;
        mSettings = settings;
        fragment.getMapAsync(this);
    }

    /**
     * An empty track (the trip lists drop tracks longer than 5000 points) leaves the map without
     * a route.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // The base map is set first. Then, with custom tiles, the route drawn next sits over the
        // tile overlay.
        new ChooserMap(map, mSettings).chooserMap();
        if (mTrack == null || mTrack.isEmpty()) {
            return;
        }
        PolylineOptions options = new PolylineOptions();
        // The bounds take every track point, so the camera frame holds the whole route.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : mTrack) {
            options.add(point);
            builder.include(point);
        }
        com.google.android.gms.maps.model.Polyline polyline = map.addPolyline(options);
        // The high z-index keeps the route above tile overlays and other shapes with lower values.
        polyline.setZIndex(5000);
        polyline.setColor(Color.argb(255, 5, 200, 0));
        // A one-point track shows only the start marker; the finish needs a second point.
        map.addMarker(new MarkerOptions()
                .position(mTrack.get(0))
                .icon(mBitmapUtil.bitmapSizeByScale(mActivity, R.drawable.ic_start_vector, 0.7f)));
        if (mTrack.size() > 1) {
            map.addMarker(new MarkerOptions()
                    .position(mTrack.get(mTrack.size() - 1))
                    .icon(mBitmapUtil.bitmapSizeByScale(mActivity, R.drawable.ic_finish_vector, 0.7f)));
        }
        // The same 700 by 700 pixel frame with 14 pixels of padding as the pending-order map.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 700, 700, 14));
    }
}

package org.ta.easy.map;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Common set-up of the Google map presenters: the camera listeners, the camera start and the
 * Play services client whose connection tells the presenter that it may start its marker drawer.
 * The presenter is a Context of its own, wrapping the screen it was made for.
 */
public abstract class GoogleMapViewSetting2 extends ContextWrapper
        implements GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Null until setSettingsMap runs. The connect and disconnect helpers check for that.
     */
    private GoogleApiClient mGoogleApiClient;

    public GoogleMapViewSetting2(Context context) {
        super(context);
    }

    /**
     * Makes this presenter the listener of the map's camera moves and stops, then builds and
     * connects the client; callbacks.onConnected follows once it is connected. Returns the map.
     */
    protected GoogleMap setSettingsMap(GoogleMap map, GoogleApiClient.ConnectionCallbacks callbacks) {
        // Each call replaces any camera listeners the map had before. Subclasses supply
        // onCameraMove and onCameraIdle.
        map.setOnCameraMoveListener(this);
        map.setOnCameraIdleListener(this);
        // Built with this wrapper as its Context. Only connection callbacks are registered.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(callbacks)
                .build();
        mGoogleApiClient.connect();
        return map;
    }

    /**
     * Jumps without animation.
     */
    protected void setSettingsCamera(GoogleMap map, LatLng target, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    /**
     * Connects the client again, for example when the screen is started again. Before the map is
     * ready there is no client yet and nothing happens; the first connect comes from
     * setSettingsMap.
     */
    protected void setGoogleApiConnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Does nothing before setSettingsMap has built the client.
     */
    protected void setGoogleApiDisconnect() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }
}

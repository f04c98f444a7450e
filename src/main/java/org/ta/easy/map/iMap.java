/*
 * Declares the contract between a map screen and its presenter. The presenter also takes the
 * map-ready and location-update callbacks, since it extends OnMapReadyCallback and
 * LocationListener, and it answers position and address queries. The activity view only receives
 * results: title text for the chosen point, the confirm button state and the GPS button
 * visibility.
 */
package org.ta.easy.map;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

public interface iMap {

    interface Presenter extends OnMapReadyCallback, LocationListener {

        void doChooseAddress(AddressPush startAddress);

        LatLng getPosition();

        AddressPush doGetAddress();

        void doLoadPreferences(BaseMapActivity view);

        void doDetectPosition();

        GoogleMap getMap();

        LatLng getPositionOnMap();
        void detectAddress(LatLng position);

        void doStartCars();

        void doStopCars();

        void onCameraIdle();

        void doAcceptUpdatedOrder(Order order, int tariffSelectedPosition);
    }

    interface ActivityView {

        void setMapTitleAddress(String address);

        void setPlaceMapTitlePoint(String address, AddressPush startAddress);

        void useConfirmButton(boolean enable);

        void showGpsButton(boolean isLocationProviderEnabled);
    }
}

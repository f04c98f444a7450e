package org.ta.easy.autocomplete;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.AutoCompleteAddress;
import org.ta.easy.queries.IncompleteAddress;
import org.ta.easy.queries.NearestPlaces;
import org.ta.easy.queries.api.utils.ServerFails;

/**
 * Presenter of the old-theme address search: typed text goes to AutoCompleteAddress, the Enter
 * key to IncompleteAddress, and the empty field lists NearestPlaces around the position. The
 * queries answer on the main looper, so their callbacks touch the view directly.
 */
public class PresenterAutoComplete implements iAutoComplete.Presenter {

    private final iAutoComplete.ActivityView mView;
    private final TaxiServiceSettings mSettings;
    /**
     * The address under the map pin when the screen opened; may be null.
     */
    private final AddressPush mCurrent;
    /**
     * Every query takes the next number; a reply whose number is no longer the last one is
     * dropped, so stopSearch and a newer query silence the older ones.
     */
    private int mQueryNumber = 0;

    /**
     * Must not touch the view: the screen builds its list and loader only after this.
     */
    public PresenterAutoComplete(iAutoComplete.ActivityView view, TaxiServiceSettings settings, AddressPush current) {
        mView = view;
        mSettings = settings;
        mCurrent = current;
    }

    @Override
    public void search(String text) {
        // The number is taken before the query is sent, and each callback keeps its own copy to
        // compare.
        final int number = ++mQueryNumber;
        mView.showLoader(true);
        new AutoCompleteAddress(text, mSettings, new AutoCompleteAddress.OnAutoCompleteListener() {
            @Override
            public void onSuccess(List<AddressPush> address) {
                if (number != mQueryNumber)
                    return;
                // fillNearestPlaces appends, so fresh results clear the list first.
                mView.clearList();
                mView.fillNearestPlaces(address);
                mView.showLoader(false);
            }

            @Override
            public void onError(ServerFails code) {
                if (number != mQueryNumber)
                    return;
                mView.showLoader(false);
            }
        });
    }

    /**
     * One address found finishes the screen with it; several are listed. When nothing is found
     * the typed text becomes the name of the point under the map pin.
     */
    @Override
    public void searchByGeoCode(String text, String preview) {
        final int number = ++mQueryNumber;
        mView.showLoader(true);
        new IncompleteAddress(mSettings, new IncompleteAddress.OnRequestListener() {
            @Override
            public void onSuccess(List<AddressPush> addresses) {
                if (number != mQueryNumber)
                    return;
                mView.showLoader(false);
                // Exactly one address closes the screen; none clears the list and leaves it empty.
                if (addresses.size() == 1) {
                    mView.setActionDone(addresses.get(0));
                } else {
                    mView.clearList();
                    mView.fillNearestPlaces(addresses);
                }
            }

            @Override
            public void onError(ServerFails error, String point) {
                if (number != mQueryNumber)
                    return;
                mView.showLoader(false);
                // NONE with a point is the "nothing found" answer. Without a pin address the
                // loader only hides and the screen stays.
                if (error == ServerFails.NONE && point != null && mCurrent != null) {
                    mCurrent.setPoint(point);
                    mView.setActionDone(mCurrent);
                }
            }
        }, text, preview);
    }

    @Override
    public void stopSearch() {
        // Raising the number makes every pending reply stale without cancelling the request.
        mQueryNumber++;
        mView.showLoader(false);
    }

    /**
     * Without a position the places around the pin address are listed. They are added to what
     * the list already shows.
     */
    @Override
    public void nearestPlaces(LatLng position) {
        // This also takes a number, so a later search silences pending nearest places, and the
        // reverse.
        final int number = ++mQueryNumber;
        // When both are null, the query is sent with a null position.
        if (position == null && mCurrent != null)
            position = mCurrent.getLatitudeLongitude();
        new NearestPlaces(mSettings, position, new NearestPlaces.OnNearestPlacesListen() {
            @Override
            public void onSuccess(List<AddressPush> list) {
                if (number != mQueryNumber)
                    return;
                // No clearList here: the places are added after whatever the list shows.
                mView.fillNearestPlaces(list);
            }

            @Override
            public void onError(ServerFails error) {
            }
        });
    }
}

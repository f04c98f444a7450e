package org.ta.easy.autocomplete;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.AddressPush;

/**
 * Contract between the old-theme address search screen and its presenter.
 */
public interface iAutoComplete {

    interface Presenter {

        /**
         * Runs for each change of the typed text; only the newest reply is shown.
         */
        void search(String text);

        /**
         * Runs on Enter: geocodes the whole typed text; preview is the "<city>, " prefix the field
         * started with.
         */
        void searchByGeoCode(String text, String preview);

        /**
         * Silences pending replies and hides the loader.
         */
        void stopSearch();

        void nearestPlaces(LatLng position);
    }

    interface ActivityView {

        /**
         * Appends to the shown list; fresh results are shown with clearList first.
         */
        void fillNearestPlaces(List<AddressPush> nearestPlaces);

        void clearList();

        void showLoader(boolean show);

        /**
         * Finishes the search screen with this address.
         */
        void setActionDone(AddressPush result);
    }
}

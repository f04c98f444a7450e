package org.ta.easy.presenter;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.TaxiService;

/**
 * Contract between the taxi service list screen and its presenter. The presenter treats the view
 * as an Activity.
 */
public interface iTaxi {

    /**
     * Called by the screen. Answers come back through ActivityView.
     */
    interface Presenter {

        /**
         * latLng may be null: the whole list is loaded then.
         */
        void doFillServicesFromServer(LatLng latLng);

        void doFillServices(List<TaxiService> list);

        void doChooseServiceFromList(TaxiService taxi);
    }

    interface ActivityView {

        void doRefreshListServices(List<TaxiService> list);

        void doStopProgressDialog();

        void doStartProgressDialog(int msgRes);

        /**
         * The spinners are handed out so the presenter can read and change the country and city
         * choice.
         */
        Spinner getSpinnerCountry();

        Spinner getSpinnerCity();

        /**
         * idx is the position the spinner shows after the adapter is set.
         */
        void setSpinnerCountry(ArrayAdapter dataAdapter, int idx);

        void setSpinnerCity(ArrayAdapter dataAdapter, int idx);
    }
}

/*
 * Declares the contract for the screen shown while an order is in progress. The presenter is
 * driven by doStart with an order and by doPause, doStop and doDestroy, and can remove an order by
 * id. The view is told about the search radius, car arrival, order status changes, car and price
 * details and the order's address list.
 */
package org.ta.easy.map;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;

public interface iMapsWaiting {

    interface Presenter {

        void doOrderRemove(int order_id);

        void doStart(Order order);

        void doStop();

        void doPause();

        void doDestroy();
    }

    interface ActivityView {

        void doPhoneButtonVisible(boolean visible);

        void showSearchingCar(int radius);

        void hideSearchingCar();

        void onChangeState(OrderStatus orderStatus);

        void doUpdateTaxiCarInfo(String order_infotext, String charge, String cashless_text, String carphone, String cartype, String carnumber, String dpicurl, String orderprice);

        void onOrderAddresses(List<AddressPush> collection);

        void showArrivalCar();

        void hideArrivalCar();

        void setOrder(Order order);

        Order getOrder();

        void doSwitchCurrentStateView();
    }
}

/*
 * Callback contract for a client bound to the order-tracking service. It redeclares the order,
 * route and status callbacks it already inherits from the status-check listener.
 */
package org.ta.easy.service;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.queries.api.CheckStatusOrder;

public interface OnStatusObserverListener extends CheckStatusOrder.OnStatusOrderListener {
    void onSuccess(Order $order);
    void onRoute(List<LatLng> route);
    void onStatusChange(OrderStatus status, boolean evaluate);
}

/*
 * Declares the presenter side of order confirmation. doStart takes the service settings, tariffs,
 * order, cascade flag and payment selection. The other calls let the screen set a pre-order date
 * and time or the current time, pick a tariff, ask for an invoice or a rating, recalculate the
 * price and create the order at a given cost.
 */
package org.ta.easy.orderConfirm;

import android.widget.TextView;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

public interface FPresenterOrderConfirm {
    void setRequestInvoice(boolean want_invoice);

    void doOpenDatePicker(PreOrderTime poTime);

    void doOpenDatePicker2(PreOrderTime poTime, TextView orderDate);

    void doSaveSelectedDate(int year, int month, int date);

    void doSetNowData();

    void doSaveSelectedTime(int hour, int minute);

    void doOpenTariffsSelection(TaxiServiceTariffs tariffs);

    void doOpenTariffsSelection2(TaxiServiceTariffs tariffs);

    void setRequestRateSelection(boolean request);

    void doStart(TaxiServiceSettings taxiServiceSettings, TaxiServiceTariffs taxiServiceTariffs, Order order, boolean is_cascade_order, int paymentSelection);

    void doActionCreateOrder(double nextCost, Order order);

    void doCalculatePrice();
}

package org.ta.easy.queries.api.utils;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;

/**
 * The company, the customer and, for pricing and ordering, the order that a query is sent for.
 * getOrder is null on the two-argument form.
 */
public class Options {

    private final TaxiService mService;
    private final Customer mClient;
    private final Order mOrder;

    public Options(TaxiService service, Customer client) {
        // Pricing and ordering need the order; every other query passes only company and customer,
        // so getOrder returns null for them.
        this(service, client, null);
    }

    /**
     * The getters return these same instances; nothing is checked here.
     */
    public Options(TaxiService service, Customer client, Order order) {
        mService = service;
        mClient = client;
        mOrder = order;
    }

    public TaxiService getService() {
        return mService;
    }

    public Customer getClient() {
        return mClient;
    }

    public Order getOrder() {
        return mOrder;
    }
}

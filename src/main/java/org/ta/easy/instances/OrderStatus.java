package org.ta.easy.instances;

/**
 * Stage of an order as the status poll reports it. Statuses are compared by identity, so one
 * constant stands for each stage.
 */
public enum OrderStatus {
    /**
     * No poll has answered yet, for example right after the observer service starts.
     */
    UNKNOWN,
    /**
     * Order parcels statuses by name(), so renaming a constant changes what the Parcel constructor
     * accepts.
     */
    CAR_SEARCH,
    CAR_ASSIGNED_NOT_CONFIRMED,
    CAR_CONFIRMED,
    CAR_ON_PLACE,
    PASSENGER_IN_CAR,
    ORDER_COMPLETE,
    ORDER_CANCELED,
    ORDER_UNPAID,
    ORDER_PAY_FAILED;

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}

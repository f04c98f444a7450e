/*
 * Tests Order and TaxiService without any screen. twoStops builds an order with two road stops and
 * two matching route points, and each test checks one behaviour on it: lookup of a stop past the
 * end, copying into the shared instance, and round trips through Parcel and Gson. TaxiService is
 * built from JSON and checked after a parcel round trip.
 */
package org.ta.easy.instances;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The order and the company as the screens hand them on: the order's stops and route, and the
 * parcel and JSON round trips of the intents.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Writing leaves the parcel's position at its end, so it is rewound to 0 before the creator
     * reads; without that the read would start past the data. recycle returns the parcel to
     * Android's pool once the copy exists.
     */
    private static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static Order twoStops() {
        Order order = new Order();
        order.setIdOrder(101);
        order.getRoad().add(new AddressPush("Mykolaiv", "Soborna", 46.9750, 31.9946));
        order.getRoad().add(new AddressPush("Mykolaiv", "Central Avenue", 46.9659, 32.0021));
        order.get_route().add(new LatLng(46.9750, 31.9946));
        order.get_route().add(new LatLng(46.9659, 32.0021));
        order.setPaymentType(Order.PaymentType.PAY_CARD);
        order.setComment("Entrance from the yard");
        return order;
    }

    @Test
    public void missingStopIsAnEmptyAddressOutsideTheList() {
        Order order = twoStops();

        assertTrue(order.isRoadExist(1));
        // Index 2 is past the two stops added in twoStops.
        assertFalse(order.isRoadExist(2));
        // getRoad(2) still returns an address, but setting a field on it doesn't add it to the
        // road list, so the size stays 2.
        order.getRoad(2).setLatitude(1);
        assertEquals(2, order.getRoad().size());
    }

    @Test
    public void sharedOrderTakesACopyAndCleansInPlace() {
        Order order = twoStops();
        Order.updateOrderInstance(order);
        // Removing a stop from the shared order leaves the original's two stops intact, showing
        // that updateOrderInstance stored a copy; the id 101 still carries over.
        Order.getInstance().getRoad().remove(1);

        assertEquals(2, order.getRoad().size());
        assertEquals(101, Order.getInstance().getIdOrder());

        // cleanAll resets the shared instance in place: the id goes back to 0 and the road is
        // emptied.
        Order.getInstance().cleanAll();
        assertEquals(0, Order.getInstance().getIdOrder());
        assertTrue(Order.getInstance().getRoad().isEmpty());
    }

    @Test
    public void orderSurvivesParcelAndJson() {
        Order order = twoStops();

        // The same assertions run over both the parcel copy and the Gson copy.
        for (Order copy : new Order[]{parcel(order, Order.CREATOR),
                new Gson().fromJson(new Gson().toJson(order), Order.class)}) {
            assertNotSame(order, copy);
            assertEquals(101, copy.getIdOrder());
            assertEquals("Central Avenue", copy.getRoad(1).getStreet());
            assertEquals(32.0021, copy.get_route().get(1).longitude, 1e-9);
            assertEquals(Order.PaymentType.PAY_CARD, copy.getPaymentType());
            assertEquals("Entrance from the yard", copy.getComment());
        }
    }

    @Test
    public void companySurvivesTheParcelOfTheListScreen() throws Exception {
        TaxiService service = new TaxiService(new JSONObject("{\"id_taxi\":2,\"name\":\"Green Cab\","
                + "\"ip\":\"dispatch.example\",\"ip_http\":\"https://\",\"city\":\"Mykolaiv\","
                + "\"phone_format\":\"+380 (##) ###-##-##\",\"lat\":46.97,\"lng\":31.99}"));

        TaxiService copy = parcel(service, TaxiService.CREATOR);

        assertEquals(2, copy.getId());
        assertEquals("Green Cab", copy.getName());
        assertEquals("+380 (##) ###-##-##", copy.getPhoneFormat());
        // The built URI strings are compared, not the builder objects.
        assertEquals(service.getServiceUri().build().toString(), copy.getServiceUri().build().toString());
        assertEquals(service.getContentValues().getAsString("setting"), copy.getContentValues().getAsString("setting"));
    }
}

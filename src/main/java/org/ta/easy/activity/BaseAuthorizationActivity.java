package org.ta.easy.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Base of the screens that sign the rider in to the current company (the one in the TaxiService
 * singleton): the splash, the phone sign-in and the profile. Authorization() does what the company
 * list does for a chosen company: it stores what the service sends and opens the map, the running
 * order, the payment of an unpaid ride or the profile form. Only an unknown rider is left to the
 * screen, through baseRegistrationLoad.
 */
public abstract class BaseAuthorizationActivity extends BaseActivity {

    /**
     * The server's reason of the last refusal, or null when it sent none; set before
     * baseRegistrationLoad is called.
     */
    protected String mErrorMessage;

    /**
     * The service does not know the rider's phone and code.
     */
    public abstract void baseRegistrationLoad();

    /**
     * The rider is signed in; the next screen is opened right after.
     */
    public abstract void baseAuthorized();

    /**
     * Called last, whatever the outcome of Authorization().
     */
    protected void baseAuthorizationComplete() {
    }

    /**
     * Signs the rider stored for the current company in (or the one kept in the preferences by an
     * older version) and goes on from the answer. This screen is closed once another one opens.
     */
    public void Authorization() {
        final SharedPreferences sharedPref = getPreferences();
        final BaseHelper baseHelper = new BaseHelper(getApplicationContext());
        final Customer customer;
        final Customer stored = baseHelper.getCustomer(TaxiService.getInstance().getId());
        if (!stored.isCustomerKnown())
            customer = baseHelper.addExistUser(sharedPref);
        else customer = stored;
        Customer.getInstance().changeClient(customer);
        final String fcmID = sharedPref.getString("messages", null);
        new org.ta.easy.queries.api.Authorization(getApplicationContext(), fcmID,
                new org.ta.easy.queries.api.Authorization.OnAuthorizeTaskListener() {
            @Override
            public void onSuccess(Order order, boolean is_active_order) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                baseAuthorized();
                if (!is_active_order) {
                    mapsLoad();
                } else {
                    waitOrderLoad(order);
                }
            }

            @Override
            public void onProfileEmpty(Requirements requirements, Customer customer) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                final Intent intent = new Intent(BaseAuthorizationActivity.this, ProfileEdit.class);
                intent.putExtra("USER_PROFILE_FIELDS", requirements);
                intent.putExtra("USER_PROFILE_DATA", customer);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onServiceTariffs(TaxiServiceTariffs taxiServiceTariffs) {
                TaxiService.getInstance().setTariffsList(taxiServiceTariffs);
                new BaseHelper(getApplicationContext()).addSettings(taxiServiceTariffs.getContentValues());
            }

            @Override
            public void onTopOrders(List<AddressPush> top, List<AddressPush> top_to) {
                TaxiService.getInstance().setTopOrders(top);
                TaxiService.getInstance().setTopOrdersTo(top_to);
            }

            @Override
            public void onServiceSettings(LatLng CENTER_CITY, TaxiServiceSettings taxiServiceSettings, double distance_within_the_city,
                                          String currency, boolean cashless_payment) {
                if (CENTER_CITY != null) {
                    TaxiService.getInstance().setLatLng(CENTER_CITY);
                }
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setCashless(cashless_payment);
                TaxiService.getInstance().setMeasure(distance_within_the_city > 0.5 && distance_within_the_city < 1.01 ? R.string.measure_km : R.string.measure_mile);
                TaxiService.getInstance().setSettings(taxiServiceSettings, BaseAuthorizationActivity.this);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo taxiServiceInfo) {
                new BaseHelper(getApplicationContext()).addSettings(taxiServiceInfo.getContentValues());
            }

            @Override
            public void onUnRated(int order_id) {
            }

            @Override
            public void onUnPaid(Order order) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
                openPaymentActivity(order);
            }

            @Override
            public void onError(ServerFails fail) {
                fail.getWhichOne(BaseAuthorizationActivity.this);
            }

            @Override
            public void onNotAuthorized(String error_message, String info) {
                mErrorMessage = (error_message == null || error_message.isEmpty()) ? null : error_message;
                baseRegistrationLoad();
            }

            @Override
            public void onComplete() {
                baseAuthorizationComplete();
            }
        });
    }

    private void saveTaxiServicesConfigToPreferences(TaxiService taxiService) {
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("infoShow", false);
        editor.putInt("id", taxiService.getId());
        editor.putString("protocol", taxiService.getProtocol());
        editor.putString("ip", taxiService.getIp());
        editor.putString("phoneFormat", taxiService.getPhoneFormat());
        editor.putString("info_user", taxiService.getForm().getStr());
        editor.apply();
    }

    private void mapsLoad() {
        Intent intent = new Intent(this, MapAddressPickUp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void waitOrderLoad(final Order order) {
        Intent intent = new Intent(this, MapPendingOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("THIS_IS_WHOLE_ORDER", order);
        startActivity(intent);
        finish();
    }

    private void openPaymentActivity(Order order) {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ORDER_UNPAID", order);
        startActivity(intent);
        finish();
    }
}

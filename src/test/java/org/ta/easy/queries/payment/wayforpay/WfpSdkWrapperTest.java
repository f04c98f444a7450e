/*
 * Starts card binding with WfpSdkWrapper from a fresh activity and inspects the screen it asks to
 * start for a result. bind sets the api level on the shared company, creates the wrapper, idles
 * until a start for result is queued, then takes it. The first test compares the v2 intent, the
 * older form intent and the payment-system-6 case. The second checks that a refused v2 reply
 * starts nothing. The third launches WebPayCard directly and checks the result it sets.
 */
package org.ta.easy.queries.payment.wayforpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Host;
import org.ta.easy.SignIn;
import org.ta.easy.activity.Cr_WebActivity;
import org.ta.easy.activity.menu.PaymentCardsTest;
import org.ta.easy.activity.menu.WebPayCard;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;

import dispatch.DispatchServer;

/**
 * Binding a card: from api 0.5.6 the server's v2 form opens in Cr_WebActivity; an older server's
 * form is posted by WebPayCard, its product lists as key[] pairs and without a body for payment
 * system 6; a v2 reply without its form is told. WebPayCard reports the page's closeActivity() as
 * success and back as failure.
 */
@RunWith(RobolectricTestRunner.class)
public class WfpSdkWrapperTest {
    private static final String PHONE = "+380500001101";

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    /** Starts the binding from a screen; returns the form screen it asked for, with its request code. */
    private static ShadowActivity.IntentForResult bind(String api) throws Exception {
        // The api level decides which screen is asked for: 0.5.6 gives the v2 form, 0.5.5 the
        // older one.
        TaxiService.getInstance().setApi(api);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new WfpSdkWrapper(screen, new Options(TaxiService.getInstance(), Customer.getInstance()));
        // peek only checks; the get below takes the intent off the queue.
        SignIn.idleUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void bindingFormFollowsTheServersApi() throws Exception {
        SignIn.signIn(1, PHONE);
        ShadowActivity.IntentForResult v2 = bind("0.5.6");
        // Request code 314 for Cr_WebActivity, against 7771 for WebPayCard below.
        assertEquals(Cr_WebActivity.class.getName() + " 314", v2.intent.getComponent().getClassName() + " " + v2.requestCode);
        // The v2 intent carries the form url, method GET and idOrder -1.
        assertEquals("https://dispatch.example/taxi/client_app/bind_card.php GET -1", v2.intent.getStringExtra("url")
                + " " + v2.intent.getStringExtra("method") + " " + v2.intent.getStringExtra("idOrder"));

        ShadowActivity.IntentForResult form = bind("0.5.5");
        assertEquals(WebPayCard.class.getName() + " 7771", form.intent.getComponent().getClassName() + " " + form.requestCode);
        assertEquals("https://dispatch.example/taxi/client_app/bind_card.php", form.intent.getStringExtra(WebPayCard.WAY_FOR_PAY_URL));
        assertEquals("merchantAccount=dispatch_example&orderReference=bind_N&amount=1&currency=UAH"
                        + "&productName[]=Card binding&productPrice[]=1&productCount[]=1",
                form.intent.getStringExtra(WebPayCard.WAY_FOR_PAY_POST).replaceAll("bind_\\d+", "bind_N"));

        // With id_payment_sys 6 the post body is empty; finally puts 3 back so later tests get the
        // usual form.
        DispatchServer.setting(1, "id_payment_sys", 6);
        try {
            SignIn.signIn(1, PHONE);
            assertEquals("", bind("0.5.5").intent.getStringExtra(WebPayCard.WAY_FOR_PAY_POST));
        } finally {
            DispatchServer.setting(1, "id_payment_sys", 3);
        }
    }

    @Test
    public void aV2ReplyWithoutItsFormIsTold() throws Exception {
        SignIn.signIn(1, PHONE);
        // The rider asks a code on another phone: the server refuses this one and sends no form.
        SignIn.askCode(1, PHONE);
        // The v2 level sends the refused reply down the v2 path.
        TaxiService.getInstance().setApi("0.5.6");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new WfpSdkWrapper(screen, new Options(TaxiService.getInstance(), Customer.getInstance()));
        // The wait ends on the toast's text, and no form screen may have been started.
        SignIn.idleUntil(() -> "Error or something happens".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void webPayCardTellsThePagesCloseAsSuccessAndBackAsFailure() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPayCard.class)
                .putExtra(WebPayCard.WAY_FOR_PAY_URL, "https://dispatch.example/taxi/client_app/bind_card.php")
                .putExtra(WebPayCard.WAY_FOR_PAY_POST, "merchantAccount=dispatch_example");
        // WebPayCard is launched directly with a url and a minimal post body.
        Activity closed = Host.launch(intent);
        // Closing from the page must set WAY_FOR_PAY_SUCCESS as the result extra.
        PaymentCardsTest.closeFromPage(closed);
        assertEquals(WebPayCard.WAY_FOR_PAY_SUCCESS, shadowOf(closed).getResultIntent().getStringExtra(WebPayCard.BUNDLE_RESULT));

        Activity left = Host.launch(intent);
        // Leaving with back instead gives WAY_FOR_PAY_FAILED.
        left.onBackPressed();
        assertEquals(WebPayCard.WAY_FOR_PAY_FAILED, shadowOf(left).getResultIntent().getStringExtra(WebPayCard.BUNDLE_RESULT));
    }
}

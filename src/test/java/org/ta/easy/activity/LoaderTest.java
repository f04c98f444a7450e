package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Host;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;

import dispatch.DispatchServer;

/**
 * The start: Loader with nothing stored loads the companies from the dispatch server and, as
 * there are two, shows the company list.
 */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @BeforeClass
    public static void serve() {
        DispatchServer.start();
    }

    @Test
    public void startWithNothingStoredReachesTheCompanyList() throws Exception {
        Host.grantLocation();
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
        Activity list = null;
        for (int i = 0; i < 100 && list == null; i++) {
            Host.run(100);
            list = Host.next();
        }

        assertEquals(ActivityTaxiServiceList.class, list.getClass());
        Host.run(300);
        assertTrue(Host.screen(list), Host.screen(list).contains("Blue Taxi"));
        assertTrue(Host.screen(list).contains("Green Cab"));
    }
}

package org.ta.easy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.activity.Loader;

import dispatch.DispatchServer;

/**
 * The start (./start): the dispatch stand-in serves, Robolectric creates the application from the
 * manifest and launches its launcher activity, Loader, and the host runs each screen the app goes
 * on to, printing it, until no new screen comes for ten seconds. No clicks and no checks: not a
 * test, and the test run does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit status is 0 only when the run had no failure; the traces were printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        DispatchServer.start();
        Host.grantLocation();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is set to Loader so that the intent names a component, which Host.launch
        // needs.
        Activity screen = Host.launch(launcher.setClassName(RuntimeEnvironment.getApplication(), Loader.class.getName()));
        String shown = Host.screen(screen);
        System.out.println("screen: " + shown);
        long quiet = System.currentTimeMillis();
        // quiet restarts whenever the shown texts change. A new screen whose texts equal the last
        // one's does not restart it.
        while (System.currentTimeMillis() - quiet < 10000) {
            // Each round turns the looper half a second, so a change is seen within about that
            // time.
            Host.run(500);
            Activity started = Host.next();
            if (started != null)
                screen = started;
            String now = Host.screen(screen);
            if (!now.equals(shown)) {
                System.out.println("screen: " + now);
                shown = now;
                quiet = System.currentTimeMillis();
            }
        }
    }
}

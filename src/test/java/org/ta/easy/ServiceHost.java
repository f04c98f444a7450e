package org.ta.easy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.ta.easy.service.StatusObserver;

/**
 * The device's part for the app's order-status service, which Robolectric only records: a
 * started StatusObserver is created and given its start command, and later binds get its binder;
 * once it has stopped itself and a new start comes, it is destroyed and a fresh one is created,
 * as the system does. Screens are launched step by step, so that the start request of a screen's
 * onCreate is served before its onStart binds.
 */
public final class ServiceHost {
    private static ServiceController<StatusObserver> running;
    private static int startId;

    private ServiceHost() {
    }

    /** The running service, or null. */
    public static StatusObserver service() {
        // The static field outlives a test. A controller whose service belongs to an earlier
        // test's application counts as no service.
        return running == null || running.get().getApplication() != RuntimeEnvironment.getApplication()
                ? null : running.get();
    }

    /** Serves the start requests made since the last call. */
    public static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service that called stopSelf is torn down before the next start, so that start
            // goes to a fresh instance, as on a device.
            if (service() != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            if (service() == null) {
                running = Robolectric.buildService(StatusObserver.class, intent).create();
                // The binder is registered once per created service, and later binds get that same
                // binder.
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                        running.get().onBind(intent));
            }
            // startId only grows, across tests too, and the first start gets 1.
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Launches the activity that the intent names, serving the service it starts. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).create();
        // This is served between create and start. onCreate asks for the service and onStart
        // binds, and the bind needs the binder registered in serve().
        serve();
        screen.start().postCreate(null).resume().visible();
        // binds are recorded as starts too; they were answered with the binder above
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return screen.get();
    }

    /**
     * Turns the main looper, launching each activity the app starts, until one of the given
     * class comes (which is returned); fails after twenty seconds.
     */
    public static Activity await(Class<? extends Activity> type) throws Exception {
        // Two hundred rounds of 100 ms make the twenty seconds. Unlike Host.await, each screen
        // goes through launch here, so the service starts it makes are served.
        for (int i = 0; i < 200; i++) {
            Host.run(100);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity started = intent == null ? null : launch(intent);
            if (started != null && type.isInstance(started))
                return started;
        }
        throw new AssertionError("no " + type.getSimpleName() + " in time");
    }
}

package org.ta.easy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device's part under Robolectric: grants what an install grants, runs the screens that the
 * app starts (Robolectric only records a started activity), keeps the main looper turning, and
 * reads what a screen shows.
 */
public final class Host {

    private Host() {
    }

    /** Location is granted as on an install that grants the manifest's permissions. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // Only an explicit intent works here. getComponent() gives null for an intent that names
        // no class, and this line then throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible in that order, so the screen
        // is drawn before this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Turns the main looper for the given time, as a device does while requests come back: its
     * clock moves with the wall clock, so delayed tasks and timers run.
     */
    public static void run(long millis) throws InterruptedException {
        // The loop is bounded by the wall clock. For example, run(1000) makes about a hundred 10
        // ms steps, and each step moves the looper's clock 10 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The sleep gives network threads real time to answer and post back onto the main
            // looper before the next step.
            Thread.sleep(10);
        }
    }

    /** The next activity the app started since the last call, launched; null when none was. */
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /**
     * Turns the main looper, launching each activity the app starts, until one of the given
     * class comes (which is returned); fails after ten seconds.
     */
    public static Activity await(Class<? extends Activity> type) throws Exception {
        // A hundred rounds of 100 ms make the ten seconds. Screens of other classes are launched
        // on the way and dropped.
        for (int i = 0; i < 100; i++) {
            run(100);
            Activity started = next();
            if (started != null && type.isInstance(started))
                return started;
        }
        throw new AssertionError("no " + type.getSimpleName() + " in time");
    }

    /** Clicks the view whose text is the given one, as a rider taps it. */
    public static void click(Activity activity, String text) throws InterruptedException {
        // A panel may be hidden for a moment, e.g. while the map's camera moves.
        View view = find(activity.getWindow().getDecorView(), text);
        // Up to fifty more tries, 100 ms apart, which is about five seconds.
        for (int i = 0; i < 50 && view == null; i++) {
            run(100);
            view = find(activity.getWindow().getDecorView(), text);
        }
        if (view == null)
            throw new AssertionError("no \"" + text + "\" on " + screen(activity));
        // A text inside a row is often not clickable itself. The click goes to the nearest
        // clickable ancestor, or to the topmost view when there is none.
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so a text on a gone panel never matches. The first match in
        // depth-first child order wins.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares characters, so styled (Spanned) text matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The activity's name and the texts (and empty fields' hints) that it shows. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint counts only while the field is empty, as a rider sees it.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                texts.add(shown.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Clicks the view with the given text inside the given view (a list, a dialog), as a rider taps it. */
    public static void click(View within, String text) {
        View view = find(within, text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" in " + within);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    /** Clicks the view whose text is the given one in the dialog shown last, as a rider taps it. */
    public static void clickInDialog(String text) {
        // Needs a dialog to have been shown, because getLatestDialog() is null otherwise.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * The device's part for a service that the app binds: the service is created, and its binder
     * goes to whoever binds it (Robolectric binds to nothing by itself).
     */
    public static void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Each call creates a new service instance and registers that instance's binder for the
        // component.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), Robolectric.setupService(type).onBind(intent));
    }

    /** The texts (and empty fields' hints) that a window shows, such as a dialog's. */
    public static String texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts.toString();
    }
}

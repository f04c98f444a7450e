package org.ta.easy.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.bd.EventNotification;
import org.ta.easy.bd.Event_AlertDialog;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.Utility;
import org.ta.easy.utils.base.BaseHelper;

/**
 * Base of the app's screens. onCreate sets the subclass's layout before any subclass code runs
 * and installs @id/toolbar, when the layout has one, as the action bar whose home arrow goes
 * back. It also gives access to the shared "settingService" preferences, the current company's
 * settings and info, runtime permissions and the event-notice chain.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected static final String[] PERMISSION_PHONE_CALL = new String[]{
            Manifest.permission.CALL_PHONE
    };

    protected String TAG = getClass().getSimpleName();

    private Toolbar mToolbar;
    private PermissionApplication mPermission;

    /**
     * Called once from onCreate, before the subclass's own onCreate code.
     */
    public abstract int setResourceLayout();

    public abstract boolean setDisplayHomeAsUpEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives get_isNewOrderActivity its context so it can't spin; the newer order screen goes
        // with the company's new theme.
        TaxiService.getInstance().set_isNewOrderActivity(getApplicationContext(), TaxiService.getInstance().is_New_theme());
        setContentView(setResourceLayout());

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null)
            setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled());
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The home arrow goes back the same way as the back key, so a screen's own onBackPressed runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The preferences file shared by every screen and the presenters ("settingService"), not the
     * activity-private file of Activity.getPreferences(int).
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences("settingService", MODE_PRIVATE);
    }

    /**
     * The returned object asks for the permissions; the answer comes back through
     * onRequestPermissionsResult of this screen.
     */
    public PermissionApplication getQueryPermission(String[] permissions) {
        mPermission = new PermissionApplication(permissions);
        return mPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermission != null)
            mPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Gives the button a rounded background in the given colour, with a pressed, focused or
     * activated state. Adding 100 changes the packed ARGB int in its low blue byte, and a carry
     * spills into green, so it is only a rough shift of the colour.
     */
    protected void set_buttons(Button button, int color) {
        GradientDrawable sd = new GradientDrawable();

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{
                        color + 100,
                        color + 100,
                        color + 100,
                        color
                }
        );
        sd.setColor(colorStateList);
        sd.setCornerRadius(10);
        button.setBackground(sd);
    }

    public TaxiServiceSettings getCurrentSettings() {
        return TaxiService.getInstance().getSettings();
    }

    /**
     * The current company's info as the authorization stored it in the settings table; an info
     * with everything empty before any was stored.
     */
    public TaxiServiceInfo getCurrentInfo() {
        return new TaxiServiceInfo(new BaseHelper(getApplicationContext()).getSettings(TaxiServiceInfo.TYPE));
    }

    /**
     * The chosen company's id from the preferences, so it survives a process restart; 0 when none
     * was chosen.
     */
    public int getCurrentIdTaxi() {
        return getPreferences().getInt("id", 0);
    }

    /**
     * Shows the event notices one after another, starting at index. listAlert and events must be
     * index-aligned. Each confirm stores, in "PERSISTANT_STORAGE_NAME", whether the event is
     * reusable ("event_" plus its id) and its update time ("event_data" plus its id), which
     * TaxiService.getES reads to decide whether to show it again, then closes the dialog and opens
     * the next one. Nothing follows the last one.
     */
    public void CreateAlert1(final List<Event_AlertDialog> listAlert, final int index, final List<EventNotification> events) {
        listAlert.get(index).create();

        listAlert.get(index).getBut1().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventNotification event = events.get(index);
                SharedPreferences.Editor editor = getSharedPreferences("PERSISTANT_STORAGE_NAME", MODE_PRIVATE).edit();
                editor.putBoolean("event_" + event.getId(), event.getReusable());
                editor.putLong("event_data" + event.getId(), Utility.getDate(event.getUpdatedAt()));
                editor.apply();

                listAlert.get(index).close();

                if (index < listAlert.size() - 1)
                    CreateAlert1(listAlert, index + 1, events);
            }
        });
    }
}

package org.ta.easy;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a set of runtime permissions for one screen. When every permission is already held the
 * listener hears onPermissionGranted at once; otherwise the system asks the user, and the answer,
 * forwarded by BaseActivity.onRequestPermissionsResult, ends in onPermissionGranted (all
 * granted) or onPermissionDenied (with the ones refused).
 */
public class PermissionApplication {

    /**
     * Request code of the permission dialog; fits the 16 bits FragmentActivity allows.
     */
    public static final int REQUEST_CODE = 1401;

    private final String[] mPermissions;
    private OnPermissionListener mListener;

    public PermissionApplication(String... permissions) {
        mPermissions = permissions;
    }

    public void getCheckPermission(Activity activity, OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        mListener = listener;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Delivers the answer to the pending request once. An empty answer (the request was
     * interrupted) counts as every permission refused.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null)
            return;
        OnPermissionListener listener = mListener;
        mListener = null;

        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        if (permissions.length > 0 && denied.isEmpty())
            listener.onPermissionGranted();
        else
            listener.onPermissionDenied(denied.isEmpty() ? mPermissions : denied.toArray(new String[0]));
    }

    public interface OnPermissionListener {
        void onPermissionGranted();
        void onPermissionDenied(String[] permissions);
    }
}

package org.ta.easy.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds one service with one context and remembers whether it is bound, so bindToService and
 * unbindFromService can each be called again without harm. Subclasses take the binder in
 * onServiceConnected.
 */
public abstract class ServiceConnectionManager implements ServiceConnection {

    private final Context mContext;
    private final Class<? extends Service> mService;
    /**
     * Records only whether bindService succeeded, not whether onServiceConnected has run yet.
     */
    private boolean mBound = false;

    public ServiceConnectionManager(Context context, Class<? extends Service> service) {
        mContext = context;
        mService = service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    /**
     * The binding itself stays in place; the system reconnects when the service comes back.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public boolean bindToService() {
        if (!mBound)
            mBound = mContext.bindService(new Intent(mContext, mService), this, Context.BIND_AUTO_CREATE);
        return mBound;
    }

    public void unbindFromService() {
        if (mBound) {
            // Cleared before unbinding, so a second call does nothing even if unbindService
            // throws.
            mBound = false;
            mContext.unbindService(this);
        }
    }
}

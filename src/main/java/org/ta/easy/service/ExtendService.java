package org.ta.easy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the app's services: a bound client gets the binder from getBindClass, and
 * loadService starts a service so that it keeps running after its clients unbind.
 */
public abstract class ExtendService extends Service {

    public abstract Binder getBindClass();

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the subclass's binder, whatever the binding intent holds.
        return getBindClass();
    }

    public static void loadService(Context context, Class<? extends Service> serviceClass) {
        // A started service runs until it is stopped; unbinding alone does not end it.
        context.startService(new Intent(context, serviceClass));
    }
}

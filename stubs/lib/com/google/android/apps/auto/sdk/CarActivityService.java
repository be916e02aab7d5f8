// Stand-in for the car-projection app's SDK CarActivityService (aauto-sdk): the service the car
// host binds to, naming the CarActivity it hosts.
package com.google.android.apps.auto.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class CarActivityService extends Service {
    private final IBinder binder = new Binder();

    /** The CarActivity the car host starts for this service. */
    public abstract Class<? extends CarActivity> getCarActivity();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

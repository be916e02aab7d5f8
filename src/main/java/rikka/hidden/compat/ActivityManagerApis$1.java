/*
 * Adapts a binder intent-receiver callback to a plain BroadcastReceiver, handing each delivered
 * intent to the receiver field, which must be set before delivery.
 */
package rikka.hidden.compat;

import android.content.BroadcastReceiver;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.os.Bundle;

class ActivityManagerApis$1 extends IIntentReceiver.Stub {
    public BroadcastReceiver receiver;

    ActivityManagerApis$1() {
    }

    @Override
    public void performReceive(Intent intent, int resultCode, String data,
                               Bundle extras, boolean ordered, boolean sticky,
                               int sendingUser) {
        // The Context passed is null, and the result code, data, extras and flags are dropped.
        receiver.onReceive(null, intent);
    }
}

// Stand-in for the car-projection app's SDK CarActivity (aauto-sdk): a FragmentActivity with the
// members KmDisplayActivity calls, so the car screen runs under Robolectric.
package com.google.android.apps.auto.sdk;

import android.view.Window;

import androidx.fragment.app.FragmentActivity;

public class CarActivity extends FragmentActivity {
    /** The car host's window (obfuscated name in the SDK). */
    public Window c() {
        return super.getWindow();
    }

    /**
     * Config changes (a bit mask) the car host should not restart the activity for; the host here
     * never restarts it.
     */
    public void setIgnoreConfigChanges(int configChanges) {
    }

    /** Window focus as the car host reports it: with the host's touch mode. */
    public void onWindowFocusChanged(boolean hasFocus, boolean inTouchMode) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Window window = super.getWindow();
        onWindowFocusChanged(hasFocus, window != null && window.getDecorView().isInTouchMode());
    }
}

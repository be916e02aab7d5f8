package com.pelrotia.ui.aa;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.apps.auto.sdk.CarActivity;
import com.pelrotia.R;
import com.pelrotia.coreapi.KmLog;
import com.pelrotia.databinding.ActivityKmDisplayBinding;
import com.pelrotia.ui.aa.focus.ProjectionFocusRelay;
import com.pelrotia.ui.aa.focus.ProjectionFocusSessionBridge;

import java.util.HashSet;
import java.util.Set;

/**
 * KM's projection Activity, hosted by Android Auto as a {@code com.google.android.apps.auto.sdk.CarActivity}.
 */
public class KmDisplayActivity extends CarActivity {

    /**
     * Set in onCreate; the runnable posted there reads it again once the root is laid out.
     */
    private ActivityKmDisplayBinding mBinding;

    /**
     * Decides per projected-display key whether it is dispatched, using key code, event time,
     * device id and current uptime.
     */
    private final BackDuplicateGuard backDuplicateGuard = new BackDuplicateGuard();

    /**
     * Entries are never removed, so each keycode gets at most one info-level log per activity
     * instance.
     */
    private final Set<Integer> loggedUnadaptedKeys = new HashSet<>();

    // Created in onCreate, closed in onDestroy.
    private ProjectionFocusRelay projectionFocusRelay;

    /** Delay (ms) between redraws of the heartbeat view. */
    private static final long HEARTBEAT_INTERVAL_MS = 500L;

    /**
     * Adds a full-size, transparent view whose generic motion events go to handleRotaryMotion. It
     * is not focusable, clickable or important for accessibility, so it does not compete for
     * focus.
     */
    private void addGenericView(ViewGroup vg) {
        View genericView = new View(this) {
            @Override
            public boolean onGenericMotionEvent(@NonNull MotionEvent ev) {
                return KmDisplayActivity.dispatchGenericMotion(KmDisplayActivity.this, ev);
            }
        };
        genericView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        genericView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        genericView.setFocusable(false);
        genericView.setClickable(false);
        genericView.setAlpha(0.0f);
        // Index 0 puts it behind the inflated children. addHeartbeatView later also inserts at 0,
        // which pushes this view to index 1.
        vg.addView(genericView, 0);
    }

    /**
     * Adds a 1x1 view that re-posts an invalidate every {@link #HEARTBEAT_INTERVAL_MS}
     * in `onDraw`, alternating the drawn pixel's alpha between 0 and 1 so each frame
     * actually changes while staying imperceptible.
     */
    private void addHeartbeatView(ViewGroup vg) {
        final Paint paint = new Paint();
        View heartbeatView = new View(this) {
            // Only the low bit is used, so wrap-around at Integer.MAX_VALUE still alternates (odd
            // to even).
            private int frame = 0;

            @Override
            public void onDraw(@NonNull Canvas canvas) {
                // Alpha alternates between 0 and 1 on black each frame.
                int alpha = (frame++ & 1);
                // Alpha 0 or 1 out of 255 on black, for example argb(1, 0, 0, 0), so the pixel
                // stays invisible.
                paint.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawPoint(0, 0, paint);
                // Re-arm ourselves for the next interval.
                postInvalidateDelayed(HEARTBEAT_INTERVAL_MS);
            }
        };
        // onDraw is what re-posts the invalidate, so the view must draw or the heartbeat stops
        // after the first frame.
        heartbeatView.setWillNotDraw(false);
        heartbeatView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        vg.addView(heartbeatView, 0);
    }

    /**
     * Static entry point used by the anonymous view from addGenericView.
     */
    public static boolean dispatchGenericMotion(KmDisplayActivity activity, MotionEvent ev) {
        return activity.handleRotaryMotion(ev);
    }

    /**
     * Maps a head-unit rotary/scroll MotionEvent to a D-pad key and fires focus navigation
     * via pressKey. Returns true if handled (event consumed). Pure mapping lives in RotaryNavigation.
     */
    private boolean handleRotaryMotion(@NonNull MotionEvent ev) {
        // Non-scroll generic motion is left unconsumed so it reaches other handlers.
        if (ev.getAction() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        // Read VSCROLL, then HSCROLL, then SCROLL until one is non-zero.
        float scroll = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Example: VSCROLL 0 and HSCROLL -1 give scroll = -1; AXIS_SCROLL is read only if both are
        // 0.
        if (scroll == 0f) scroll = ev.getAxisValue(MotionEvent.AXIS_HSCROLL);
        if (scroll == 0f) scroll = ev.getAxisValue(MotionEvent.AXIS_SCROLL);
        RotaryNavigation.Command cmd = RotaryNavigation.commandFor(scroll);
        if (cmd == null) {
            return false; // no command for this scroll value — not ours to handle
        }
        KmLog.d(
                "KM_Rotary",
                "scroll=" + scroll + " source=0x"
                        + Integer.toHexString(ev.getSource()) + " -> key=" + cmd.getKeyCode()
                        + " repeat=" + cmd.getRepeatCount()
        );
        // A repeat count of 0 presses nothing, yet the event is still reported as consumed.
        for (int i = 0; i < cmd.getRepeatCount(); i++) {
            KmDisplayActivityKt.INSTANCE.pressKey(cmd.getKeyCode());
        }
        return true;
    }

    /**
     * Logs a head-unit key that KM has no adaptation for and that is passed on to Android Auto.
     * The first occurrence of each keycode is logged at info level, later ones at debug level.
     */
    private void logUnadaptedKey(int keyCode) {
        // Set.add returns true only for a keycode not seen before.
        if (loggedUnadaptedKeys.add(Integer.valueOf(keyCode))) {
            KmLog.i(
                    "KM_Rotary",
                    "head-unit key " + keyCode + " not adapted \u2014 passed to Android Auto (further occurrences at debug level)"
            );
        } else {
            KmLog.d("KM_Rotary", "head-unit key " + keyCode + " not adapted \u2014 passed to Android Auto");
        }
    }

    /**
     * Makes the root focusable and switches the root, plus every {@code ViewGroup} ancestor whose
     * descendant focusability is {@code FOCUS_BLOCK_DESCENDANTS}, to {@code FOCUS_AFTER_DESCENDANTS}
     * so focus can move onto the projection window.
     */
    private void makeReachableByFocus() {
        // Throwable is caught so a failure only logs, and the posted runnable still attaches the
        // focus relay afterwards.
        try {
            ConstraintLayout v = mBinding.getRoot();
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setDefaultFocusHighlightEnabled(false);
            v.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            int changed = 0;
            // The walk starts at the root, which was already switched above, so only blocking
            // ancestors add to the count.
            View cur = v;
            while (cur != null) {
                if (cur instanceof ViewGroup
                        && ((ViewGroup) cur).getDescendantFocusability() == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                    ((ViewGroup) cur).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    changed++;
                }
                // Stops once the parent is not a View, which ends the walk at the top of the
                // hierarchy.
                cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
            }
            KmLog.i(
                    "KM_Rotary",
                    "projection window made reachable by focus (unblocked " + changed
                            + " ancestor container(s) that Android Auto had set to block focus)"
            );
        } catch (Throwable t) {
            KmLog.w("KM_Rotary", "could not make the projection window reachable by focus \u2014 the highlight will not move onto the projection on its own", t);
        }
    }

    public Window getWindow() {
        return this.c();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setIgnoreConfigChanges(65535);

        setTheme(R.style.Theme_KmDisplay);
        this.mBinding = ActivityKmDisplayBinding.inflate(getLayoutInflater());

        // Begin a projection-focus session; closed in onDestroy.
        projectionFocusRelay = new ProjectionFocusRelay(getApplicationContext());
        // Paired with endSession in onDestroy, which runs before the relay is closed.
        ProjectionFocusSessionBridge.beginSession(projectionFocusRelay);

        // Invisible views are added before the content view goes in.
        addGenericView(mBinding.getRoot());
        addHeartbeatView(mBinding.getRoot());
        setContentView(mBinding.getRoot());
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );
        KmDisplayActivityKt.INSTANCE.showMain(getSupportFragmentManager(), getApplicationContext());
        // Once the root is laid out, open it up for focus and attach the focus relay to it.
        KmDisplayActivity self = this;
        // Posted so it runs after the root is attached. Ancestors are unblocked before the relay
        // attaches.
        mBinding.getRoot().post(() -> {
            self.makeReachableByFocus();
            self.projectionFocusRelay.attach(self.mBinding.getRoot());
        });
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy arriving without a relay having been created in onCreate.
        if (projectionFocusRelay != null) {
            ProjectionFocusSessionBridge.endSession(projectionFocusRelay);
            projectionFocusRelay.close();
        }
        super.onDestroy();
    }

    /**
     * Routes a key by {@code RotaryNavigationKt.projectionKeyRoute}: projected-display keys are pressed
     * on the projection (minus synthetic BACK duplicates), all others go to Android Auto, and
     * unhandled keys are logged first.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        switch (RotaryNavigationKt.projectionKeyRoute(keyCode)) {
            case PROJECTED_DISPLAY:
                // A false result consumes the key: it is neither pressed on the projection nor
                // passed to Android Auto.
                if (!backDuplicateGuard.shouldDispatch(keyCode, event.getEventTime(),
                        event.getDeviceId(), SystemClock.uptimeMillis())) {
                    KmLog.d("KM_Rotary", "consumed AA synthetic BACK duplicate");
                    return true;
                }
                KmDisplayActivityKt.INSTANCE.pressKey(keyCode);
                return true;
            case ANDROID_AUTO:
                return super.onKeyDown(keyCode, event);
            case UNHANDLED:
                // No KM adaptation for this key — we do NOT consume it, so it falls through to Android Auto.
                logUnadaptedKey(keyCode);
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Key-ups reported as consumed here never reach Android Auto.
        if (RotaryNavigationKt.projectionConsumesKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (projectionFocusRelay != null) {
            projectionFocusRelay.onHostForeground();
        }
    }

    @Override
    public void onPause() {
        // Both onPause and onStop notify, so the relay can receive this twice in a row.
        if (projectionFocusRelay != null) {
            projectionFocusRelay.onHostNotForeground();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (projectionFocusRelay != null) {
            projectionFocusRelay.onHostNotForeground();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus, boolean isCustomFocus) {
        super.onWindowFocusChanged(hasFocus, isCustomFocus);
        if (projectionFocusRelay != null) {
            projectionFocusRelay.onContentWindowFocusChanged(hasFocus, isCustomFocus);
        }
    }
}

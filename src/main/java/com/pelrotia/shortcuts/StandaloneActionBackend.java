package com.pelrotia.shortcuts;

/**
 * The projection actions that run on their own, without a key press: driving-state rules use it
 * directly, key shortcuts through {@link KeyShortcutActionBackend}. Each call answers whether the
 * action was started.
 */
public interface StandaloneActionBackend {
    boolean openApp(String packageName, int userId);

    boolean bringAppToFront(String packageName, int userId);

    boolean openHome();

    boolean openRecents();

    boolean projectionBack();

    /** Whether an attached projection is ready to take actions. */
    boolean getProjectionReady();
}

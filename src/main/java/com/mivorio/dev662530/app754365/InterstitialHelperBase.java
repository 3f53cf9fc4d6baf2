/*
 * Holds the base logic for showing an interstitial ad around a caller's action, and a shared
 * receiver that caches playback state changes. showInterstitial stores the action, then runs it
 * before display, after display, or on failure depending on getDisplayState. Otherwise the
 * subclass runs it through onAdClosed or onAdFinished. Clearing the action after it runs means it
 * runs at most once per showInterstitial call. The static receiver fields are shared across all
 * instances and are registered and unregistered through the two static methods.
 */
package com.mivorio.dev662530.app754365;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    // cache received broadcasts until used
    static AudioItem currentItem = null;
    /**
     * When set, the next Paused broadcast stores its item in currentItem and clears this flag.
     */
    static boolean awaitingItem = false;
    static Context appContext = null;

    boolean enabled = true;

    private static AudioServiceReceiver stateReceiver = null;

    static void registerStateReceiver(Context context) {
        // The null check keeps registration to one receiver no matter how many times this is
        // called.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try { context.unregisterReceiver(stateReceiver); }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Reset even when unregistering threw, so a later registerStateReceiver registers
            // again.
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev662530.app754365.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app754365.extra.STATE");
                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev662530.app754365.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;

                    default:
                        // do nothing
                        break;
                }
            }
        }
    }

    static boolean audioPaused = false;
    private Runnable pendingAction = null;

    private void runPendingAction() {
        if (pendingAction != null)
        {
            // Cleared after running, so later callbacks for the same ad do nothing.
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getDisplayState();
    protected abstract boolean canDisplay(Activity activity);
    public final boolean showInterstitial(Activity activity, Runnable action) {
        boolean displayed = false;

        pendingAction = action;

        if (getDisplayState() == InterstitialState.RUN_BEFORE_DISPLAY)
        {
            runPendingAction();

            AdManager.onInterstitialFinished();
        }

        displayed = tryDisplay(activity);

        // A failed display runs the action immediately, whatever the display state, so the
        // caller's action is not lost.
        if (! displayed || getDisplayState() == InterstitialState.RUN_AFTER_DISPLAY)
        {
            runPendingAction();

            AdManager.onInterstitialFinished();
        }

        return displayed;
    }
    protected abstract boolean isReady();
    protected abstract boolean tryDisplay(Activity activity);
    protected abstract void requestAd();
    protected void onHidden() {}

    protected final void onAdClosed() {
        // Closing runs the action for both on-close states, while onAdFinished runs it only for
        // RUN_ON_CLOSE_OR_FINISH; both always notify AdManager.
        if (getDisplayState() == InterstitialState.RUN_ON_CLOSE || getDisplayState() == InterstitialState.RUN_ON_CLOSE_OR_FINISH)
        {
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }

    protected final void onAdFinished() {
        if (getDisplayState() == InterstitialState.RUN_ON_CLOSE_OR_FINISH)
        {
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }
}

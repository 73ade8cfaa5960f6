/*
 * Gives haptic and sound feedback for an incoming message once the page confirms it; only the
 * JavaScript result "true" triggers anything. The device vibrates, and for the "chat" type a
 * notification sound also plays unless quiet hours are on. Failures in either step are swallowed.
 */
package app.web;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;
import android.webkit.ValueCallback;

import ir.valrodex.app.MainActivity;

import effects.ChannelFactory;

import kotlin.jvm.internal.Intrinsics;

public final class VibrateOnMessage implements ValueCallback {
    public final MainActivity activity;
    /**
     * Must be non-null, since onReceiveValue calls equals on it.
     */
    public final String type;

    public VibrateOnMessage(MainActivity activity, String type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        MainActivity activity = this.activity;
        String type = this.type;
        if (Intrinsics.areEqual(obj, "true")) {
            Context context = activity;
            // Any error from the vibrator service is ignored, so the sound step still runs.
            try {
                Vibrator vibrator = context.getSystemService(Vibrator.class);
                // API 26 and up use the pattern from ChannelFactory.defaultVibration; older
                // devices get a fixed 40 ms pulse.
                if (Build.VERSION.SDK_INT >= 26) {
                    if (vibrator != null) {
                        vibrator.vibrate(
                                ChannelFactory.defaultVibration());
                    }
                } else if (vibrator != null) {
                    vibrator.vibrate(40);
                }
            } catch (Throwable unused) {
            }
            if (type.equals("chat")) {
                if (!AppPrefs.isQuietHours(context)) {
                    try {
                        // The default notification sound.
                        Ringtone ringtone =
                                RingtoneManager.getRingtone(
                                        context,
                                        RingtoneManager.getDefaultUri(
                                                RingtoneManager.TYPE_NOTIFICATION));
                        if (ringtone != null) {
                            ringtone.play();
                        }
                    } catch (Throwable unused2) {
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the vibration helper VibrateOnMessage calls under this name: the app's default
 * short double pulse.
 */
package effects;

import android.os.VibrationEffect;

public final class ChannelFactory {
    /** Off and on times in milliseconds: wait 0, buzz 40, pause 60, buzz 40. */
    public static final long[] PATTERN = {0, 40, 60, 40};

    public static VibrationEffect defaultVibration() {
        return VibrationEffect.createWaveform(PATTERN, -1);
    }
}

/*
 * Runs one step on the main thread, the action code picking the branch. Code 7 hands a response to
 * its callback. Code 8 hides the page view when its fade ends, and code 9 takes the faded overlay
 * out of the root. Code 10 answers the site's request for the microphone: granted for the own site
 * when RECORD_AUDIO is held, otherwise parked in mediaRequest while request code 13 asks for it;
 * any other request is refused.
 */
package tasks;

import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.PermissionRequest;

import java.util.Arrays;

import ir.valrodex.app.MainActivity;

import kotlin.jvm.functions.Function1;

public final class HideViewAction implements Runnable {
    public final int action;
    public final Object target;
    public final Object argument;

    public HideViewAction(Object target, Object argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 7:
                ((Function1<Object, Object>) target).invoke(argument);
                return;
            case 8:
                ((View) argument).setVisibility(View.GONE);
                return;
            case 9:
                ((MainActivity) target).root.removeView((View) argument);
                return;
            default: {
                MainActivity activity = (MainActivity) target;
                PermissionRequest request = (PermissionRequest) argument;
                String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
                if (!Arrays.asList(request.getResources()).contains(audio)
                        || !MainActivity.isOwnHost(request.getOrigin().getHost())) {
                    request.deny();
                } else if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{audio});
                } else {
                    activity.mediaRequest = request;
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 13);
                }
                return;
            }
        }
    }
}

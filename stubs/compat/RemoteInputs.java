/*
 * Stand-in for AndroidX RemoteInput.getResultsFromIntent (AndroidX is not served): hands on to the
 * platform's RemoteInput.
 */
package compat;

import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

public final class RemoteInputs {
    public static Bundle getResults(Intent intent) {
        return RemoteInput.getResultsFromIntent(intent);
    }
}

/*
 * Hands a server response to LocalBridge; action 6 is the answer to the settings page's test
 * notification.
 */
package callbacks;

import app.web.ApiResponse;
import ir.valrodex.app.LocalBridge;

import kotlin.jvm.functions.Function1;

public final class CallbackHandler implements Function1<Object, Object> {
    public final int action;
    public final LocalBridge bridge;

    public CallbackHandler(int action, LocalBridge bridge) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public Object invoke(Object obj) {
        return LocalBridge.runTest(bridge, (ApiResponse) obj);
    }
}

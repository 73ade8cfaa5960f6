/*
 * Turns a numeric action code into a call to one of LocalBridge's static run methods on the given
 * bridge, so each bridge action can be queued as a plain Runnable.
 */
package app.web;

import ir.valrodex.app.LocalBridge;

public final class BridgeTask implements Runnable {
    public final int action;
    public final LocalBridge bridge;

    public BridgeTask(LocalBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                LocalBridge.runEnable(bridge);
                return;
            case 1:
                LocalBridge.runBattery(bridge);
                return;
            case 2:
                LocalBridge.runRetry(bridge);
                return;
            case 3:
                LocalBridge.runClose(bridge);
                return;
            case 4:
                LocalBridge.runLater(bridge);
                return;
            case 5:
                LocalBridge.runAppSettings(bridge);
                return;
            // Any code outside 0 to 5, negatives included, runs the autostart action.
            default:
                LocalBridge.runAutostart(bridge);
                return;
        }
    }
}

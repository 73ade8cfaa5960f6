/*
 * Uses the same dispatch as BridgeTask, but each action also gets a string argument that is passed
 * through unchanged to LocalBridge.
 */
package app.web;

import ir.valrodex.app.LocalBridge;

public final class BridgeStringTask implements Runnable {
    public final int action;
    public final LocalBridge bridge;
    public final String argument;

    public BridgeStringTask(LocalBridge bridge, String argument, int action) {
        this.action = action;
        this.bridge = bridge;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                LocalBridge.runUpdate(bridge, argument);
                return;
            case 1:
                LocalBridge.runGo(bridge, argument);
                return;
            // Every code other than 0 and 1 hands the argument to runOpen.
            default:
                LocalBridge.runOpen(bridge, argument);
                return;
        }
    }
}

/*
 * A Runnable whose run method is native, so whatever thread runs it enters native code.
 */
package io.avm.bridge;

public final class BackgroundTask implements Runnable {
    static { np.dcc.protect.EntryPoint.stub(6); }

    @Override
    public final native void run();
}

/*
 * Runs submitted Runnables one at a time, in the order they were submitted, on a dedicated thread
 * with its own Looper. requestStart starts the thread and blocks until its Handler exists. execute
 * posts tasks to that Handler while the executor is running, and requestStop queues a quit behind
 * the tasks already posted. The running flag is guarded by the object's monitor, and the latch
 * makes the handler set in run() visible to callers.
 */
package org.bradarex.apprtc.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * An Executor that runs tasks in order on its own Looper thread, between requestStart() and
 * requestStop().
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";

    private final CountDownLatch ready = new CountDownLatch(1);
    private Handler handler;
    private boolean running;

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        // Counted down only after the Handler exists, so requestStart cannot return while handler
        // is still null.
        ready.countDown();
        Looper.loop();
    }

    public synchronized void requestStart() {
        if (running) {
            return;
        }
        running = true;
        start();
        try {
            ready.await();
        } catch (InterruptedException e) {
            // Restores the interrupt status so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Tasks already queued still run; later ones are dropped. */
    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs after every task posted before the stop, because the Handler runs messages
                // in order. Later tasks never reach the queue, since execute sees running as
                // false.
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public synchronized void execute(Runnable command) {
        if (!running) {
            Log.w(TAG, "Executor not running, task dropped");
            return;
        }
        handler.post(command);
    }
}

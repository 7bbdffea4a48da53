package com.alvobex.base;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A screen drawn as a View. While the loop runs and the app is not suspended, its thread calls
 * OnTimer() and redraws the view every frame.
 */
public abstract class BaseLayer extends View implements Runnable {
    private static final long FRAME_MS = 100;

    private volatile boolean running = false;
    private Thread loopThread = null;

    public BaseLayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public abstract void OnTimer();

    public abstract void Paint(Canvas canvas);

    public abstract boolean isAppSuspend();

    public void startloop() {
        running = true;
        loopThread = new Thread(this);
        loopThread.start();
    }

    public void stoploop() {
        stoploop(true);
    }

    /**
     * Ends the loop; with wait, also waits for its thread unless called from that thread.
     */
    public void stoploop(boolean wait) {
        running = false;
        Thread thread = loopThread;
        if (wait && thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRuning() {
        return running;
    }

    public void Release() {
        stoploop();
    }

    @Override
    public void run() {
        while (running) {
            if (!isAppSuspend()) {
                OnTimer();
                postInvalidate();
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint(canvas);
    }
}

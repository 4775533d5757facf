package com.selrora.minis.utilities;

/**
 * Counts tick calls and, once a second, publishes that count as the fps.
 */
public class FpsCounter {
    public interface FpsListener {
        void onFpsUpdated(int fps);
    }

    private int frameCount = 0;
    private volatile int fps = 0;
    private FpsListener listener;
    private long lastTimeMillis = System.currentTimeMillis();
    private final Thread thread;

    public FpsCounter(FpsListener listener) {
        this.listener = listener;

        final FpsCounter counter = this;

        // The listener is called on this background thread while it holds the counter's lock, not
        // on the caller's thread. It runs until stop.
        thread = new Thread("FpsCounter") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                        // Shares the lock with tick, so no frame is lost between reading the count
                        // and clearing it.
                        synchronized (counter) {
                            lastTimeMillis = System.currentTimeMillis();
                            fps = frameCount;
                            frameCount = 0;
                            listener.onFpsUpdated(fps);
                        }
                    } catch (InterruptedException ex) {
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /** Ends the background thread, so the counter and its listener can be let go. */
    public void stop() {
        thread.interrupt();
    }

    public FpsCounter tick() {
        synchronized (this) {
            ++frameCount;
        }

        return this;
    }

    public int getFps() {
        return fps;
    }
}

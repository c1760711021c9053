package com.pelmevex.android.tracking;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class WorkerLooper
{
    /**
     * Each call to start() on an unstarted instance creates one background thread; its handler is
     * assigned on that thread once the looper is prepared, and start() returns only after that.
     */
    private Thread worker;
    private volatile Handler handler;
    private final CountDownLatch ready = new CountDownLatch(1);

    public void post(Runnable runnable)
    {
        // Throws NullPointerException if called before start().
        handler.post(runnable);
    }

    public synchronized void start()
    {
        if (worker == null)
        {
            worker = new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    Looper.prepare();
                    handler = new Handler();
                    ready.countDown();
                    Looper.loop();
                }

            });
            // Daemon, minimum-priority thread so tracking work never keeps the process alive or
            // competes with the app.
            worker.setDaemon(true);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
            try
            {
                ready.await();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public boolean isStarted()
    {
        return worker != null;
    }
    
}

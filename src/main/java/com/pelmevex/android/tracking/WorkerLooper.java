package com.pelmevex.android.tracking;

import android.os.Handler;
import android.os.Looper;

public class WorkerLooper
{
    /**
     * Each call to start() on an unstarted instance creates one background thread; its handler is
     * assigned on that thread once the looper is prepared.
     */
    private Thread worker;
    private Handler handler;

    public void post(Runnable runnable)
    {
        // Throws NullPointerException if called before start() or before the worker thread has
        // created its handler.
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
                    Looper.loop();
                }

            });
            // Daemon, minimum-priority thread so tracking work never keeps the process alive or
            // competes with the app.
            worker.setDaemon(true);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
    }
    
    public boolean isStarted()
    {
        return worker != null;
    }
    
}

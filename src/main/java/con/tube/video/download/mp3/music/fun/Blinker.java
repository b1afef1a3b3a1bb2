/*
 * Runs a task over and over on a Handler, 500 ms apart, until stop removes the pending tick that
 * reposts itself; the running flag keeps start from posting a second chain.
 */
package con.tube.video.download.mp3.music.fun;

import android.os.Handler;

public final class Blinker {
    int interval = 500;
    Runnable task;
    private boolean running;
    Runnable tickRunnable;
    Handler handler;

    public Blinker(Runnable task) {
        this.task = task;
        this.tickRunnable = new Runnable() {
            // After each run the tick posts itself again. With an interval of 500, the task runs
            // about 500, 1000 and 1500 ms after start. A null task ends the chain.
            public final void run() {
                if(Blinker.this.task != null) {
                    Blinker.this.task.run();
                    Blinker.this.handler.postDelayed(Blinker.this.tickRunnable, (long)Blinker.this.interval);
                }

            }
        };
        this.handler = new Handler();
    }

    public final void start() {
        if(!this.running) {
            this.handler.postDelayed(this.tickRunnable, (long)this.interval);
            this.running = true;
        }

    }

    public final void stop() {
        this.handler.removeCallbacks(this.tickRunnable);
        this.running = false;
    }
}

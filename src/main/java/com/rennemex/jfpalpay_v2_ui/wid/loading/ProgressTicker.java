package com.rennemex.jfpalpay_v2_ui.wid.loading;

/**
 * ProgressTicker is runnable threading, its job is to animate the progress bar by
 * incrementing to decrementing arc sweep and start angle of ProgressView
 * Handler: the handler inside ProgressView is used to post invalidate UI message on view,
 * invalidate message will redraw ProgressView to reflect UI changes
 *
 */
class ProgressTicker implements Runnable{
    final ProgressView progress;

    ProgressTicker(ProgressView progress) {
        this.progress = progress;
    }

    public void run() {
        while(!progress.stopped) {
            progress.running = true;
            try {
                // Matches frameDelay in ProgressView; the constants there are not read, so
                // changing them has no effect here.
                Thread.sleep(30L); // delay between two animation frames
                // Wraps before adding, so startAngle ranges 10..360 rather than 0..350.
                if(progress.startAngle >= 360) {
                    progress.startAngle = 0;
                    // restart start angle after full circle of angle is completed
                }
                progress.startAngle += 10;
                // increase start angle by step on each frame, this will cause spinning affect

                // check for sweep angle, change grow in case increase or decrease is required
                if(progress.sweepAngle <= 90)  progress.growing = true;
                else if(progress.sweepAngle >= progress.maxSweep) {
                    progress.growing = false;
                    progress.sweepAngle = progress.maxSweep;
                }

                // grow or shrink sweep angle by given step value
                if(!progress.growing && progress.sweepAngle > 90 && progress.sweepAngle <= progress.maxSweep) {
                    progress.sweepAngle -= 5;
                }
                else if(progress.growing && progress.sweepAngle <= progress.maxSweep) {
                    progress.sweepAngle += 5;
                }
                // send message handler to call update UI task on main thread
                progress.handler.sendEmptyMessage(-1);
            }
            catch(Exception ex) {
                // do nothing here, do not show any error
            }
        }
        // Set only after the loop exits, so running stays true until the last frame finishes.
        progress.running = false;
    }
}

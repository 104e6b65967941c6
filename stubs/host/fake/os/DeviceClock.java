// Stand-in for the phone's clock as its worker threads see it. Robolectric's SystemClock.sleep
// moves the one fake clock forward at once on any thread, so a worker that polls with it (a
// reader SDK waiting for a reply or a link) spins and runs the clock ahead for every other thread
// and test. As a Robolectric shadow of SystemClock (named in robolectric.properties) this one
// keeps that on the main thread, and on any other thread waits in real time, as a phone does.
package fake.os;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // as on a phone, an interrupt doesn't cut the wait short; it is kept for the thread
        long end = System.currentTimeMillis() + millis;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}

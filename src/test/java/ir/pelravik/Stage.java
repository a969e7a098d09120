package ir.pelravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import stub.AdServer;

/** The game's side for the tests: the stand-in server, a plain activity, and waiting for a result. */
final class Stage {
    private Stage() {
    }

    /** Starts the stand-in server, forgets what it received and the SDK's shared state, and opens an activity. */
    static Activity open() throws Exception {
        AdServer.start();
        AdServer.received.clear();
        Config.popupActive = false;
        Config.receiverRegistered = false;
        Config.playing = false;
        AdView.listener = null;
        AdPopupManager.globalListener = null;
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds or 15 s of real time pass. */
    static boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

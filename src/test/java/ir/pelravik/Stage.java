package ir.pelravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.AdServer;

/** The game's side for the tests: the stand-in server, a plain activity, the SDK's events, waiting. */
public final class Stage {
    /** The banner's and the popups' listener events, in order. */
    static final List<String> events = new CopyOnWriteArrayList<>();

    private Stage() {
    }

    /** Starts the stand-in server, forgets what it received and the SDK's shared state, and opens an activity. */
    static Activity open() throws Exception {
        AdServer.start();
        AdServer.received.clear();
        events.clear();
        Config.token = null;
        Config.popupActive = false;
        Config.receiverRegistered = false;
        Config.playing = false;
        Config.quizRunning = false;
        Dgad.videoLoader = null;
        Dgad.audioAdManager = null;
        // Robolectric's MediaPlayer plays any media file for 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        PopupListener recorder = new PopupListener() {
            public void AdShow() { record("AdShow"); }
            public void AdReq() { record("AdReq"); }
            public void AdFailed() { record("AdFailed"); }
            public void AdClick() { record("AdClick"); }
            public void AdCancel() { record("AdCancel"); }
        };
        AdView.listener = recorder;
        AdPopupManager.globalListener = recorder;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device's music volume is up
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return activity;
    }

    /** An event that reaches the game off the main thread is recorded as such, and so never matches. */
    private static void record(String event) {
        events.add(Looper.getMainLooper().isCurrentThread() ? event : event + " off the main thread");
    }

    /** The banner the plugin added last to the activity's screen, if any. */
    static AdView banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        return overlay instanceof FrameLayout ? (AdView) ((FrameLayout) overlay).getChildAt(0) : null;
    }

    static void install(Activity activity, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds or 15 s of real time pass. */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper for the given time of its clock, half a second at a time, letting the background work in between. */
    static void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }
}

package ir.pelravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalia.dgadUnity.DgadUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.AdServer;

/**
 * The example: the game's part, against the stand-in server. Not run by `mvn -B test`; run it with
 * `mvn -B test -Dtest=GameExample`. It prints what each job did.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private Activity activity;

    @Test
    public void play() throws Exception {
        activity = Stage.open();
        // the device has an app installed that the server asks about
        Stage.install(activity, "com.example.oldgame", 1);

        DgadUnityPlugin.androidLog("the game starts");
        report("androidLog", "logged " + ShadowLog.getLogsForTag("dgad").get(0).msg);
        DgadUnityPlugin.createBannerAds(activity, 0);
        Stage.until(() -> banner() != null && banner().getVisibility() == View.VISIBLE
                && banner().controller.imageView.getDrawable() != null);
        AdItem ad = banner().controller.usableAd;
        report("Banner", "ad " + ad.id + " shown as " + (ad.type == 1 || ad.type == 3 ? "an image ad" : "a text ad: " + ad.title));

        banner().performClick();
        Stage.until(() -> Stage.events.contains("AdClick") || Stage.events.contains("AdFailed"));
        report("Banner click", "opened " + opened());

        DgadUnityPlugin.showFullAd(activity);
        LinearLayout full = popup();
        report("Full-screen ad", "dialog showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", ad image in: " + (full != null && Stage.until(() -> ((android.widget.ImageView) full.getChildAt(1)).getDrawable() != null)));
        full.getChildAt(1).performClick();
        Stage.until(() -> Stage.events.contains("AdClick"));
        report("Full-screen ad click", "opened " + opened());

        DgadUnityPlugin.showAppWall(activity);
        LinearLayout wall = popup();
        StringBuilder cards = new StringBuilder();
        for (int slot = 1; wall.findViewById(slot + 77) != null; slot++) {
            cards.append(slot == 1 ? "" : ", ").append(((TextView) wall.findViewById(slot + 77)).getText());
        }
        report("App wall", "cards: " + cards);
        wall.findViewById(2 + 55).performClick();
        String status = ((TextView) wall.findViewById(2 + 66)).getText().toString();
        Stage.until(() -> Stage.events.contains("AdClick"));
        report("App wall card tap", "status \"" + status + "\", opened " + opened());

        DgadUnityPlugin.showRandomPopup(activity);
        LinearLayout random = popup();
        report("Random popup", "card: " + ((TextView) random.findViewById(1 + 77)).getText());
        random.getChildAt(0).performClick();
        Stage.until(() -> Stage.events.contains("AdCancel"));
        report("Random popup closed", "");
    }

    private AdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View overlay = content.getChildAt(content.getChildCount() - 1);
        return overlay instanceof FrameLayout ? (AdView) ((FrameLayout) overlay).getChildAt(0) : null;
    }

    private LinearLayout popup() throws Exception {
        Stage.until(() -> Stage.events.contains("AdShow"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getDataString() + (intent.getPackage() != null ? " in " + intent.getPackage() : "");
    }

    /** Prints the job's result, its listener events and what the server received since the last job. */
    private static void report(String job, String result) {
        System.out.println("== " + job + ": " + result);
        System.out.println("   events: " + Stage.events);
        synchronized (AdServer.received) {
            for (AdServer.Request request : AdServer.received) {
                System.out.println("   server got: " + request);
            }
            AdServer.received.clear();
        }
        Stage.events.clear();
    }
}

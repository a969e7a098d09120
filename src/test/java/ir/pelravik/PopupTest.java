/*
 * Checks the popups the plugin shows against the AdServer's answers: what each shows, the
 * click.php request and the opened link after a tap, cancel on close, install reports, and that
 * app wall text fits its cards on a phone-sized screen. Each test opens a fresh activity with
 * Stage.open and makes a plugin call. popup then returns the dialog's layout once AdShow has been
 * recorded. Card views are found by id as their slot, counted from 1, plus a fixed offset for each
 * kind of view.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalia.dgadUnity.DgadUnityPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Stage.open resets the shared SDK flags and events, so no popup state leaks from an
        // earlier test.
        activity = Stage.open();
    }

    /** The content of the popup that shows once the call's events include AdShow. */
    private LinearLayout popup() throws Exception {
        // AdShow marks the dialog as built; the latest dialog is then taken, and its content
        // view's first child is the popup layout.
        assertTrue(Stage.until(() -> Stage.events.contains("AdShow")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String title(LinearLayout popup, int slot) {
        // A missing slot has no view, so this throws instead of returning an empty title.
        return ((TextView) popup.findViewById(slot + 77)).getText().toString();
    }

    @Test
    public void fullAdShowsItsImageAndATapOpensItsLink() throws Exception {
        DgadUnityPlugin.showFullAd(activity);
        LinearLayout popup = popup();
        // Child 1 is the ad image, which loads later, while child 0 already has its drawable when
        // the popup shows.
        ImageView image = (ImageView) popup.getChildAt(1);
        assertTrue(Stage.until(() -> image.getDrawable() != null));
        assertNotNull(((ImageView) popup.getChildAt(0)).getDrawable());
        // The ad list request carries t = 2 here; the random popup test expects 3.
        assertEquals("2", String.valueOf(AdServer.received("appwall_receive.php").get(0).data.getInt("t")));
        image.performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdClick")));
        assertEquals("105", AdServer.received("click.php").get(0).fields.get("k"));
        // The tap reports the click with k = 105, opens the link and dismisses the dialog.
        assertEquals("http://adnetwork.example/grapesrush", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void appWallShowsACardPerAdAndATapOpensItsLink() throws Exception {
        DgadUnityPlugin.showAppWall(activity);
        LinearLayout popup = popup();
        assertEquals("Grape Rush|Vine Quest|Harvest Cup|Cellar Door",
                title(popup, 1) + "|" + title(popup, 2) + "|" + title(popup, 3) + "|" + title(popup, 4));
        // Card 1's rating bar at 1 + 88 shows 4.5, while card 3's is GONE.
        assertEquals(4.5f, ((android.widget.RatingBar) popup.findViewById(1 + 88)).getRating(), 0.01);
        assertEquals(View.GONE, popup.findViewById(3 + 88).getVisibility());
        assertTrue(Stage.until(() -> ((ImageView) popup.findViewById(2 + 22)).getDrawable() != null));
        // The view at 2 + 55 is the second card's tap target, and its status view at 2 + 66 turns
        // visible before the click request returns.
        popup.findViewById(2 + 55).performClick();
        TextView status = popup.findViewById(2 + 66);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("در حال انتقال . . .", status.getText().toString());
        assertTrue(Stage.until(() -> Stage.events.contains("AdClick")));
        assertEquals("102", AdServer.received("click.php").get(0).fields.get("k"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://adserver.example/vinequest", opened.getDataString());
        // No package is set on this link's intent, unlike the video ad's link in VideoTest.
        assertNull(opened.getPackage());
    }

    @Test
    public void clickAnswersZeroFailsAndEmptyOnlyCounts() throws Exception {
        DgadUnityPlugin.showAppWall(activity);
        // Card 4's tap ends with AdFailed and closes the popup; card 3's counts as a click but
        // opens no link, and both taps reach click.php.
        popup().findViewById(4 + 55).performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdFailed")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Without clearing, the second popup call would take the first AdShow and return the
        // closed dialog.
        Stage.events.clear();
        DgadUnityPlugin.showAppWall(activity);
        popup().findViewById(3 + 55).performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdClick")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, AdServer.received("click.php").size());
    }

    @Test
    public void closingThePopupCancelsIt() throws Exception {
        DgadUnityPlugin.showAppWall(activity);
        popup().getChildAt(0).performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdCancel")));
        // Closing also clears the shared Config.popupActive flag.
        assertFalse(Config.popupActive);
    }

    @Test
    public void randomPopupShowsOneOfItsAds() throws Exception {
        DgadUnityPlugin.showRandomPopup(activity);
        LinearLayout popup = popup();
        // the close image, the header, one card, the footer
        assertEquals(4, popup.getChildCount());
        String shown = title(popup, 1);
        // Only one card shows, picked from two ads, so either title is accepted.
        assertTrue(shown.equals("Vine Quest") || shown.equals("Harvest Cup"));
        assertEquals(3, AdServer.received("appwall_receive.php").get(0).data.getInt("t"));
    }

    @Test
    public void installedAppsAreReported() throws Exception {
        // Installed before the call, so the app wall's check names it in the first install report.
        Stage.install(activity, "com.example.oldgame", 1);
        // named in the app wall answer's "i" list
        DgadUnityPlugin.showAppWall(activity);
        LinearLayout popup = popup();
        assertTrue(Stage.until(() -> AdServer.received("install_report.php").size() == 1));
        assertEquals("[\"com.example.oldgame\"]", AdServer.received("install_report.php").get(0).data.getString("a"));
        // installed after a click on its card
        popup.findViewById(2 + 55).performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdClick")));
        Stage.install(activity, "com.example.vinequest", 1);
        // installPackage sends no PACKAGE_ADDED, so the test broadcasts it for the plugin's
        // receiver.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.vinequest")));
        assertTrue(Stage.until(() -> AdServer.received("install_report.php").size() == 2));
        assertEquals("[\"com.example.vinequest\"]", AdServer.received("install_report.php").get(1).data.getString("a"));
        // named in the list at the banner answer's "u" link
        DgadUnityPlugin.createBannerAds(activity, 0);
        // The third report comes from the banner path, after apps.php was requested, and names
        // oldgame again.
        assertTrue(Stage.until(() -> AdServer.received("install_report.php").size() == 3));
        assertFalse(AdServer.received("apps.php").isEmpty());
        assertEquals("[\"com.example.oldgame\"]", AdServer.received("install_report.php").get(2).data.getString("a"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void appWallTitlesAndDescriptionsFitTheirCardsOnAPhone() throws Exception {
        DgadUnityPlugin.showAppWall(activity);
        View screen = popup().getRootView();
        // Drawing the whole screen lays out every TextView, so getLayout returns a layout below.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        for (int slot = 1; slot <= 4; slot++) {
            assertWhole(screen.findViewById(slot + 77));
            assertWhole(screen.findViewById(slot + 44));
        }
    }

    /** The text's lines, as the view draws them, end at its last character and keep inside its box. */
    private static void assertWhole(TextView view) {
        Layout layout = view.getLayout();
        String text = view.getText().toString();
        // When maxLines drops text, the last laid-out line ends before the text's length and this
        // fails.
        assertEquals(text, text.length(), layout.getLineEnd(layout.getLineCount() - 1));
        for (int line = 0; line < layout.getLineCount(); line++) {
            // The usable width is the view's width less its compound padding on both sides.
            assertTrue(text, layout.getLineWidth(line) <= view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight());
        }
        // The same holds for height, so no line is drawn below the box.
        assertTrue(text, layout.getHeight() <= view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom());
    }
}

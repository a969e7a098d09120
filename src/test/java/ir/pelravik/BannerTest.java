/*
 * Tests Dgad's banner, created through DgadUnityPlugin.createBannerAds and read back via
 * Stage.banner and its BannerController. Ad 101 is an image banner at the bottom; ad 102 is a text
 * banner at the top, shown with 7 once ad 101's app is installed, and it reports the install.
 * Other cases are a click opening the store link, the daily refresh of the cached image, a refused
 * token, an image that can't be written, and a saved id the server no longer knows. Stage.until
 * waits for asynchronous results and Stage.run moves time forward.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilalia.dgadUnity.DgadUnityPlugin;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Stage.open();
    }

    private AdView banner() {
        return Stage.banner(activity);
    }

    private boolean shown() {
        // banner() is looked up on each call because it stays null until the ad arrives.
        return banner() != null && banner().getVisibility() == View.VISIBLE;
    }

    /** Both of the switcher's texts: Robolectric's ViewAnimator does not track which one shows. */
    private static String descriptions(BannerController controller) {
        return ((TextView) controller.descTextSwitcher.getChildAt(0)).getText() + "|" + ((TextView) controller.descTextSwitcher.getChildAt(1)).getText();
    }

    @Test
    public void imageAdShowsAtTheBottom() throws Exception {
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(this::shown));
        BannerController controller = banner().controller;
        assertEquals("101", controller.usableAd.id);
        assertEquals(View.VISIBLE, controller.imageView.getVisibility());
        assertTrue(Stage.until(() -> controller.imageView.getDrawable() != null));
        // For an image ad, the text area's first child is GONE.
        assertEquals(View.GONE, controller.textLayout.getChildAt(0).getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        assertEquals(Arrays.asList("AdReq", "AdShow"), Stage.events);
        // The first get_banner.php request carries t=1, meaning fetch; the cached check in a later
        // case sends t=2.
        assertEquals("1", AdServer.received("get_banner.php").get(0).fields.get("t"));
        // the ad list and the image come over TLS
        assertTrue(AdServer.received("banner_receive.php").get(0).secure);
        assertTrue(AdServer.received("get_banner.php").get(0).secure);
    }

    @Test
    public void textAdShowsAtTheTopWhenTheFirstAdsAppIsInstalled() throws Exception {
        // Installs the package that ad 101 links to, so ad 102 serves instead.
        Stage.install(activity, "com.example.grapesrush", 3);
        DgadUnityPlugin.createBannerAds(activity, 7);
        assertTrue(Stage.until(this::shown));
        BannerController controller = banner().controller;
        assertEquals("102", controller.usableAd.id);
        assertEquals("Vine Quest", controller.title.getText().toString());
        // At first the switcher holds only the main description; after 3500 ms one of its two
        // views holds the secondary text.
        assertEquals("A puzzle in the vineyard", ((TextView) controller.descTextSwitcher.getCurrentView()).getText().toString());
        assertFalse(descriptions(controller).contains("New levels every week"));
        assertEquals(View.VISIBLE, controller.appIcon.getVisibility());
        assertEquals(View.GONE, controller.imageView.getVisibility());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        // the installed app is reported, as the answer's "r" asks
        assertTrue(Stage.until(() -> !AdServer.received("install_report.php").isEmpty()));
        assertEquals("[\"com.example.grapesrush\"]", AdServer.received("install_report.php").get(0).data.getString("a"));
        // the description turns to the secondary text
        Stage.run(3500);
        assertTrue(descriptions(controller).contains("New levels every week"));
    }

    @Test
    public void clickReportsAndOpensTheStoreLink() throws Exception {
        DgadUnityPlugin.createBannerAds(activity);
        assertTrue(Stage.until(this::shown));
        banner().performClick();
        assertTrue(Stage.until(() -> Stage.events.contains("AdClick")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The click opens the ad's store details link in a fixed package, and click.php receives
        // the ad id in k plus an i field.
        assertEquals("bazaar://details?id=com.example.grapesrush", opened.getDataString());
        assertEquals("com.farsitel.bazaar", opened.getPackage());
        AdServer.Request click = AdServer.received("click.php").get(0);
        assertEquals("101", click.fields.get("k"));
        assertTrue(click.fields.containsKey("i"));
    }

    @Test
    public void cachedImageIsCheckedNotFetchedAgainUntilADayOld() throws Exception {
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(this::shown));
        // After 60500 ms the banner refreshes; the image is already cached, so get_banner.php is
        // called with t=2 and nothing is fetched.
        Stage.run(60500);
        assertTrue(Stage.until(() -> AdServer.received("get_banner.php").size() == 2));
        assertEquals("2", AdServer.received("get_banner.php").get(1).fields.get("t"));
        // a banner image cached more than a day ago is fetched again
        DeviceUtils.getPreferences(activity).edit().putLong("101", System.currentTimeMillis() / 1000 - 86401).commit();
        Stage.run(60500);
        assertTrue(Stage.until(() -> AdServer.received("get_banner.php").size() == 3));
        // 86401 seconds is one day (86400) plus one, so this saved time counts as stale and t=1
        // fetches the image again.
        assertEquals("1", AdServer.received("get_banner.php").get(2).fields.get("t"));
    }

    @Test
    public void refusedRequestFailsAndTheBannerStaysHidden() throws Exception {
        // The server refuses this token, so the flow fails before any image request and the banner
        // is never shown.
        Config.token = "not-the-app-token";
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(() -> Stage.events.contains("AdFailed")));
        assertFalse(shown());
        assertTrue(AdServer.received("get_banner.php").isEmpty());
    }

    @Test
    public void aFailedImageDownloadFails() throws Exception {
        // the image cache's folder is taken by a file, so the image can't be written
        new java.io.File(activity.getCacheDir(), ".img").createNewFile();
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(() -> Stage.events.contains("AdFailed")));
    }

    @Test
    public void anIdTheServerNoLongerKnowsIsDroppedAndANewOneServes() throws Exception {
        DeviceUtils.getPreferences(activity).edit().putString("iu", "client-forgotten").commit();
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(() -> Stage.events.contains("AdFailed")));
        // The failure clears the saved iu value to an empty string, so the next call registers
        // with the app token and serves.
        assertEquals("", DeviceUtils.getIuConfig(activity));
        // the next banner registers with the app token again
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(this::shown));
    }
}

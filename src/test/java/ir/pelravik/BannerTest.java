package ir.pelravik;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brilalia.dgadUnity.DgadUnityPlugin;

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
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof AdView)
                return (AdView) ((ViewGroup) child).getChildAt(0);
        }
        return null;
    }

    @Test
    public void imageAdShows() throws Exception {
        DgadUnityPlugin.createBannerAds(activity, 0);
        assertTrue(Stage.until(() -> banner() != null && banner().controller.imageView.getDrawable() != null));
        System.out.println(AdServer.received);
    }
}

package ir.pelravik;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The SDK's public calls. The result codes are the ones the video and audio ads report, and the
 * video screen's activity result.
 */
public class Dgad {
    public static final int DGAD_RESULT_OK = Activity.RESULT_OK;
    public static final int DGAD_RESULT_USER_CANCEL = Activity.RESULT_CANCELED;
    public static final int DGAD_RESULT_FAILED = Activity.RESULT_FIRST_USER;

    /** The app wall's and the random popup's placements; the full-screen ad is placement 2. */
    static final int PLACEMENT_APP_WALL = 1;
    static final int PLACEMENT_RANDOM_POPUP = 3;

    public static void showFullAd(Activity activity) {
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        new AdPopupManager(activity).show(activity, true, null, portrait, null, true);
    }

    public static void showAppWall(Activity activity) {
        new AdPopupManager(activity).showPlacement(activity, PLACEMENT_APP_WALL);
    }

    public static void showRandomPopup(Activity activity) {
        new AdPopupManager(activity).showPlacement(activity, PLACEMENT_RANDOM_POPUP);
    }
}

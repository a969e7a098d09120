package ir.pelravik;

import android.content.Context;
import android.widget.VideoView;

/**
 * The view the video ad plays in.
 */
final class VideoPlayer extends VideoView {
    VideoPlayer(Context context) {
        super(context);
    }
}

package com.dallero.sdk.View.Image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.View.helper.ViewHelper;
import com.dallero.sdk.common.util.SdkUtils;
import com.dallero.sdk.core.AdProcessor;
import com.dallero.sdk.data.model.AdObject;
import com.dallero.sdk.data.remote.request.TokenManager;

/**
 * The image ad: the ad's image, which opens the ad's link when tapped, and a close button that
 * reports the close and finishes the ad screen. ADView shows it alone, or after a video
 * (setCompleted(true)). The processor keeps the last one made, for ADView to reuse.
 */
public class WebLayout extends RelativeLayout {
    private final int orientation;
    private final AdObject adObject;
    private final AdProcessor processor;
    private final ImageView image;
    private Activity parentActivity;
    private boolean completed;

    public WebLayout(Activity activity, int orientation, final AdObject adObject, AdProcessor processor) {
        super(activity);
        this.orientation = orientation;
        this.adObject = adObject;
        this.processor = processor;
        parentActivity = activity;
        processor.setWebLayout(this);

        image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(BitmapFactory.decodeFile(adObject.getImageFile()));
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adObject.getLink())));
            }
        });
        addView(image, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        ViewHelper.addCloseButton(this, new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        refreshLayout();
    }

    /** As back does on the ad screen: the close report, the result, then the screen finishes. */
    private void close() {
        if (!SdkUtils.canGoBack(parentActivity)) {
            return;
        }
        TokenManager.reportAdClosed(parentActivity, processor.getAdUnitId());
        processor.notifyResult(completed ? ADResultListener.ADResult.adVideoClosedAfterFulView
                : ADResultListener.ADResult.adImageClosed, adObject.getResultExtras());
        parentActivity.finish();
    }

    /** The activity that shows the layout: it opens the link and finishes on close. */
    public void setParentActivity(Activity activity) {
        parentActivity = activity;
    }

    /** True when the image follows a video that played to its end. */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** The ad's orientation, or the screen's when the ad leaves it unset (0). */
    public int getOrientation() {
        return orientation != 0 ? orientation : getResources().getConfiguration().orientation;
    }

    /** Fits the image into the screen as it is now (after a rotation, for one). */
    public void refreshLayout() {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        image.setMaxWidth(screen.widthPixels * 9 / 10);
        image.setMaxHeight(screen.heightPixels * 9 / 10);
        image.requestLayout();
    }
}

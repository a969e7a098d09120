package ir.pelravik;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The banner view a game adds to its screen. Its BannerController creates the child views and
 * fetches, shows and refreshes the ads; this view holds them. It stays hidden until an ad is in.
 */
public class AdView extends LinearLayout {
    /** While set, no banner request is sent. */
    public static boolean disabled;
    /** Told of every banner's events. */
    public static DgadListener listener;

    final BannerController controller;

    public AdView(Context context) {
        super(context);
        controller = new BannerController(this);
        controller.context = context;
        controller.initViews();
        controller.descTextSwitcher.setFactory(controller.viewFactory);

        controller.mainLayout.addView(controller.spinner);
        controller.mainLayout.addView(controller.text);
        controller.textLayout.setOrientation(VERTICAL);
        controller.textLayout.addView(controller.title);
        controller.textLayout.addView(controller.descTextSwitcher);
        controller.layout.addView(controller.mainLayout);
        controller.layout.addView(controller.appIcon);
        controller.layout.addView(controller.imageView);
        controller.layout.addView(controller.textLayout);
        controller.layout.setVisibility(GONE);
        addView(controller.layout);
    }
}

package ir.pelravik;

import java.util.ArrayList;

/**
 * One ad as the loaders parse it from the server's answer. id reads "-1" until an ad is chosen.
 */
final class AdItem {
    String id = "-1";
    String key;
    String url;
    int type;
    String title;
    String primaryText;
    String secondaryText;
    String colorHex;
    String packageIds;
    String packageNames;
    int state;

    int slot;
    String imageUrl;
    String bannerKey;
    /** Null when the key carried "@": clicks on such an item are ignored. */
    String altKey = "";
    String description;
    String primaryParam;
    String secondaryParam;
    int rating;
    int flags;

    /** Audio ads: the place in the answer, the priority after "@", when the ad expires (s). */
    int position;
    int priority;
    int expiresAt;
    String packageList;
    String versionList;

    /** Video and quiz ads. */
    String creativeId;
    String mediaUrl;
    int expireTime;
    String packages;
    String links;
    /** The second the result image shows at, in the old format. */
    int showResultSecond;
    /** The package the link opens in, in the old format. */
    String packageName;
    /** The quiz's text colour, intro text and questions, in the new format. */
    String textColorHex;
    String introText;
    ArrayList<VideoPart> questions;
}

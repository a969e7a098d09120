package ir.pelravik;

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
}

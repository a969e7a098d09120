/*
 * Callback given one boolean, loaded, when a video download ends.
 */
package ir.pelravik;

interface OnVideoDownloadCompleteListener {
    void onResponse(boolean loaded);
}

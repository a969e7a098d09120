/*
 * Callback given one boolean, loaded, when an audio download ends.
 */
package ir.pelravik;

interface OnAudioDownloadCompleteListener {
    void onResponse(boolean loaded);
}

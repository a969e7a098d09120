/*
 * Callback given one boolean, loaded, about audio ad availability.
 */
package ir.pelravik;

interface OnAvailableAudioListener {
    void onResponse(boolean loaded);
}

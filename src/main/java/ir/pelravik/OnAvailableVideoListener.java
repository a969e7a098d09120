/*
 * Callback given one boolean, loaded, about video ad availability.
 */
package ir.pelravik;

interface OnAvailableVideoListener {
    void onResponse(boolean loaded);
}

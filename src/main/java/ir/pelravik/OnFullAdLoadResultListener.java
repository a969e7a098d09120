/*
 * Callback given one boolean, loaded, when a full-screen ad loads.
 */
package ir.pelravik;

interface OnFullAdLoadResultListener {
    void onResult(boolean loaded);
}

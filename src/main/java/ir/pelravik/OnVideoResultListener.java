package ir.pelravik;

/**
 * Told how a video ad ended: one of the Dgad.DGAD_RESULT_ codes.
 */
interface OnVideoResultListener {
    void onResult(int result);
}

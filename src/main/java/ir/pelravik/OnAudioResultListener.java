package ir.pelravik;

/**
 * Told how a audio ad ended: one of the Dgad.DGAD_RESULT_ codes.
 */
interface OnAudioResultListener {
    void onResult(int result);
}

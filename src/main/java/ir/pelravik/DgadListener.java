package ir.pelravik;

/**
 * Banner events: a request went out, an ad is shown, loading or clicking failed, an ad was clicked.
 */
public interface DgadListener {
    void AdShow();

    void AdReq();

    void AdFailed();

    void AdClick();
}

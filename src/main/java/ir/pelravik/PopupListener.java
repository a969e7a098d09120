package ir.pelravik;

/**
 * Popup events: the banner events and the popup being closed without a click.
 */
interface PopupListener extends DgadListener {
    void AdCancel();
}

package ir.pelravik;

/**
 * Tells the manager's availableListener that ads are there.
 */
final class AudioAvailableNotifier implements Runnable {
    final AudioAdManager manager;

    AudioAvailableNotifier(AudioAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.availableListener.onResponse(true);
    }
}

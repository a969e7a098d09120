package ir.pelravik;

import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

final class BannerDownloadCallback implements FutureCallback<File> {
    final BannerController controller;

    BannerDownloadCallback(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompleted(Exception e, File file) {
        try {
            if (file != null) {
                DeviceUtils.getPreferences(controller.context).edit().putLong(controller.usableAd.id, System.currentTimeMillis() / 1000L).apply();
                controller.displayAd(file.getAbsolutePath());
                return;
            }
        } catch (Exception e2) {
        }
        controller.busy = false;
        controller.dgListener.AdFailed();
    }
}

package ir.pelravik;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

final class BannerFetchTask implements Runnable {
    final BannerController controller;

    BannerFetchTask(BannerController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        try {
            HttpCache req = controller.req;
            req.url = "https://api.adserver.example/v3/banner_receive.php";
            req.params = controller.param.buildRequestParams(Config.testMode, 0, controller.usableAd.id);
            req.setCacheDir(controller.context.getCacheDir().getAbsolutePath());
            req.extension = "";
            req.cacheForOneDay();
            req.useCache = false;
            String result = req.setConnectionTimeout(controller.timeoutMs)
                    .setSocketTimeout(controller.timeoutMs)
                    .fetchString();
            if (result.equals("0")) {
                DeviceUtils.clearIuConfig(controller.context);
            }
            if (Base64.isArrayByteBase64(result.getBytes())) {
                result = DeviceUtils.decompressBase64(result);
            }
            JSONObject serverIuObj = new JSONObject(result);
            if (serverIuObj.has("r")) {
                if (serverIuObj.getInt("r") == 1) controller.reportInst = true;
                if (serverIuObj.getInt("r") == 0) controller.reportInst = false;
            } else controller.reportInst = false;
            JSONArray badgePkgNames = serverIuObj.getJSONArray("a");
            controller.adList.clear();
            for (int g = 0; g < badgePkgNames.length(); g++) {
                JSONArray ad2 = badgePkgNames.getJSONArray(g);
                AdItem tmpAdObj = new AdItem();
                tmpAdObj.id = ad2.getString(0);
                tmpAdObj.url = null;
                // An id of the form "id@url" carries its own banner url
                if (tmpAdObj.id.contains("@")) {
                    try {
                        String[] s = tmpAdObj.id.split("@");
                        tmpAdObj.id = s[0];
                        tmpAdObj.url = s[1];
                    } catch (Exception e) {
                    }
                }
                tmpAdObj.key = ad2.getString(1);
                tmpAdObj.type = ad2.getInt(2);
                if (tmpAdObj.type == 2 || tmpAdObj.type == 4) {
                    tmpAdObj.title = ad2.getString(3);
                    tmpAdObj.primaryText = ad2.getString(4);
                    tmpAdObj.secondaryText = ad2.getString(5);
                    if (!ad2.getString(6).equals("")) {
                        tmpAdObj.colorHex = ad2.getString(6);
                    }
                }
                int g3 = 3;
                if (tmpAdObj.type == 2 || tmpAdObj.type == 4) {
                    g3 = 7;
                }
                if (!ad2.isNull(g3)) {
                    tmpAdObj.packageIds = ad2.getString(g3);
                    g3++;
                    tmpAdObj.packageNames = ad2.getString(g3);
                }
                controller.adList.add(tmpAdObj);
            }
            // Stored first: the install reports below read the client id.
            DeviceUtils.storeIuConfig(controller.context, serverIuObj);
            if (!serverIuObj.isNull("u")) {
                String url = serverIuObj.getString("u");
                DeviceUtils.fetchJsonAsync(controller.req, controller.context, url, controller.param);
            } else if (!serverIuObj.isNull("i")) {
                JSONArray packageName = serverIuObj.getJSONArray("i");
                DeviceUtils.reportInstalledAsync(controller.req, controller.context, packageName, controller.param);
            }
            controller.chooseAd();
        } catch (Exception e) {
            controller.busy = false;
            controller.dgListener.AdFailed();
        }

    }
}

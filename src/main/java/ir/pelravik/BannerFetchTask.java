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
            JSONArray adArray = serverIuObj.getJSONArray("a");
            controller.adList.clear();
            for (int g = 0; g < adArray.length(); g++) {
                JSONArray row = adArray.getJSONArray(g);
                AdItem tmpAdObj = new AdItem();
                tmpAdObj.id = row.getString(0);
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
                tmpAdObj.key = row.getString(1);
                tmpAdObj.type = row.getInt(2);
                if (tmpAdObj.type == 2 || tmpAdObj.type == 4) {
                    tmpAdObj.title = row.getString(3);
                    tmpAdObj.primaryText = row.getString(4);
                    tmpAdObj.secondaryText = row.getString(5);
                    if (!row.getString(6).equals("")) {
                        tmpAdObj.colorHex = row.getString(6);
                    }
                }
                int column = 3;
                if (tmpAdObj.type == 2 || tmpAdObj.type == 4) {
                    column = 7;
                }
                if (!row.isNull(column)) {
                    tmpAdObj.packageIds = row.getString(column);
                    column++;
                    tmpAdObj.packageNames = row.getString(column);
                }
                controller.adList.add(tmpAdObj);
            }
            // Stored first: the install reports below read the client id.
            DeviceUtils.storeIuConfig(controller.context, serverIuObj);
            if (!serverIuObj.isNull("u")) {
                String url = serverIuObj.getString("u");
                DeviceUtils.fetchJsonAsync(controller.req, controller.context, url, controller.param);
            } else if (!serverIuObj.isNull("i")) {
                JSONArray packages = serverIuObj.getJSONArray("i");
                DeviceUtils.reportInstalledAsync(controller.req, controller.context, packages, controller.param);
            }
            controller.chooseAd();
        } catch (Exception e) {
            controller.busy = false;
            controller.dgListener.AdFailed();
        }

    }
}

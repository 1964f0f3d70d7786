// Stand-in for the game runtime (the engine's Android binding), which is not rebuilt here: it runs no game and keeps
// everything the host hands it in static fields.
package com.fenroren.runtime.mobile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mobile {
    public static long width, height;
    public static Requester requester;
    public static byte[] projectData, progress, permanent, productIDs, tags, argument;
    public static LocalStorage localStorage;
    public static final ByteArrayOutputStream assetBytes = new ByteArrayOutputStream();
    public static final Map<String, String> platformData = new HashMap<>();
    // "requestID result error" for each finished request, and "newsKey ignored" for each news popup call.
    public static final List<String> finishedRequests = new ArrayList<>();
    public static final List<String> newsPopups = new ArrayList<>();

    public static void start(long width, long height, Requester requester, byte[] projectData, byte[] progress,
            byte[] permanent, byte[] productIDs, byte[] tags, byte[] argument, String cacheDir, LocalStorage localStorage) {
        Mobile.width = width;
        Mobile.height = height;
        Mobile.requester = requester;
        Mobile.projectData = projectData;
        Mobile.progress = progress;
        Mobile.permanent = permanent;
        Mobile.productIDs = productIDs;
        Mobile.tags = tags;
        Mobile.argument = argument;
        Mobile.localStorage = localStorage;
    }

    public static void appendAssetBytes(byte[] bytes) {
        assetBytes.write(bytes, 0, bytes.length);
    }

    public static void showNewsPopupIfNeeded(String newsKey, boolean ignored) {
        newsPopups.add(newsKey + " " + ignored);
    }

    public static void setPlatformData(String key, String value) {
        platformData.put(key, value);
    }

    public static void finishRequest(long requestID, String result, String error) {
        finishedRequests.add(requestID + " " + result + " " + error);
    }
}

package com.fenbevio.iskilibrary.network;

import android.graphics.Bitmap;

/**
 * Receives the answers of HttpModule on the main thread.
 */
public interface HttpModuleListener {

    void onHttpResponse(String response, boolean success, String message);

    void onHttpResponse(byte[] response, boolean success);

    void onHttpResponse(Bitmap bitmap, boolean success);

    void onAuthorizationFailed();
}

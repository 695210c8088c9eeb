// Stand-in for the host face SDK's analytics service: it only logs each event.
package com.tencent.cloud.huiyansdkface.facelight.common;

import android.content.Context;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.util.Properties;

public class KycWaSDK {
    private static final KycWaSDK INSTANCE = new KycWaSDK();

    public static KycWaSDK getInstance() {
        return INSTANCE;
    }

    public void trackCustomKVEvent(Context context, String event, String label, Properties properties) {
        WLogger.i("KycWaSDK", "event:" + event);
    }
}

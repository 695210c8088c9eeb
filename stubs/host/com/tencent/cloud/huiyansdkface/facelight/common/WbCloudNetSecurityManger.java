// Stand-in for the host face SDK's network layer: it calls a ResultCallback with the parsed response.
package com.tencent.cloud.huiyansdkface.facelight.common;

public class WbCloudNetSecurityManger {
    public interface ResultCallback {
        void callback(Object data);
    }
}

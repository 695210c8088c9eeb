// Stand-in for the host face SDK's callback that takes the recorded will video.
package com.tencent.cloud.huiyansdkface.facelight.provider;

import java.io.File;

public interface WbWillVideoEncodeFinishCallback {
    void onEncodingComplete(File file);
}

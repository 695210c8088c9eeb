// Stand-in for the host face SDK's callback that takes the will screen's result.
package com.tencent.cloud.huiyansdkface.facelight.provider;

public interface WbWillFinishCallback {
    /** The spoken answer as a Base64 WAV, and the merged screenshot as a Base64 JPEG (null when none). */
    void onWillFinish(String audioData, String mergedImageData);

    void onNativeException(WbFaceInnerError error);

    void onRestart(WbFaceInnerError error);
}

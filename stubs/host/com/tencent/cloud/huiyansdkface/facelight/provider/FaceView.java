// Stand-in for the host face SDK's face screen, the parent of the will fragment.
package com.tencent.cloud.huiyansdkface.facelight.provider;

public interface FaceView {
    void onUpdateTip(String tip);

    void onUpdateErrorTip(String tip);

    void onUpdateLongTipVisibility(int visibility);
}

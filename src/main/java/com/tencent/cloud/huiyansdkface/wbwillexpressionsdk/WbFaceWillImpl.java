package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk;

import android.content.Context;

import app.face.will.callback.WillResultCallback;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.config.WbWillUiTips;

/**
 * Makes the callback that the host's network layer calls with the will resource response.
 */
public class WbFaceWillImpl {
    public Context context;
    public WbWillUiTips uiTips = new WbWillUiTips();

    public WbFaceWillImpl(Context context) {
        this.context = context;
    }

    /**
     * The returned callback turns the response into one onSuccess or onFailed on the given callback.
     */
    public WbCloudNetSecurityManger.ResultCallback getWillRes(ProcessCallback<WbFaceWillContent> callback) {
        return new WillResultCallback(new WillResRequest(this, callback));
    }
}

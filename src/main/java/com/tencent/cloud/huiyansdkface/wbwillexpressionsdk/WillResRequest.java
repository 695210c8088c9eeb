package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk;

import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;

/**
 * Keeps the impl and the caller's callback for one will resource request.
 */
public class WillResRequest {
    public final WbFaceWillImpl impl;
    public final ProcessCallback callback;

    public WillResRequest(WbFaceWillImpl impl, ProcessCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }
}

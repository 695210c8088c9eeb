package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk;

import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;

/**
 * Keeps the impl and the caller's callback for one will resource request.
 */
public class WbFaceWillImpl$c {
    public final WbFaceWillImpl this$0;
    public final ProcessCallback val$a;

    public WbFaceWillImpl$c(WbFaceWillImpl impl, ProcessCallback callback) {
        this.this$0 = impl;
        this.val$a = callback;
    }
}

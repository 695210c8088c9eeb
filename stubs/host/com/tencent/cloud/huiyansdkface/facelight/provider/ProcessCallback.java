// Stand-in for the host face SDK's result callback.
package com.tencent.cloud.huiyansdkface.facelight.provider;

public interface ProcessCallback<T> {
    void onSuccess(T result);

    void onFailed(WbFaceInnerError error);
}

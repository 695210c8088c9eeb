/*
 * Turns the will-resource response into a success carrying the first content item, or an error,
 * for the owning request's ProcessCallback. A response succeeds only when code is "0" and the
 * first content has a non-empty question audio. Every other case builds a WbFaceInnerError in the
 * server domain. A null response calls neither callback.
 */
package app.face.will.callback;

import android.text.TextUtils;

import com.tencent.cloud.huiyansdkface.facelight.common.KycWaSDK;
import com.tencent.cloud.huiyansdkface.facelight.common.WbCloudNetSecurityManger;
import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;
import com.tencent.cloud.huiyansdkface.facelight.provider.ProcessCallback;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbFaceInnerError;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.WbFaceWillImpl;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.WillResRequest;
import com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.result.FaceWillResResult;

public class WillResultCallback implements WbCloudNetSecurityManger.ResultCallback {

    public final WillResRequest owner;

    @Override
    public void callback(Object data) {
        // Throws ClassCastException if the network layer passes any other type.
        FaceWillResResult result = (FaceWillResResult) data;
        WLogger.d("WbFaceWillImpl", "processResData");

        WbFaceWillImpl impl = owner.impl;
        ProcessCallback callback = owner.callback;

        WbFaceInnerError error = null;
        if (result != null) {
            // An empty or null code is handled first, so result.code is never dereferenced when it
            // is null.
            if (TextUtils.isEmpty(result.code)) {
                WLogger.w("WbFaceWillImpl", "GetWillRes code is null!");
                error = WbFaceInnerError.create(
                        "WBFaceErrorDomainGetInfoServer",
                        "31200",
                        impl.uiTips.kyc_get_error,
                        "GetWillRes code is null!"
                );
            } else if (result.code.equals("0")) {
                WbFaceWillContent[] contents = result.willContentList;
                if (contents != null && contents.length > 0) {
                    // Only the first entry is checked and passed on; any others are ignored.
                    WbFaceWillContent content = contents[0];
                    if (!TextUtils.isEmpty(content.questionAudio)) {
                        // success
                        KycWaSDK.getInstance().trackCustomKVEvent(
                                impl.context, "facepage_get_will_res_success", null, null
                        );
                        // Returning here skips the onFailed call below.
                        callback.onSuccess(content);
                        return;
                    } else {
                        error = WbFaceInnerError.create(
                                "WBFaceErrorDomainGetInfoServer",
                                "31200",
                                impl.uiTips.kyc_get_error,
                                "GetWillRes question audio is null!"
                        );
                    }
                } else {
                    WLogger.e("WbFaceWillImpl", "no WbFaceWillContents!");
                    error = WbFaceInnerError.create(
                            "WBFaceErrorDomainGetInfoServer",
                            "31200",
                            impl.uiTips.kyc_get_error,
                            "GetWillRes WbFaceWillContents is null!"
                    );
                }
            } else {
                WLogger.w("WbFaceWillImpl", "code:" + result.code + "; Msg: " + result.msg);
                // The server's own code is reported, and the reason joins code and message with no
                // separator: code 5 with msg err gives 5err.
                error = WbFaceInnerError.create(
                        "WBFaceErrorDomainGetInfoServer",
                        result.code,
                        impl.uiTips.kyc_get_error,
                        result.code + result.msg
                );
            }

            // Every failure branch reaches this line, and error is always set by then.
            callback.onFailed(error);
        }
    }

    public WillResultCallback(WillResRequest owner) {
        this.owner = owner;
    }
}

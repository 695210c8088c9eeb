// Stand-in for the host face SDK's error.
package com.tencent.cloud.huiyansdkface.facelight.provider;

public class WbFaceInnerError {
    public String domain;
    public String code;
    public String desc;
    public String reason;

    public static WbFaceInnerError create(String domain, String code, String desc, String reason) {
        WbFaceInnerError error = new WbFaceInnerError();
        error.domain = domain;
        error.code = code;
        error.desc = desc;
        error.reason = reason;
        return error;
    }

    @Override
    public String toString() {
        return domain + " " + code + " " + desc + " (" + reason + ")";
    }
}

/*
 * Plain holder for the will resource response: a result code, a message and the list of will
 * contents.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.net.model.result;

import com.tencent.cloud.huiyansdkface.facelight.net.model.WbFaceWillContent;

/**
 * 拉取意愿表达资源的返回结果
 */
public class FaceWillResResult {
    public String code;
    public String msg;
    public WbFaceWillContent[] willContentList;
}

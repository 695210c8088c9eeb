// Stand-in for the host face SDK's will content, as the server gives it.
package com.tencent.cloud.huiyansdkface.facelight.net.model;

public class WbFaceWillContent {
    public String questionAudio;
}

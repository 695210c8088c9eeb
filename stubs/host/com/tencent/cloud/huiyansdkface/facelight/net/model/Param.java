// Stand-in for the host face SDK's session parameters: the camera rotation as text ("90", "270", ...).
package com.tencent.cloud.huiyansdkface.facelight.net.model;

public class Param {
    private static String rolateInfo = "0";

    public static String getRolateInfo() {
        return rolateInfo;
    }

    public static void setRolateInfo(String rotation) {
        rolateInfo = rotation;
    }
}

/*
 * Holds the prompt texts of the will expression screens as public fields a host can replace;
 * kyc_get_error becomes the description of resource-fetch failures.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.config;

/**
 * 意愿表达界面的提示文案
 */
public class WbWillUiTips {
    public String kyc_will_play_text_in_frame = "请保持人脸在框内，听语音播报";
    public String kyc_will_answer_question = "请大声回答问题";
    public String kyc_will_detecting = "正在检测";
    public String kyc_get_error = "获取意愿表达资源失败";
}

// Stand-in for the host face SDK's will parameters: the host fills the fields before it adds the fragment.
package com.tencent.cloud.huiyansdkface.facelight.provider;

public class WillParam {
    public String question;
    public String answer;
    public String audio;
    public boolean passVolCheck;
    public boolean recordWillVideo;
    public boolean screenshot;
    public float playVolThreshold;
    public float lowestPlayVolThre;
    public float screenshotTime;
    public double muteThreshold;
    public long muteTimeout;
    public long muteWaitTime;
    public int camWidth;
    public int camHeight;
    public int camRotate;
    public int previewPicWidth;
    public int previewPicHeight;
    public float left;
    public float top;
    public float borderTop;
    public float scale;

    public String getQuestion() { return question; }
    public String getAnswer() { return answer; }
    public String getAudio() { return audio; }
    public boolean isPassVolCheck() { return passVolCheck; }
    public boolean isRecordWillVideo() { return recordWillVideo; }
    public boolean isScreenshot() { return screenshot; }
    public float getPlayVolThreshold() { return playVolThreshold; }
    public float getLowestPlayVolThre() { return lowestPlayVolThre; }
    public float getScreenshotTime() { return screenshotTime; }
    public double getMuteThreshold() { return muteThreshold; }
    public long getMuteTimeout() { return muteTimeout; }
    public long getMuteWaitTime() { return muteWaitTime; }
    public int getCamWidth() { return camWidth; }
    public int getCamHeight() { return camHeight; }
    public int getCamRotate() { return camRotate; }
    public int getPreviewPicWidth() { return previewPicWidth; }
    public int getPreviewPicHeight() { return previewPicHeight; }
    public float getLeft() { return left; }
    public float getTop() { return top; }
    public float getBorderTop() { return borderTop; }
    public float getScale() { return scale; }
}

package app.face.will.encode;

/**
 * How the host reaches the will screen with the camera's preview frames.
 */
public interface FrameSink {
    /**
     * One NV21 preview frame, as the camera gives it.
     */
    void onPreviewFrame(byte[] data);
}

/*
 * Stores a VoiceRecorder and an EncodeListener for a thread-pool task whose result is a Boolean.
 */
package app.face.will.audio;

import app.face.will.encode.EncodeListener;
import app.face.will.thread.ThreadPool;

public class WillRecordTask implements ThreadPool.ThreadTask<Boolean> {
    public final VoiceRecorder recorder;
    public final EncodeListener listener;

    public WillRecordTask(VoiceRecorder recorder, EncodeListener listener) {
        this.recorder = recorder;
        this.listener = listener;
    }
}

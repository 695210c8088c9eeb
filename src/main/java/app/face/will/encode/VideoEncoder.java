/*
 * Encodes camera frames and microphone audio into an MP4 file through two MediaCodec encoders and
 * a shared MediaMuxer. Each encodeVideoFrame call takes one frame from videoFrames, rotates and
 * converts it in rotateFrame, queues it with a time relative to the first encoded frame, and
 * drains the output into the muxer. startAudioEncoding configures an AAC encoder and an
 * AudioRecord, then starts an AudioCaptureTask thread that fills audioFrames and an encoding
 * thread that drains it, timing audio against the same video start. addTrack starts the muxer once
 * every expected track is added. stopEncoding clears audioRecording so audio ends, then tears down
 * under muxerLock. Before frames are encoded, muxer, videoCodec, the conversion buffers and the
 * frame size must be set and encoderStarted must be true.
 */
package app.face.will.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.facelight.provider.WbWillVideoEncodeFinishCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.cloud.huiyansdkface.record.WeWrapMp4Jni;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class VideoEncoder {

    /**
     * Set by startAudioEncoding before initAudioRecord reads it to build the AudioRecord.
     */
    public int sampleRate;
    /**
     * True while audio should keep flowing. When stopEncoding clears it, the audio encoding thread
     * queues its next frame as end of stream.
     */
    public boolean audioRecording;
    /**
     * Set by the audio encoding thread after it queues end of stream. It ends both that thread's
     * loop and the AudioCaptureTask loop.
     */
    public boolean audioEnded;
    /**
     * Counts audio input buffers queued to the codec; stopEncoding resets it along with
     * videoFrameCount.
     */
    public int audioFrameCount;
    /**
     * Track index returned by muxer.addTrack, used by the audio thread's writeSampleData.
     */
    public int audioTrackIndex;
    public int minBufferSize;
    /**
     * Only the audio encoding thread is kept here. stopEncoding polls it until it is no longer
     * alive and only then stops audioCodec.
     */
    public Thread audioThread;
    public AudioRecord audioRecord;
    public MediaCodec audioCodec;
    /**
     * Decides whether addTrack waits for an audio track as well as the video track before it
     * starts the muxer.
     */
    public boolean audioEnabled;
    public MediaMuxer muxer;
    /**
     * Native helper used here for the colour conversion of NV21 frames.
     */
    public WeWrapMp4Jni mp4Wrapper = new WeWrapMp4Jni();
    public File outputFile;
    /**
     * When false, startAudioEncoding returns false, and stopEncoding returns right after clearing
     * audioRecording.
     */
    public boolean recording;
    public MediaCodec videoCodec;
    public FrameListener listener;
    /**
     * Passed with frameFormat to the native conversion in rotateFrame, where together they pick
     * the output layout.
     */
    public int colorFormat;
    public int frameFormat;
    /**
     * stopEncoding counts this down at most once per call, under lock.
     */
    public CountDownLatch stopLatch;
    /**
     * Once set, encodeVideoFrame drops every frame it polls.
     */
    public boolean stopping;
    /**
     * The first encoded video frame's timestamp, in the frames' nanosecond units. Zero means video
     * has not started. Audio times are measured from it too.
     */
    public long startTimestamp;
    public int videoFrameCount;
    public boolean videoStarted;
    public int videoTrackIndex;
    /**
     * Concurrent queues, because frames are added and polled on different threads.
     */
    public ConcurrentLinkedQueue<VideoFrame> videoFrames = new ConcurrentLinkedQueue<>();
    public ConcurrentLinkedQueue<AudioFrame> audioFrames = new ConcurrentLinkedQueue<>();
    /**
     * Tracks added so far. addTrack compares it with two when audioEnabled is set and with one
     * otherwise.
     */
    public int trackCount;
    public boolean muxerStarted = false;
    /**
     * Guards the check and countdown of stopLatch in stopEncoding.
     */
    public final Object lock = new Object();
    /**
     * 保护混合器的添加轨道、启动与释放
     */
    public final Object muxerLock = new Object();
    /**
     * Only the first constructor sets it. stopEncoding(true) hands it outputFile after the muxer
     * is released.
     */
    public WbWillVideoEncodeFinishCallback finishCallback;
    public static int sessionCount;
    public static int lastError;
    /**
     * Target of the colour conversion. rotateFrame returns this same array on every call, so the
     * next call overwrites it, and it must be sized for one converted frame.
     */
    public byte[] outputBuffer;
    /**
     * Work arrays for the native conversion; stopEncoding clears them together with outputBuffer.
     */
    public byte[] scratchBuffer1;
    public byte[] scratchBuffer2;
    /**
     * Set when this encoder records the will video; encoderStarted once its video codec runs.
     */
    public boolean encodeVideo;
    public boolean encoderStarted;
    public int rotation;
    /**
     * The camera frame's size, as the frames arrive before rotation.
     */
    public static int width;
    /**
     * Static like width, so every encoder instance shares one frame size; encodeVideoFrame passes
     * both to rotateFrame.
     */
    public static int height;

    /**
     * 视频帧时间戳，放入队列
     */
    public class VideoFrame {

        /**
         * In nanoseconds. startTimestamp is subtracted and the result is divided by 1000 to give
         * the codec's microsecond time.
         */
        public long timestampNs = 0;

        /**
         * An NV21 camera frame, rotated and converted before it is encoded.
         */
        public byte[] payload;

        public VideoFrame(long timestampNs, byte[] payload) {
            this.timestampNs = timestampNs;
            this.payload = payload;
        }
    }

    /**
     * 音频帧时间戳，放入队列
     */
    public class AudioFrame {

        public long timestampNs = 0;

        /**
         * One cloned 2048-byte PCM chunk from AudioCaptureTask.
         */
        public byte[] payload;

        public AudioFrame(long timestampNs, byte[] payload) {
            this.timestampNs = timestampNs;
            this.payload = payload;
        }
    }

    /**
     * Declares nothing. AudioCaptureTask casts any non-null listener to RecorderBridge.
     */
    public interface FrameListener {
    }

    /**
     * Selects the video codec or the audio codec in the buffer accessors and in addTrack.
     */
    public enum BufferType {
        VideoType,
        AudioType
    }

    /**
     * With recording false, startAudioEncoding and stopEncoding do nothing. The callback receives
     * the file from stopEncoding(true).
     */
    public VideoEncoder(WbWillVideoEncodeFinishCallback wbWillEncodeFinishCallback, boolean recording) {
        this.audioEnabled = false;
        this.listener = null;
        this.audioRecord = null;
        this.videoStarted = false;
        this.audioRecording = false;
        this.audioEnded = false;
        this.minBufferSize = 0;
        this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        this.videoStarted = false;
        this.finishCallback = wbWillEncodeFinishCallback;
        this.recording = recording;
    }

    /**
     * Same as the other constructor but with no finish callback, so stopEncoding(true) reports to
     * no one.
     */
    public VideoEncoder(boolean recording) {
        this.audioEnabled = false;
        this.listener = null;
        this.audioRecord = null;
        this.videoStarted = false;
        this.audioRecording = false;
        this.audioEnded = false;
        this.minBufferSize = 0;
        this.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        this.videoStarted = false;
        this.recording = recording;
    }

    /**
     * 按相机方向旋转 NV21 帧，再转换成编码器需要的颜色格式
     */
    public final byte[] rotateFrame(int width, int height, byte[] frame) {
        // A non-numeric rotation throws NumberFormatException. encodeVideoFrame catches and logs
        // it, and that frame is lost.
        int rotation = Integer.parseInt(Param.getRolateInfo());
        byte[] rotated;
        if (rotation == 90) {
            // NV21 holds a full Y plane of width * height bytes followed by interleaved V/U pairs
            // at half resolution. For 640x480 that is 307200 Y bytes and 460800 bytes in all.
            int ySize = width * height;
            rotated = new byte[ySize * 3 / 2];
            int halfHeight = height >> 1;
            int column = width - 1;
            int pos = 0;
            // The output rows are the source columns from right to left, each read top to bottom,
            // which is a quarter turn counterclockwise. A 4x2 Y plane with rows abcd and efgh
            // becomes dh, cg, bf, ae.
            for (int x = column; x >= 0; x--) {
                for (int y = 0; y < height; y++) {
                    rotated[pos] = frame[width * y + x];
                    pos++;
                }
            }
            // Chroma columns are stepped two at a time from the right. Each V/U pair at (column -
            // 1, column) is copied together, so pair order is kept over the halfHeight chroma
            // rows.
            for (; column > 0; column -= 2) {
                for (int y = 0; y < halfHeight; y++) {
                    int src = width * y + ySize + column;
                    rotated[pos] = frame[src - 1];
                    rotated[pos + 1] = frame[src];
                    pos += 2;
                }
            }
        } else if (rotation == 270) {
            int ySize = width * height;
            int uvPos = ySize * 3 / 2;
            rotated = new byte[uvPos];
            int pos = 0;
            // Here columns go left to right, each read bottom to top, which is a clockwise quarter
            // turn: rows abcd and efgh become ea, fb, gc, hd.
            for (int x = 0; x < width; x++) {
                for (int y = height - 1; y >= 0; y--) {
                    rotated[pos] = frame[y * width + x];
                    pos++;
                }
            }
            // Chroma is filled backward from the last byte. Column x is written and then x - 1 at
            // falling positions, so each pair reads forward in its source order, (x - 1, x).
            uvPos--;
            for (int x = width - 1; x > 0; x -= 2) {
                for (int y = 0; y < height / 2; y++) {
                    int rowStart = y * width + ySize;
                    rotated[uvPos] = frame[rowStart + x];
                    uvPos--;
                    rotated[uvPos] = frame[rowStart + (x - 1)];
                    uvPos--;
                }
            }
        } else {
            // Any other value leaves the frame unrotated.
            WLogger.w("WillVideoEncoder", "other ori:" + rotation);
            rotated = frame;
        }
        // Height is passed before width, which matches the rotated frames, whose width is the
        // source height.
        this.mp4Wrapper.NV21ToTarget(rotated, this.outputBuffer, height, width, this.colorFormat, this.frameFormat, this.scratchBuffer1, this.scratchBuffer2);
        return this.outputBuffer;
    }

    /**
     * Returns false when not recording, when AudioRecord fails to initialise or when setup throws,
     * which is logged.
     */
    public boolean startAudioEncoding(final boolean encodeAudio, int bitRate, int audioSampleRate, int audioSource) {
        if (!this.recording) {
            return false;
        }
        WLogger.d("WillVideoEncoder", "startAudioEncoding:bitRate=" + bitRate + ",sampleRate=" + audioSampleRate + ",audioSrc=" + audioSource);
        // This must be set before any track is added, so that addTrack waits for both the audio
        // and video tracks before starting the muxer; without encoded audio there is no audio track.
        this.audioEnabled = encodeAudio;
        try {
            // If no AAC encoder is found or it cannot be configured, the call throws, and the
            // catch below logs it and returns false.
            this.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
            // The format is AAC LC, mono.
            MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRate, 1);
            audioFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioFormat.setInteger("bitrate", bitRate);
            // 16384 bytes is well above the 2048-byte chunks that the capture task queues.
            audioFormat.setInteger("max-input-size", 16384);
            this.sampleRate = audioSampleRate;
            this.audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Set before the threads start, so early frames are queued normally and not as end of
            // stream.
            this.audioRecording = true;
            // The AudioRecord object exists even when it failed to initialise, so both it and the
            // codec are released here.
            if (!initAudioRecord(audioSource)) {
                this.audioRecord.release();
                this.audioCodec.release();
                return false;
            }
            // The capture thread starts even when encodeAudio is false, so the volume and PCM
            // paths still get audio.
            new Thread(new AudioCaptureTask(this)).start();
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // With encodeAudio false this thread ends at once and adds no audio track.
                    if (encodeAudio) {
                        WLogger.d("WillVideoEncoder", "onAudioStart");
                        try {
                            // A start failure ends this thread with only a log entry, since
                            // startAudioEncoding has already returned true by then.
                            VideoEncoder.this.audioCodec.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            WLogger.e("WillVideoEncoder", "onAudioStart error:" + e.toString());
                            return;
                        }
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        // Cleared here in case an earlier session left it set.
                        VideoEncoder.this.audioEnded = false;
                        while (!VideoEncoder.this.audioEnded) {
                            AudioFrame audioFrame = VideoEncoder.this.audioFrames.poll();
                            // An empty queue is polled again after a 1 ms sleep.
                            if (audioFrame == null) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    WLogger.e("WillVideoEncoder", e.getLocalizedMessage());
                                }
                            } else {
                                try {
                                    byte[] payload = audioFrame.payload;
                                    // A zero startTimestamp means video has not started. Audio
                                    // captured before the video start is dropped before an input
                                    // buffer is taken, so audio timestamps are never earlier than
                                    // the video start and no buffer is kept from the codec.
                                    long videoStartNs = VideoEncoder.this.startTimestamp;
                                    if (videoStartNs == 0) {
                                        WLogger.w("WillVideoEncoder", "video not started!return");
                                        continue;
                                    }
                                    long elapsedNs = audioFrame.timestampNs - videoStartNs;
                                    if (elapsedNs < 0) {
                                        WLogger.w("WillVideoEncoder", "video not started!");
                                        continue;
                                    }
                                    // Waits up to 10 ms. If no input buffer frees up, this chunk
                                    // is lost, because it has already been taken off the queue.
                                    int inputIndex = VideoEncoder.this.audioCodec.dequeueInputBuffer(10000);
                                    if (inputIndex >= 0) {
                                        ByteBuffer inputBuffer = getInputBuffer(BufferType.AudioType, inputIndex);
                                        inputBuffer.clear();
                                        inputBuffer.limit(payload.length);
                                        inputBuffer.put(payload);
                                        // Example: a chunk stamped 25,000,000 ns after the video
                                        // start gets a presentation time of 25,000 µs.
                                        long ptsUs = elapsedNs / 1000;
                                        if (VideoEncoder.this.audioRecording) {
                                            VideoEncoder.this.audioCodec.queueInputBuffer(inputIndex, 0, payload.length, ptsUs, 0);
                                        } else {
                                            // After stopEncoding clears audioRecording, the next
                                            // frame is queued as the end of stream, and the
                                            // loop ends.
                                            WLogger.d("WillVideoEncoder", "End of audio stream");
                                            VideoEncoder.this.audioEnded = true;
                                            VideoEncoder.this.audioCodec.queueInputBuffer(inputIndex, 0, payload.length, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        }
                                        VideoEncoder.this.audioFrameCount++;
                                    }
                                    // The output format change is where the audio track gets
                                    // added.
                                    int outputIndex = VideoEncoder.this.audioCodec.dequeueOutputBuffer(bufferInfo, 10000L);
                                    // At most one output buffer is taken per input chunk, again
                                    // after a wait of up to 10 ms.
                                    if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                            if (outputIndex >= 0) {
                                                // Codec config data has its size zeroed so that it
                                                // is not written as a sample.
                                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                                    WLogger.i("WillVideoEncoder", "\u7f16\u7801\u6570\u636e\u88ab\u6d88\u8d39\uff0caudio BufferInfo\u7684size\u5c5e\u6027\u7f6e0");
                                                    bufferInfo.size = 0;
                                                }
                                                if (bufferInfo.size > 0) {
                                                    ByteBuffer encoded = getOutputBuffer(BufferType.AudioType, outputIndex);
                                                    if (encoded != null) {
                                                        encoded.position(bufferInfo.offset);
                                                        encoded.limit(bufferInfo.offset + bufferInfo.size);
                                                        // Both encoding threads lock the muxer object around
                                                        // writeSampleData.
                                                        synchronized (VideoEncoder.this.muxer) {
                                                            VideoEncoder.this.muxer.writeSampleData(VideoEncoder.this.audioTrackIndex, encoded, bufferInfo);
                                                        }
                                                    }
                                                }
                                                // The buffer goes back to the codec whether or not
                                                // its data was written.
                                                VideoEncoder.this.audioCodec.releaseOutputBuffer(outputIndex, false);
                                            }
                                        } else {
                                            WLogger.d("WillVideoEncoder", "audio INFO_OUTPUT_FORMAT_CHANGED,\u7f16\u7801\u5668\u8f93\u51fa\u7f13\u5b58\u533a\u683c\u5f0f\u6539\u53d8\uff0c\u6dfb\u52a0\u97f3\u9891\u8f68\u9053\u5230\u6df7\u5408\u5668");
                                            addTrack(BufferType.AudioType, VideoEncoder.this.audioCodec.getOutputFormat());
                                        }
                                    } else {
                                        WLogger.i("WillVideoEncoder", "\u83b7\u5f97\u7f16\u7801\u5668\u8f93\u51fa\u7f13\u5b58\u533a\u8d85\u65f6");
                                    }
                                } catch (Exception e) {
                                    // A failure is logged and the loop goes on with the next
                                    // chunk.
                                    e.printStackTrace();
                                    WLogger.e("WillVideoEncoder", e.toString());
                                }
                            }
                        }
                        WLogger.d("WillVideoEncoder", "Audio encoder stop");
                    }
                }
            });
            this.audioThread = thread;
            thread.start();
        } catch (Exception e) {
            WLogger.e("WillVideoEncoder", "startAudioEncoding failed:" + e.toString());
            WLogger.e("WillVideoEncoder", Log.getStackTraceString(e.getCause()));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * From Lollipop on, the codec hands out the buffer by index. Earlier versions index the array
     * from getInputBuffers.
     */
    public final ByteBuffer getInputBuffer(BufferType bufferType, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (bufferType == BufferType.VideoType ? this.videoCodec : this.audioCodec).getInputBuffer(index);
        }
        return bufferType == BufferType.VideoType ? this.videoCodec.getInputBuffers()[index] : this.audioCodec.getInputBuffers()[index];
    }

    /**
     * Same choice as getInputBuffer. The newer call may return null, which the audio path checks.
     */
    public final ByteBuffer getOutputBuffer(BufferType bufferType, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (bufferType == BufferType.VideoType ? this.videoCodec : this.audioCodec).getOutputBuffer(index);
        }
        return bufferType == BufferType.VideoType ? this.videoCodec.getOutputBuffers()[index] : this.audioCodec.getOutputBuffers()[index];
    }

    /**
     * 添加轨道，所需轨道都添加后启动混合器；有音频时先到的一方等待另一方
     */
    public final void addTrack(BufferType bufferType, MediaFormat format) {
        // Everything runs under muxerLock, and wait releases it so the other track's thread can
        // enter.
        synchronized (this.muxerLock) {
            // Once the muxer has started, later format changes add no track.
            if (!this.muxerStarted) {
                if (bufferType == BufferType.VideoType) {
                    this.videoTrackIndex = this.muxer.addTrack(format);
                    this.trackCount++;
                }
                if (bufferType == BufferType.AudioType) {
                    this.audioTrackIndex = this.muxer.addTrack(format);
                    this.trackCount++;
                }
                boolean withAudio = this.audioEnabled;
                // Example with audio: video arrives first, trackCount becomes 1 and that thread
                // waits. Audio then makes it 2, starts the muxer, and notifyAll wakes the video
                // thread. Without audio, the first video track starts the muxer at once.
                if (withAudio && this.trackCount >= 2 || !withAudio && this.trackCount >= 1) {
                    WLogger.d("WillVideoEncoder", "Media muxer is starting..." + bufferType);
                    this.muxer.start();
                    this.muxerStarted = true;
                    this.muxerLock.notifyAll();
                } else if (withAudio) {
                    try {
                        // The wait is not looped, so any notifyAll on muxerLock, including those
                        // in stopEncoding, lets the waiting caller return. Interruption is
                        // ignored.
                        this.muxerLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads sampleRate, so startAudioEncoding sets it first. The record is mono, 16-bit PCM at
     * that rate.
     */
    public final boolean initAudioRecord(int audioSource) {
        // The buffer is twice the minimum, capped at 16384 but never below the minimum. A minimum
        // of 3584 gives 7168; a minimum of 10000 gives 16384.
        int doubledSize = Math.min(16384, (this.minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) * 2);
        int bufferSize = this.minBufferSize;
        if (doubledSize >= bufferSize) {
            bufferSize = doubledSize;
        }
        WLogger.i("WillVideoEncoder", "Audio init\uff1aminAudioSize=" + this.minBufferSize + "\uff0cbufferSize=" + bufferSize);
        this.audioRecord = new AudioRecord(audioSource, this.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // Any state other than STATE_INITIALIZED returns false, and startAudioEncoding then
        // releases the record and the codec.
        int state = this.audioRecord.getState();
        if (state != AudioRecord.STATE_INITIALIZED) {
            WLogger.i("WillVideoEncoder", "Audio recorder init failed:" + state);
            return false;
        }
        return true;
    }

    /**
     * Encodes the oldest queued camera frame: rotates it into the codec's colour format, queues it to
     * the video codec and writes what the codec gives. The first frame starts the video's clock.
     */
    public void encodeVideoFrame() {
        // The frame leaves the queue before the checks, so a frame polled before encoderStarted is
        // set or after stopping is set is lost.
        VideoFrame frame = this.videoFrames.poll();
        if (frame == null || !this.encoderStarted || this.stopping) {
            return;
        }
        // Only the first encoded frame sets the start, and that frame's own presentation time is
        // 0.
        if (this.startTimestamp == 0) {
            this.startTimestamp = frame.timestampNs;
            this.videoStarted = true;
        }
        try {
            // Uses the static frame size shared by all instances.
            byte[] data = rotateFrame(width, height, frame.payload);
            // Waits up to 10 ms. With no free input buffer the frame is skipped, but output is
            // still drained below.
            int inputIndex = this.videoCodec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = getInputBuffer(BufferType.VideoType, inputIndex);
                inputBuffer.clear();
                inputBuffer.put(data);
                // Example: a frame 33,333,333 ns after the first one gets 33,333 µs.
                this.videoCodec.queueInputBuffer(inputIndex, 0, data.length, (frame.timestampNs - this.startTimestamp) / 1000, 0);
                this.videoFrameCount++;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputIndex;
            // Drains every ready output buffer until the codec reports INFO_TRY_AGAIN_LATER, so
            // each call ends with one wait of up to 10 ms.
            while ((outputIndex = this.videoCodec.dequeueOutputBuffer(bufferInfo, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Like the audio thread, this waits in addTrack until the other track is there.
                    addTrack(BufferType.VideoType, this.videoCodec.getOutputFormat());
                } else if (outputIndex >= 0) {
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size > 0) {
                        ByteBuffer encoded = getOutputBuffer(BufferType.VideoType, outputIndex);
                        encoded.position(bufferInfo.offset);
                        encoded.limit(bufferInfo.offset + bufferInfo.size);
                        synchronized (this.muxer) {
                            this.muxer.writeSampleData(this.videoTrackIndex, encoded, bufferInfo);
                        }
                    }
                    // Released whether or not the sample was written.
                    this.videoCodec.releaseOutputBuffer(outputIndex, false);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and only this frame is lost.
            e.printStackTrace();
            WLogger.e("WillVideoEncoder", "encode video frame failed:" + e.toString());
        }
    }

    /**
     * notifyComplete decides whether finishCallback receives outputFile once the muxer is
     * released.
     */
    public void stopEncoding(boolean notifyComplete) {
        WLogger.i("WillVideoEncoder", "Stopping encoding");
        // This is cleared first so the audio thread queues end of stream and exits, which the wait
        // below waits for.
        this.audioRecording = false;
        if (!this.recording) {
            WLogger.w("WillVideoEncoder", "no need work,quit");
            return;
        }
        // Needs both videoCodec and muxer; without them it only logs that encoding never started.
        if (this.videoCodec != null && this.muxer != null) {
            WLogger.i("WillVideoEncoder", "no more frames!");
            // Set before teardown so that encodeVideoFrame stops taking frames.
            this.stopping = true;
            synchronized (this.lock) {
                CountDownLatch countDownLatch = this.stopLatch;
                if (countDownLatch != null && countDownLatch.getCount() > 0) {
                    this.stopLatch.countDown();
                }
            }
            WLogger.d("WillVideoEncoder", "release:" + notifyComplete);
            // The lock is held for the codec and muxer teardown, so addTrack cannot add a track or
            // start the muxer meanwhile, except while the audio thread is waited for.
            synchronized (this.muxerLock) {
                // A stop failure is logged and release still runs.
                if (this.videoCodec != null) {
                    try {
                        this.videoCodec.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        WLogger.w("WillVideoEncoder", "videoEncoder stop failed:" + e.toString());
                    }
                    this.videoCodec.release();
                    this.videoCodec = null;
                    WLogger.d("WillVideoEncoder", "RELEASE Video CODEC");
                }
                if (this.audioCodec != null) {
                    try {
                        // The wait comes before stop because the audio thread must finish with
                        // audioCodec before it is stopped and released. Waiting on muxerLock, not
                        // joining, lets an audio thread that waits in addTrack for the video track
                        // take the lock, leave addTrack and end.
                        while (this.audioThread.isAlive()) {
                            this.muxerLock.notifyAll();
                            // Each pass wakes any waiter and then waits at most 10 ms before
                            // checking again.
                            this.muxerLock.wait(10);
                        }
                        this.audioCodec.stop();
                    } catch (Exception e) {
                        WLogger.w("WillVideoEncoder", e.toString());
                        e.printStackTrace();
                    }
                    this.audioCodec.release();
                    this.audioCodec = null;
                    WLogger.d("WillVideoEncoder", "RELEASE Audio CODEC");
                }
                if (this.muxer != null) {
                    try {
                        // stop throws if the muxer never started. That is logged, and release
                        // still runs.
                        this.muxer.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                        WLogger.e("WillVideoEncoder", "media muxer stop failed:" + e.getLocalizedMessage());
                    }
                    this.muxer.release();
                    if (notifyComplete) {
                        WbWillVideoEncodeFinishCallback wbWillEncodeFinishCallback = this.finishCallback;
                        if (wbWillEncodeFinishCallback != null) {
                            // The callback runs on the calling thread while muxerLock is still
                            // held.
                            wbWillEncodeFinishCallback.onEncodingComplete(this.outputFile);
                        }
                    }
                    // Reset so the next session starts with zero timestamps and counts. With
                    // startTimestamp at zero, the audio thread treats video as not started.
                    this.muxer = null;
                    this.muxerStarted = false;
                    this.videoStarted = false;
                    this.startTimestamp = 0;
                    this.videoFrameCount = 0;
                    this.audioFrameCount = 0;
                    this.outputBuffer = null;
                    this.scratchBuffer1 = null;
                    this.scratchBuffer2 = null;
                    WLogger.d("WillVideoEncoder", "RELEASE MUXER");
                }
            }
            return;
        }
        Log.i("WillVideoEncoder", "Failed to stop encoding since it never started");
    }

}

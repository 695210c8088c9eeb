/*
 * Prepares the recorder's shared VideoEncoder for one recording. Audio encoding starts first, then
 * an MP4 muxer is made at the recorder's output path. If the encoder was built to encode video,
 * the task then sets up the frame buffers, the AVC codec and its color format. Everything is
 * stored on the encoder object and on its static width and height. A failure in the video part
 * only breaks out of the setup block, leaving encoderStarted unset while the task still returns
 * TRUE.
 */
package app.face.will.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.face.will.encode.EncoderParams;
import app.face.will.encode.VideoEncoder;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts audio encoding, creates the MP4 muxer and, when video is on, sets up an AVC encoder. The
 * result is FALSE only if audio encoding fails to start or the muxer can't be made.
 */
public class VideoEncodeTask implements Callable {

    public final VoiceRecorder recorder;

    @Override
    public Object call() throws Exception {
        // recorder.videoEncoder must already be set; if it is null, call() throws
        // NullPointerException.
        VideoEncoder encoder = recorder.videoEncoder;
        if (!encoder.startAudioEncoding(true, 16000, 16000, recorder.params.audioSource)) {
            return Boolean.FALSE;
        }
        EncoderParams params = recorder.params;
        File file = new File(recorder.outputPath);
        int width = params.width;
        int height = params.height;
        int rotation = params.rotation;
        try {
            // Any old file at the path is deleted first. The result is ignored, so a missing file
            // is fine.
            file.delete();
            String canonicalPath = file.getCanonicalPath();
            // A muxer is made only when the encoder has none, so a reused encoder keeps its
            // existing muxer and path.
            if (encoder.muxer == null) {
                encoder.muxer = new MediaMuxer(canonicalPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        WLogger.d("WillVideoEncoder", "startEncoding:" + width + "," + height);
        setup: {
            if (encoder.encodeVideo) {
                // Width and height are static fields, so every VideoEncoder instance shares them.
                VideoEncoder.width = width;
                VideoEncoder.height = height;
                encoder.rotation = rotation;
                // YUV420 frame size
                int frameSize = width * height * 3 / 2;
                // For 640x480 the frame size is 640*480*3/2 = 460800 bytes: a full Y plane plus
                // quarter-size U and V planes. Three buffers of that size are made.
                encoder.outputBuffer = new byte[frameSize];
                encoder.scratchBuffer1 = new byte[frameSize];
                encoder.scratchBuffer2 = new byte[frameSize];
                encoder.outputFile = file;
                try {
                    String canonicalPath = file.getCanonicalPath();
                    WLogger.d("WillVideoEncoder", "new MediaMuxer");
                    // The muxer was normally created above, so this creation runs only if it is
                    // still null.
                    if (encoder.muxer == null) {
                        encoder.muxer = new MediaMuxer(canonicalPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WLogger.w("WillVideoEncoder", "Unable to get path for " + file + "," + e.toString());
                    break setup;
                }
                WLogger.d("WillVideoEncoder", "selectCodec");
                MediaCodecInfo codecInfo = null;
                // Takes the first encoder in the codec list that supports video/avc. The labeled
                // break leaves both loops at once.
                int codecCount = MediaCodecList.getCodecCount();
                search:
                for (int i = 0; i < codecCount; i++) {
                    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                    if (!info.isEncoder()) {
                        continue;
                    }
                    String[] supportedTypes = info.getSupportedTypes();
                    for (int j = 0; j < supportedTypes.length; j++) {
                        if (supportedTypes[j].equalsIgnoreCase("video/avc")) {
                            codecInfo = info;
                            break search;
                        }
                    }
                }
                if (codecInfo == null) {
                    WLogger.e("WillVideoEncoder", "Unable to find an appropriate codec for video/avc");
                    break setup;
                }
                WLogger.i("WillVideoEncoder", "found codec: " + codecInfo.getName());
                // 21 is kept if the capabilities cannot be read or list none of the formats below.
                encoder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                // The first of the five YUV420 variants to appear, in the codec's own listed
                // order, is chosen; the other formats are only logged.
                try {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                    int colorFormat = encoder.colorFormat;
                    for (int format : capabilities.colorFormats) {
                        WLogger.d("WillVideoEncoder", "found colorformat: " + format);
                        // YUV420 planar and semi-planar variants
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                                || format == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                            colorFormat = format;
                            break;
                        }
                    }
                    encoder.colorFormat = colorFormat;
                } catch (Exception e) {
                    e.printStackTrace();
                    WLogger.e("WillVideoEncoder", "Unable to find color format use default");
                    encoder.colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
                try {
                    // Creating the codec by name uses exactly the codec found above.
                    encoder.videoCodec = MediaCodec.createByCodecName(codecInfo.getName());
                    WLogger.d("WillVideoEncoder", "Create videoEncoder createByCodecName");
                } catch (Exception e) {
                    e.printStackTrace();
                    WLogger.w("WillVideoEncoder", "Unable to create MediaCodec " + e.toString());
                    break setup;
                }
                try {
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", VideoEncoder.height,
                            VideoEncoder.width);
                    // The stream is 2000000 bits per second at 25 frames per second, with a key
                    // frame every second. A 10 s answer is about 2.5 MB of video with 10 key
                    // frames.
                    format.setInteger("bitrate", 2000000);
                    format.setInteger("frame-rate", 25);
                    format.setInteger("color-format", encoder.colorFormat);
                    format.setInteger("i-frame-interval", 1);
                    // With no input surface, frames have to be queued as byte buffers in
                    // colorFormat.
                    encoder.videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.videoCodec.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    WLogger.e("WillVideoEncoder", "encoder configure failed:" + e.toString());
                    break setup;
                }
                WLogger.i("WillVideoEncoder",
                        "Initialization complete. Starting encoder..."
                        + Thread.currentThread().getName());
                // Set only when every video step succeeded, because any break out of the setup
                // block skips it.
                encoder.encoderStarted = true;
            }
        }
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // TRUE covers both a full video setup and one that stopped part way.
        return Boolean.TRUE;
    }

    public VideoEncodeTask(VoiceRecorder recorder) {
        this.recorder = recorder;
    }
}

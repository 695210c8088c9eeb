package app.face.will.encode;

import java.io.ByteArrayOutputStream;

/**
 * Collects the answer's PCM samples; with addWavHeader the answer is handed back as a WAV file.
 */
public class PcmRecorder {
    public ByteArrayOutputStream output;
    public final boolean addWavHeader;

    public PcmRecorder(boolean addWavHeader, EncoderParams params) {
        this.addWavHeader = addWavHeader;
    }

    /**
     * The 44-byte header of a 16-bit PCM WAV file: totalLength is the whole file's length, header
     * included.
     */
    public byte[] createWavHeader(long pcmLength, long totalLength, int sampleRate, int channels, long byteRate) {
        byte[] header = new byte[44];
        writeText(header, 0, "RIFF");
        writeInt(header, 4, totalLength - 8, 4);
        writeText(header, 8, "WAVE");
        writeText(header, 12, "fmt ");
        writeInt(header, 16, 16, 4); // size of the fmt chunk
        writeInt(header, 20, 1, 2); // PCM
        writeInt(header, 22, channels, 2);
        writeInt(header, 24, sampleRate, 4);
        writeInt(header, 28, byteRate, 4);
        writeInt(header, 32, channels * 2, 2); // block align
        writeInt(header, 34, 16, 2); // bits per sample
        writeText(header, 36, "data");
        writeInt(header, 40, pcmLength, 4);
        return header;
    }

    private static void writeText(byte[] header, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            header[offset + i] = (byte) text.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV stores its numbers.
     */
    private static void writeInt(byte[] header, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            header[offset + i] = (byte) (value >> (8 * i));
        }
    }
}

package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Assembles 16-bit PCM mono WAV bytes from float PCM samples. */
public final class WavWriter {

    private WavWriter() {}

    /** Builds a complete 16-bit PCM mono WAV file from float PCM samples in [-1, 1]. */
    public static byte[] toWav(float[] audio, int sampleRate) {
        int channels = 1, bitsPerSample = 16;
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = audio.length * blockAlign;
        ByteBuffer buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 'R').put((byte) 'I').put((byte) 'F').put((byte) 'F');
        buf.putInt(36 + dataSize);
        buf.put((byte) 'W').put((byte) 'A').put((byte) 'V').put((byte) 'E');
        buf.put((byte) 'f').put((byte) 'm').put((byte) 't').put((byte) ' ');
        buf.putInt(16);
        buf.putShort((short) 1);
        buf.putShort((short) channels);
        buf.putInt(sampleRate);
        buf.putInt(byteRate);
        buf.putShort((short) blockAlign);
        buf.putShort((short) bitsPerSample);
        buf.put((byte) 'd').put((byte) 'a').put((byte) 't').put((byte) 'a');
        buf.putInt(dataSize);
        for (float sample : audio) {
            float clamped = sample > 1f ? 1f : (sample < -1f ? -1f : sample);
            buf.putShort((short) Math.round(clamped * 32767f));
        }
        return buf.array();
    }

    /** Writes a complete 16-bit PCM mono WAV file from float PCM samples in [-1, 1]. */
    public static void write(ByteArrayOutputStream out, float[] audio, int sampleRate) {
        byte[] wav = toWav(audio, sampleRate);
        out.write(wav, 0, wav.length);
    }
}

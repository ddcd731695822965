/*
 * Buffers written PCM in memory, then emits a canonical 44-byte RIFF/WAVE header followed by the
 * data. Calls must go createWaveFile, then any number of write calls, then closeWaveFile once.
 */
package io.kvh.media.amr.convertwav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes PCM as a WAV file to a stream. The stream can't be rewound, so the samples are kept until
 * closeWaveFile writes the 44-byte header, whose sizes need their count, and then the samples. The
 * caller flushes and closes the stream.
 */
public class WaveWriter {
    private final OutputStream mOutput;
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitsPerSample;
    private ByteArrayOutputStream mData;
    /**
     * Count of PCM bytes buffered since createWaveFile; it becomes the data chunk size and sets
     * the RIFF size.
     */
    public int mBytesWritten = 0;

    public WaveWriter(OutputStream output, int sampleRate, int channels, int bitsPerSample) {
        mOutput = output;
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitsPerSample = bitsPerSample;
    }

    /**
     * Must run before write, which otherwise meets a null buffer; it also discards earlier data,
     * and false means there is no output stream.
     */
    public boolean createWaveFile() {
        mData = new ByteArrayOutputStream();
        mBytesWritten = 0;
        return mOutput != null;
    }

    public void write(byte[] buffer, int offset, int length) {
        mData.write(buffer, offset, length);
        mBytesWritten += length;
    }

    /**
     * Example: 8000 Hz, mono, 16-bit and 16000 bytes give a blockAlign of 2, a byte rate of 16000
     * and a RIFF size of 16036.
     */
    public void closeWaveFile() throws IOException {
        int blockAlign = mChannels * mBitsPerSample / 8;
        mOutput.write(new byte[] { 'R', 'I', 'F', 'F' });
        // 36 counts what follows this field besides the samples: "WAVE", the 24-byte fmt chunk and
        // the 8-byte data chunk header.
        writeInt(36 + mBytesWritten);
        mOutput.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
        // 16 is the size of the PCM fmt chunk body.
        writeInt(16);
        writeShort(1); // PCM
        writeShort(mChannels);
        writeInt(mSampleRate);
        writeInt(mSampleRate * blockAlign);
        writeShort(blockAlign);
        writeShort(mBitsPerSample);
        mOutput.write(new byte[] { 'd', 'a', 't', 'a' });
        writeInt(mBytesWritten);
        mData.writeTo(mOutput);
    }

    // WAV numbers are little-endian.
    private void writeInt(int value) throws IOException {
        // Low half first, as little-endian needs.
        writeShort(value);
        writeShort(value >> 16);
    }

    private void writeShort(int value) throws IOException {
        // OutputStream.write(int) keeps the low 8 bits, so the shift yields the high byte.
        mOutput.write(value);
        mOutput.write(value >> 8);
    }
}

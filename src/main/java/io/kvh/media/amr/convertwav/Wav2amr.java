/*
 * Reads a whole WAV into memory, slices its samples into fixed frames and passes each frame
 * through a native AMR encoder handle. That handle is released at the end even when writing fails.
 */
package io.kvh.media.amr.convertwav;

import io.kvh.media.amr.AmrEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public final class Wav2amr {
    /**
     * Samples are taken to start at byte 44; the header's format fields are not read.
     */
    private static final int WAV_HEADER_SIZE = 44;
    /**
     * 160 samples are 20 ms at 8000 Hz.
     */
    private static final int PCM_FRAME_SIZE = 160;
    /**
     * Room for the largest 12.2 kbit/s frame together with its header byte.
     */
    private static final int MAX_AMR_FRAME_SIZE = 32;

    /**
     * Encodes a 16-bit mono 8000 Hz WAV as AMR: "#!AMR\n", then one frame for each 160 samples (20
     * ms), the last one filled up with silence. The mode is fixed at 12.2 kbit/s without DTX, so
     * every frame is 32 bytes with the same header byte, as Amr2wav expects. A WAV that is missing
     * or unreadable gives no AMR file.
     */
    public static void convertWav(File wavFile, File amrFile) throws IOException {
        byte[] wav;
        try {
            wav = Files.readAllBytes(wavFile.toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Input that is too short for a header, or that does not start with RIFF, returns without
        // creating the AMR file.
        if (wav.length < WAV_HEADER_SIZE || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F') {
            return;
        }
        // asShortBuffer drops an odd trailing byte.
        ShortBuffer samples = ByteBuffer.wrap(wav, WAV_HEADER_SIZE, wav.length - WAV_HEADER_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] pcm = new short[PCM_FRAME_SIZE];
        byte[] frame = new byte[MAX_AMR_FRAME_SIZE];
        long encoder = AmrEncoder.init();
        try (FileOutputStream out = new FileOutputStream(amrFile)) {
            out.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n' });
            while (samples.hasRemaining()) {
                // Zero-filling pads the last short frame with silence: 8100 samples give 51
                // frames, the last with 100 real samples and 60 zeros.
                Arrays.fill(pcm, (short) 0);
                samples.get(pcm, 0, Math.min(PCM_FRAME_SIZE, samples.remaining()));
                int length = AmrEncoder.encode(encoder, AmrEncoder.MR122, pcm, frame);
                out.write(frame, 0, length);
            }
        } finally {
            // Runs even when a write throws, so the native encoder is freed.
            AmrEncoder.exit(encoder);
        }
    }
}

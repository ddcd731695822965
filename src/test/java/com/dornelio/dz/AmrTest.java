/*
 * Checks the AMR round trip end to end. A synthetic tone is written with WaveWriter, encoded with
 * Wav2amr and decoded with Amr2wav; the result's byte layout, header fields, pitch and loudness
 * are then compared with the input. A second test feeds Amr2wav bad input and an unwritable target
 * and expects null.
 */
package com.dornelio.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.kvh.media.amr.convertwav.Amr2wav;
import io.kvh.media.amr.convertwav.FileInfor;
import io.kvh.media.amr.convertwav.Wav2amr;
import io.kvh.media.amr.convertwav.WaveWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Under Robolectric like the rest: the codec's JNI library loads in one sandbox only. */
public class AmrTest extends ScriptTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Zero crossings a second, and the mean amplitude, of 16-bit PCM after the header. */
    private static double[] measure(byte[] wav) {
        // Assumes a 44-byte header; an odd trailing byte is ignored.
        short[] pcm = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        int crossings = 0;
        double sum = 0;
        for (int i = 1; i < pcm.length; i++) {
            // A crossing is counted whenever the sign differs between neighbouring samples.
            crossings += (pcm[i - 1] < 0) != (pcm[i] < 0) ? 1 : 0;
            sum += Math.abs(pcm[i]);
        }
        // The rates assume 8000 samples a second; the 440 Hz tone crosses zero about 880 times a
        // second.
        return new double[] {crossings * 8000.0 / pcm.length, sum / pcm.length};
    }

    @Test
    public void wavToAmrToWavKeepsTheTone() throws Exception {
        File wav = dir.newFile("in.wav");
        // One second at 8000 Hz, 16-bit little-endian: low byte first, then high.
        byte[] tone = new byte[16000];
        for (int i = 0; i < 8000; i++) {
            // A 440 Hz sine at amplitude 8000.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(wav)) {
            WaveWriter writer = new WaveWriter(out, 8000, 1, 16);
            writer.createWaveFile();
            writer.write(tone, 0, tone.length);
            writer.closeWaveFile();
        }
        File amr = dir.newFile("voice.amr");
        Wav2amr.convertWav(wav, amr);
        byte[] frames = Files.readAllBytes(amr.toPath());
        // 8000 samples make exactly 50 frames of 160, each 32 bytes, after the 6-byte magic.
        assertEquals(6 + 50 * 32, frames.length);
        assertEquals("#!AMR\n", new String(frames, 0, 6, "US-ASCII"));
        for (int f = 0; f < 50; f++) {
            // Every frame starts with the same header byte, as Wav2amr's fixed mode gives.
            assertEquals(0x3C, frames[6 + 32 * f]);
        }

        File back = dir.newFile("out.wav");
        FileInfor[] info = Amr2wav.convertAmr(amr, back);
        byte[] decoded = Files.readAllBytes(back.toPath());
        // Each decoded frame is 160 samples of 2 bytes, so the total is 44 + 16000.
        assertEquals(44 + 50 * 320, decoded.length);
        // The second entry of the returned array describes the written WAV.
        assertEquals(decoded.length, info[1].fileSize);
        assertEquals("RIFF", new String(decoded, 0, 4, "US-ASCII"));
        ByteBuffer header = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV offsets: 4 holds the RIFF size, 22 the channels, 24 the sample rate, 34 the
        // bits per sample and 40 the data size.
        assertEquals(36 + 16000, header.getInt(4));
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(8000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(16000, header.getInt(40));
        double[] before = measure(Files.readAllBytes(wav.toPath()));
        double[] after = measure(decoded);
        // AMR is lossy, so pitch must survive within 10% and loudness within 30%.
        assertEquals(before[0], after[0], before[0] * 0.1);
        assertEquals(before[1], after[1], before[1] * 0.3);
    }

    @Test
    public void badAmrOrUnwritableWavGivesNull() throws Exception {
        File amr = dir.newFile("bad.amr");
        // Wrong magic: "#!AMX" instead of "#!AMR".
        Files.write(amr.toPath(), "#!AMX\n0123456789".getBytes("US-ASCII"));
        assertNull(Amr2wav.convertAmr(amr, dir.newFile("out.wav")));

        // A first frame of mode 8 (a silence descriptor), which has no bit rate.
        byte[] sid = new byte[6 + 6 + 32];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, sid, 0, 6);
        sid[6] = 0x44;
        // A second frame with the normal header byte, so the failure comes from the first frame
        // alone.
        sid[12] = 0x3C;
        Files.write(amr.toPath(), sid);
        assertNull(Amr2wav.convertAmr(amr, dir.newFile("sid.wav")));

        // A full disk.
        Files.copy(new File("example/tone.amr").toPath(), amr.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Writes to /dev/full fail with no space left, and that must also give null.
        assertNull(Amr2wav.convertAmr(amr, new File("/dev/full")));
    }
}

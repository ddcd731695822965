/*
 * Converts an AMR audio file into a 16-bit, 8000 Hz, mono WAV stream by decoding it one frame at a
 * time with the native AmrDecoder. convertAmrStream checks the file header, then reads the first
 * frame to learn the frame header byte and length. It then scans for each later frame with that
 * same header, decodes it to 160 PCM samples and writes them through WaveWriter. The header byte
 * and frame length live in static fields set by ReadAMRFrameFirst and read by ReadAMRFrame, so the
 * first must run before the second in each conversion. Both public methods return an array
 * describing the source and the output, or null on failure.
 */
package io.kvh.media.amr.convertwav;

import io.kvh.media.amr.AmrDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Amr2wav {

    private static final int[] sizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
    private static long mNativeAmrDecoder = 0;
    /**
     * Bit rates per mode index 0 to 7. At 50 frames per second, a rate divided by 400 gives
     * payload bytes per frame.
     */
    private static int[] amrEncodeMode = { 4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200 };
    private static int AMR_FRAME_COUNT_PER_SECOND = 50;
    private static int MAX_AMR_FRAME_SIZE = 32;
    private static int PCM_FRAME_SIZE = 160;
    private static int stdFrameSize = 13;
    private static byte stdFrameHeader = 0x61;

    /**
     * Writes the WAV into tmpFile, flushing only on success but always closing it, and returns
     * null if conversion failed.
     */
    public static final FileInfor[] convertAmr(File srcFile, File tmpFile) throws IOException {
        // 创建WAV格式文件
        FileOutputStream fos = new FileOutputStream(tmpFile);
        FileInfor[] fis = convertAmrStream(srcFile, fos);

        if (null != fis) {
            fos.flush();
        }
        fos.close();

        return fis;
    }

    /**
     * Takes bits 3 to 6 of the header as the mode and returns header plus payload bytes. Mode 7:
     * 12200/50/8 = 30.5, rounded to 31, then 31.5 rounds to 32. Mode 0: 11.875 rounds to 12, then
     * 12.5 rounds to 13. Modes 8 to 15 fall outside amrEncodeMode and throw.
     */
    private static int calcAMRFrameSize(byte header) {
        int mode = (header & 0x000000ff);
        mode = (mode & 0x00000078) >> 3;
        int size = amrEncodeMode[mode];
        double frameBytes = myround((double)size/AMR_FRAME_COUNT_PER_SECOND/8);
        return myround(frameBytes+0.5);
    }

    /**
     * 读AMR的第一个音频帧，并确定帧头和帧长
     * @param is java输入流
     * @return 帧数据，读取失败返回null
     */
    private static byte[] ReadAMRFrameFirst(FileInputStream is) {
        byte[] frame = new byte[MAX_AMR_FRAME_SIZE];
        if (is == null)
            return null;

        try {
            int ret = is.read();
            if (ret == -1) {
                return null;
            }

            // Saves this frame's header and length for every later ReadAMRFrame call. A mode index
            // above 7 throws inside calcAMRFrameSize and is caught below, returning null and
            // ending the conversion.
            stdFrameHeader = (byte)(ret&0xFF);
            stdFrameSize = calcAMRFrameSize(stdFrameHeader);
            byte[] data = new byte[stdFrameSize-1];

            ret = is.read(data);
            // A short read means a truncated first frame and aborts.
            if (ret != stdFrameSize-1) {
                return null;
            }

            ret = 0;
            frame[ret++] = convertByte(stdFrameHeader);
            for (int i = 0; i < stdFrameSize-1; i++) {
                frame[ret++] = convertByte(data[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return frame;
    }

    /**
     * 读AMR的一个音频帧
     *
     * @param is
     *            java输入流
     * @param header
     *            帧头，以此头来探索帧是否存在
     * @return 帧数据，读取失败返回null
     */
    private static byte[] ReadAMRFrame(FileInputStream is, byte header) {
        byte[] frame = new byte[MAX_AMR_FRAME_SIZE];
        if (is == null)
            return null;

        try {
            int ret = is.read();
            // Skips bytes until one equals the saved header, so frames with any other header byte
            // are passed over rather than decoded.
            while (ret != -1 && ((byte)ret) != header) {
                ret = is.read();
            }

            if (ret == -1) {
                return null;
            }

            byte[] data = new byte[stdFrameSize-1];
            ret = is.read(data);
            // A truncated last frame returns null, which the caller treats as the end of the file.
            if (ret != stdFrameSize-1) {
                return null;
            }

            ret = 0;
            frame[ret++] = convertByte(header);
            for (int i = 0; i < stdFrameSize-1; i++) {
                frame[ret++] = convertByte(data[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return frame;
    }

    public static final FileInfor[] convertAmrStream(File srcFile, OutputStream os) {
        FileInputStream fis = null;
        byte[] amrHead = new byte[6]; // amr头
        int ret = 0; // 读取到的头部字节数
        int total = 0; // 文件总长度
        int defaultsamplebits = 16;
        int defaultsamplerate = 8000;
        int defaultchannels = 1;

        total = (int) srcFile.length();
        System.out.println(total);

        // finf[0] describes the AMR source with its length and the assumed output format. finf[1]
        // describes the WAV and gets its size only after all frames are written.
        FileInfor[] finf = new FileInfor[2];
        finf[0] = new FileInfor();
        finf[0].fileType = "amr";
        finf[0].fileSize = total;
        finf[0].sampleRate = defaultsamplerate;
        finf[0].bitsPerSample = defaultsamplebits;
        finf[0].channels = defaultchannels;
        try {
            // 创建AMR文件输入流
            fis = new FileInputStream(srcFile);
            // 读取AMR文件头
            ret = fis.read(amrHead, 0, 6);
            System.out.println("开始创建文件！");
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("读入文件错误！");
            return null;
        }

        // 读取的头长度不为6或者头不等于AMR头部就提示错误
        if (ret != 6 || amrHead[0] != '#' || amrHead[1] != '!' || amrHead[2] != 'A' || amrHead[3] != 'M'
                || amrHead[4] != 'R' || amrHead[5] != 0xa) {
            System.out.println("BAD HEADER");
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        // 创建AMR解码器
        mNativeAmrDecoder = AmrDecoder.init();
        System.out.println("开始创建文件1！");
        // From here the native decoder exists, and each return path below calls AmrDecoder.exit on
        // it.
        try {
            finf[1] = new FileInfor();
            finf[1].fileType = "wav";
            finf[1].sampleRate = defaultsamplerate;
            finf[1].bitsPerSample = defaultsamplebits;
            finf[1].channels = defaultchannels;
            WaveWriter mWaveWriter =
                    new WaveWriter(os, finf[1].sampleRate, finf[1].channels, finf[1].bitsPerSample);
            if (!mWaveWriter.createWaveFile()) {
                System.out.println("Failed to createWaveFile.");
                fis.close();
                AmrDecoder.exit(mNativeAmrDecoder);
                return null;
            }

            // One decoded frame: 160 samples, which is 20 ms at 8000 Hz and 50 frames per second.
            short[] decodedata = new short[PCM_FRAME_SIZE];

            // 读取第一帧
            byte[] data = ReadAMRFrameFirst(fis);
            if (null == data) {
                fis.close();
                AmrDecoder.exit(mNativeAmrDecoder);
                return null;
            } else {
                // 解码一个AMR音频帧
                AmrDecoder.decode(mNativeAmrDecoder, data, decodedata);
                int count = 1;
                System.out.println(count);

                // Each sample becomes two bytes, low byte first, giving little-endian 16-bit PCM.
                // For example, 0x1234 is written as 0x34 then 0x12.
                byte[] buffer = new byte[PCM_FRAME_SIZE * 2];
                // 写入到wav文件
                int i = 0;
                for (int index = 0; index < PCM_FRAME_SIZE; index++) {
                    buffer[i] = (byte) ((decodedata[index] >> 0) & 0xff);
                    i++;
                    buffer[i] = (byte) ((decodedata[index] >> 8) & 0xff);
                    i++;
                }

                // 写入到wav文件
                mWaveWriter.write(buffer, 0, buffer.length);

                // 循环解码剩下的帧
                while (true) {
                    // The loop ends at the first failed read, whether at end of file or on a short
                    // frame.
                    data = ReadAMRFrame(fis, stdFrameHeader);
                    if (null == data) {
                        break;
                    } else {
                        // 解码一个AMR音频帧
                        AmrDecoder.decode(mNativeAmrDecoder, data, decodedata);
                        count++;

                        System.out.println(count);

                        buffer = new byte[PCM_FRAME_SIZE * 2];
                        // 写入到wav文件
                        i = 0;
                        for (int index = 0; index < PCM_FRAME_SIZE; index++) {
                            buffer[i] = (byte) ((decodedata[index] >> 0) & 0xff);
                            i++;
                            buffer[i] = (byte) ((decodedata[index] >> 8) & 0xff);
                            i++;
                        }

                        // 写入到wav文件
                        mWaveWriter.write(buffer, 0, buffer.length);
                    }
                }
            }

            // Adds 44, the size of a standard WAV header, to the PCM bytes counted by the writer.
            finf[1].fileSize = 44 + mWaveWriter.mBytesWritten;

            mWaveWriter.closeWaveFile();

            fis.close();
            System.out.println("wav文件写完！");
            AmrDecoder.exit(mNativeAmrDecoder);
        } catch (IOException e) {
            e.printStackTrace();
            AmrDecoder.exit(mNativeAmrDecoder);
            try {
                fis.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return null;
        }

        return finf;
    }

    /**
     * Adds 256 to negative values and casts back. For example, -1 becomes 255 and then -1 again,
     * so the byte returned has the same bits as b.
     */
    private static byte convertByte(byte b)
    {
        int i;
        i = b;
        if (i < 0)
            i = i + 256;
        return (byte) i;
    }

    /**
     * Rounds half up for positive values. For negative ones the int cast truncates toward zero.
     */
    private static int myround(double d){
        return (int)(d + 0.5);
    }
}

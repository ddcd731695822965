// Stand-in for the AMR codec's JNI library that no registry serves: amr_jni.c beside this hands on
// to Debian's libopencore-amrnb.
package io.kvh.media.amr;

public class AmrEncoder {
    static {
        System.loadLibrary("amrcodec");
    }

    /** The 12.2 kbit/s mode. */
    public static final int MR122 = 7;

    /** An encoder without DTX. */
    public static native long init();

    /** Encodes 160 samples into out; returns the frame's length in bytes. */
    public static native int encode(long state, int mode, short[] in, byte[] out);

    public static native void exit(long state);
}

// Stand-in for the AMR codec's JNI library that no registry serves: amr_jni.c beside this hands on
// to Debian's libopencore-amrnb.
package io.kvh.media.amr;

public class AmrDecoder {
    static {
        System.loadLibrary("amrcodec");
    }

    public static native long init();

    /** Decodes one frame (its header byte first) into 160 samples. */
    public static native void decode(long state, byte[] in, short[] out);

    public static native void exit(long state);
}

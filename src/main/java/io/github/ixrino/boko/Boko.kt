package io.github.ixrino.boko

/** JNI bridge around the native Boko conversion library. */
object Boko {
    /**
     * The native library loads on first use of this object, before convert runs.
     */
    init {
        System.loadLibrary("boko_jni")
    }

    /** Converts [input] to [output]. */
    @JvmStatic
    external fun convert(input: String, output: String)
}

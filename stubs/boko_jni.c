/*
 * Stand-in for boko's native library boko_jni, which is served nowhere: Boko.convert copies the
 * book unchanged and converts nothing. It throws java.io.IOException when it cannot read or write.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_io_github_ixrino_boko_Boko_convert(JNIEnv *env, jclass type, jstring input, jstring output) {
    const char *from = (*env)->GetStringUTFChars(env, input, NULL);
    const char *to = (*env)->GetStringUTFChars(env, output, NULL);
    FILE *in = fopen(from, "rb");
    FILE *out = in ? fopen(to, "wb") : NULL;
    int failed = out == NULL;
    char buffer[65536];
    size_t count;
    while (!failed && (count = fread(buffer, 1, sizeof buffer, in)) > 0) {
        failed = fwrite(buffer, 1, count, out) != count;
    }
    failed = failed || ferror(in);
    if (out && fclose(out) != 0) failed = 1;
    if (in) fclose(in);
    if (failed) {
        char message[8192];
        snprintf(message, sizeof message, "boko could not convert %s to %s", from, to);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
    }
    (*env)->ReleaseStringUTFChars(env, input, from);
    (*env)->ReleaseStringUTFChars(env, output, to);
}

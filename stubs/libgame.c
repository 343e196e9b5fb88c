/*
 * Stand-in for the game's native library (libgame.so: the engine and the game, not rebuilt here).
 * It gives the JNI entry points that the Java side calls: CopyResCall's callbacks into the game,
 * each logging its call through android.util.Log (tag "libgame"), and bsdiff.applyPatchToOldApk,
 * which hands the patching to the bspatch program (Debian's package bsdiff).
 */
#include <jni.h>
#include <stdio.h>
#include <sys/wait.h>
#include <unistd.h>

static void log_call(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libgame"),
                                (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_seltenix_xiyou_CopyResCall_copyCompleteCall(JNIEnv *env, jobject self, jint type)
{
    char message[64];
    snprintf(message, sizeof message, "copyCompleteCall(%d)", (int) type);
    log_call(env, message);
}

JNIEXPORT void JNICALL Java_com_seltenix_xiyou_CopyResCall_copySingleFileCall(JNIEnv *env, jobject self)
{
    log_call(env, "copySingleFileCall()");
}

JNIEXPORT void JNICALL Java_com_seltenix_xiyou_CopyResCall_loginSuccCall(JNIEnv *env, jobject self)
{
    log_call(env, "loginSuccCall()");
}

JNIEXPORT void JNICALL Java_com_seltenix_xiyou_CopyResCall_payFinishSuccCall(JNIEnv *env, jobject self)
{
    log_call(env, "payFinishSuccCall()");
}

JNIEXPORT void JNICALL Java_com_seltenix_xiyou_CopyResCall_getPayInfos(JNIEnv *env, jobject self)
{
    log_call(env, "getPayInfos()");
}

/* Runs "bspatch old new patch"; 0 on success, non-zero on failure. */
JNIEXPORT jint JNICALL Java_com_seltenix_xiyou_bsdiff_applyPatchToOldApk(JNIEnv *env, jobject self,
        jstring oldApkPath, jstring newApkPath, jstring patchPath)
{
    const char *oldPath = (*env)->GetStringUTFChars(env, oldApkPath, NULL);
    const char *newPath = (*env)->GetStringUTFChars(env, newApkPath, NULL);
    const char *patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        execlp("bspatch", "bspatch", oldPath, newPath, patch, (char *) NULL);
        _exit(127);
    }
    if (pid > 0 && waitpid(pid, &status, 0) == pid)
        status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    (*env)->ReleaseStringUTFChars(env, oldApkPath, oldPath);
    (*env)->ReleaseStringUTFChars(env, newApkPath, newPath);
    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    return status;
}

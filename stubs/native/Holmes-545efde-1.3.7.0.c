/*
 * Stand-in for the anti-spam SDK's native library libHolmes-545efde-1.3.7.0.so, which can't be
 * had here. It does the plain work NativeModuleImpl's callers expect: collectDeviceInfo puts the
 * payload into the output object unencrypted (under "data"), SaveID keeps the server's id per key
 * in a file under the app's files dir (ReadID reads it back, GetQid gives the last one saved),
 * get_version names the library's version. There is no native crash handler: initXCrash does
 * nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char files_dir[512];
static char last_id[256];

static void id_path(JNIEnv *env, jstring key, char *out, size_t len) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    snprintf(out, len, "%s/.holmes_id_%s", files_dir, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_init(JNIEnv *env, jclass cls, jobject context, jstring proxyid) {
    jclass ctx = (*env)->GetObjectClass(env, context);
    jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, ctx, "getFilesDir", "()Ljava/io/File;"));
    if (dir == NULL) return;
    jstring path = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(files_dir, sizeof files_dir, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_initXCrash(JNIEnv *env, jclass cls, jint version, jstring packageName) {
}

JNIEXPORT void JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_collectDeviceInfo(JNIEnv *env, jclass cls, jobject context, jobject payload, jobject out) {
    jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;");
    (*env)->CallObjectMethod(env, out, put, (*env)->NewStringUTF(env, "data"), payload);
}

JNIEXPORT void JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_SaveID(JNIEnv *env, jclass cls, jstring qcid, jstring key) {
    char path[800];
    const char *id = (*env)->GetStringUTFChars(env, qcid, NULL);
    snprintf(last_id, sizeof last_id, "%s", id);
    (*env)->ReleaseStringUTFChars(env, qcid, id);
    id_path(env, key, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f == NULL) return;
    fputs(last_id, f);
    fclose(f);
}

JNIEXPORT jstring JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_ReadID(JNIEnv *env, jclass cls, jstring key) {
    char path[800], id[256] = "";
    id_path(env, key, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (f != NULL) {
        if (fgets(id, sizeof id, f) == NULL) id[0] = 0;
        fclose(f);
    }
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_GetQid(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, last_id);
}

JNIEXPORT jstring JNICALL Java_com_qihoo_antispam_holmes_NativeModuleImpl_get_1version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.3.7.0");
}

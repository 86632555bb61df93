/*
 * Stand-in for libloquax_android.so, the app's native engine, which can't be had here.
 * It exports Native's methods and hands each call, unchanged, to the Java stand-in engine
 * stub.engine.Engine (stubs/java), which does the work.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    /* Called from a native method, so FindClass uses the class loader of Native. */
    return (*env)->FindClass(env, "stub/engine/Engine");
}

static jmethodID method(JNIEnv *env, jclass type, const char *name, const char *signature) {
    return type == NULL ? NULL : (*env)->GetStaticMethodID(env, type, name, signature);
}

JNIEXPORT jbyteArray JNICALL
Java_network_leviculum_loquax_Native_start(JNIEnv *env, jclass native, jbyteArray request) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "start", "([B)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, type, m, request);
}

JNIEXPORT jbyteArray JNICALL
Java_network_leviculum_loquax_Native_nextEvent(JNIEnv *env, jclass native, jint timeoutMs) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "nextEvent", "(I)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, type, m, timeoutMs);
}

JNIEXPORT jbyteArray JNICALL
Java_network_leviculum_loquax_Native_command(JNIEnv *env, jclass native, jbyteArray command) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "command", "([B)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, type, m, command);
}

JNIEXPORT jbyteArray JNICALL
Java_network_leviculum_loquax_Native_query(JNIEnv *env, jclass native, jbyteArray query) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "query", "([B)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, type, m, query);
}

JNIEXPORT jbyteArray JNICALL
Java_network_leviculum_loquax_Native_renderMapInto(JNIEnv *env, jclass native, jbyteArray scene, jobject bitmap) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "renderMapInto", "([BLandroid/graphics/Bitmap;)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, type, m, scene, bitmap);
}

JNIEXPORT void JNICALL
Java_network_leviculum_loquax_Native_stop(JNIEnv *env, jclass native) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "stop", "()V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, type, m);
}

JNIEXPORT jstring JNICALL
Java_network_leviculum_loquax_Native_scan(JNIEnv *env, jclass native, jbyteArray lum,
                                          jint width, jint height, jint rowStride) {
    jclass type = engine(env);
    jmethodID m = method(env, type, "scan", "([BIII)Ljava/lang/String;");
    return m == NULL ? NULL
                     : (jstring) (*env)->CallStaticObjectMethod(env, type, m, lum, width, height, rowStride);
}

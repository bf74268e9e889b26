/*
 * Stand-in for the native cpkjni library (see README). It does no work of its own: every
 * Java_cpk_com_jni_CPK_<Method> passes its arguments unchanged to the static method <Method> of
 * the Java stand-in class CPKStandIn (stubs/java) and returns what that returns.
 */
#include <jni.h>

#define FORWARD(type, Call, name, sig, params, ...) \
    JNIEXPORT type JNICALL Java_cpk_com_jni_CPK_##name params { \
        jclass standIn = (*env)->FindClass(env, "CPKStandIn"); \
        jmethodID method = standIn ? (*env)->GetStaticMethodID(env, standIn, #name, sig) : NULL; \
        return method ? (*env)->CallStatic##Call##Method(env, standIn, method, ##__VA_ARGS__) : 0; \
    }

typedef jbyteArray B;

FORWARD(jobject, Object, GetJNIVersion, "()[B", (JNIEnv *env, jclass k))
FORWARD(jint, Int, VerifyData, "([B[BI[BI)I", (JNIEnv *env, jclass k, B a, B b, jint c, B d, jint e), a, b, c, d, e)
FORWARD(jint, Int, VerifyFile, "([B[B[BI)I", (JNIEnv *env, jclass k, B a, B b, B c, jint d), a, b, c, d)
FORWARD(jobject, Object, GetSignerId, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, GetSignTime, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, GetSignMatrixId, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, EncryptData, "([B[B[BI)[B", (JNIEnv *env, jclass k, B a, B b, B c, jint d), a, b, c, d)
FORWARD(jint, Int, EncryptFile, "([B[[B[[BI[B[B)I",
        (JNIEnv *env, jclass k, B a, jobjectArray b, jobjectArray c, jint d, B e, B f), a, b, c, d, e, f)
FORWARD(jobject, Object, GetEncId, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, GetEncMatrixId, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, SymEncrypt, "([B[BI[BI)[B", (JNIEnv *env, jclass k, B a, B b, jint c, B d, jint e), a, b, c, d, e)
FORWARD(jobject, Object, SymDecrypt, "([B[BI[BI)[B", (JNIEnv *env, jclass k, B a, B b, jint c, B d, jint e), a, b, c, d, e)
FORWARD(jobject, Object, Hash, "([B[BI)[B", (JNIEnv *env, jclass k, B a, B b, jint c), a, b, c)
FORWARD(jobject, Object, GenDE, "([BI[BI)[[B", (JNIEnv *env, jclass k, B a, jint b, B c, jint d), a, b, c, d)
FORWARD(jobject, Object, EcPointEx, "([BI[BI)[B", (JNIEnv *env, jclass k, B a, jint b, B c, jint d), a, b, c, d)
FORWARD(jobject, Object, Base64Encode, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, Base64Decode, "([BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)

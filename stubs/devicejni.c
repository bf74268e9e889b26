/*
 * Stand-in for the native libraries of the four hardware tokens (see README): compiled once per
 * device with -DDEVICE=UKey, TCard, SCard or SKey into libukeyjni.so, libtcardjni.so,
 * libscardjni.so and libskeyjni.so. It does no work of its own: every
 * Java_cpk_com_jni_<DEVICE>_<Method> passes the device's name and then its arguments unchanged to
 * the static method <Method> of the Java stand-in class DeviceStandIn (stubs/java), and returns
 * what that returns.
 */
#include <jni.h>

#define TEXT_(x) #x
#define TEXT(x) TEXT_(x)
#define JOIN_(device, name) Java_cpk_com_jni_##device##_##name
#define JOIN(device, name) JOIN_(device, name)

#define FORWARD(type, Call, name, sig, params, ...) \
    JNIEXPORT type JNICALL JOIN(DEVICE, name) params { \
        jclass standIn = (*env)->FindClass(env, "DeviceStandIn"); \
        jmethodID method = standIn ? (*env)->GetStaticMethodID(env, standIn, #name, "(Ljava/lang/String;" sig) : NULL; \
        jstring device = (*env)->NewStringUTF(env, TEXT(DEVICE)); \
        return method ? (*env)->CallStatic##Call##Method(env, standIn, method, device, ##__VA_ARGS__) : 0; \
    }

typedef jbyteArray B;

JNIEXPORT void JNICALL JOIN(DEVICE, Close)(JNIEnv *env, jclass k) {
    jclass standIn = (*env)->FindClass(env, "DeviceStandIn");
    jmethodID method = standIn ? (*env)->GetStaticMethodID(env, standIn, "Close", "(Ljava/lang/String;)V") : NULL;
    if (method) (*env)->CallStaticVoidMethod(env, standIn, method, (*env)->NewStringUTF(env, TEXT(DEVICE)));
}

FORWARD(jobject, Object, GetJNIVersion, ")[B", (JNIEnv *env, jclass k))
FORWARD(jobject, Object, GetSn, ")[B", (JNIEnv *env, jclass k))
FORWARD(jobject, Object, Open, "I[BI)[I", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jint, Int, ModifyPin, "I[BI[BI)I", (JNIEnv *env, jclass k, jint a, B b, jint c, B d, jint e), a, b, c, d, e)
FORWARD(jint, Int, UnlockPin, "I)I", (JNIEnv *env, jclass k, jint a), a)
FORWARD(jobject, Object, PinStatus, ")[I", (JNIEnv *env, jclass k))
FORWARD(jint, Int, CreateFile, "II[BII)I", (JNIEnv *env, jclass k, jint a, jint b, B c, jint d, jint e), a, b, c, d, e)
FORWARD(jint, Int, WriteFile, "[BI[BI)I", (JNIEnv *env, jclass k, B a, jint b, B c, jint d), a, b, c, d)
FORWARD(jobject, Object, ReadFile, "[BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jint, Int, DeleteFile, "[BI)I", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, GetRandom, "I)[B", (JNIEnv *env, jclass k, jint a), a)
FORWARD(jobject, Object, GetKeyId, "I)[B", (JNIEnv *env, jclass k, jint a), a)
FORWARD(jobject, Object, GetCertId, "I)[B", (JNIEnv *env, jclass k, jint a), a)
FORWARD(jobject, Object, GetMatrixId, "I)[B", (JNIEnv *env, jclass k, jint a), a)
FORWARD(jobject, Object, Sign, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jobject, Object, SignFile, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jobject, Object, Decrypt, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jint, Int, DecryptFile, "I[B[B)I", (JNIEnv *env, jclass k, jint a, B b, B c), a, b, c)
FORWARD(jobject, Object, SM1Encrypt, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jobject, Object, SM1Decrypt, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jobject, Object, SHA1, "[BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, CalDHKey, "[BI[BII)[B", (JNIEnv *env, jclass k, B a, jint b, B c, jint d, jint e), a, b, c, d, e)
FORWARD(jobject, Object, OpenDE, "I[BI)[B", (JNIEnv *env, jclass k, jint a, B b, jint c), a, b, c)
FORWARD(jobject, Object, ReadSymKey, "[BI)[B", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, QueryAuth, "[BI)[I", (JNIEnv *env, jclass k, B a, jint b), a, b)
FORWARD(jobject, Object, GenKeyCard, "[BII)[B", (JNIEnv *env, jclass k, B a, jint b, jint c), a, b, c)
FORWARD(jobject, Object, MakeEnvelope, "[B[BI[B)[B", (JNIEnv *env, jclass k, B a, B b, jint c, B d), a, b, c, d)

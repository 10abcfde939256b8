/*
 * Stand-in for the native game engine libnativemodule, which this build does not have.
 * It gives every native method of com.solbelia.jnicall a body so the Java side loads and runs:
 * it keeps the jnicall object from nativeInit and the values it is handed, and draws nothing.
 * No billing key is made: nativeGetPublicKey gives an empty key, nativeEncrypt hands its input back.
 */
#include <jni.h>

static jobject engine = NULL;
static int screen_w, screen_h, paused, font_tex_count;

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeInit(JNIEnv *env, jobject self)
{
	if (engine != NULL)
		(*env)->DeleteGlobalRef(env, engine);
	engine = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativePause(JNIEnv *env, jobject self) { paused = 1; }

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeResume(JNIEnv *env, jobject self) { paused = 0; }

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeSuspend(JNIEnv *env, jobject self) { paused = 1; }

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeResize(JNIEnv *env, jobject self, jint w, jint h)
{
	screen_w = w;
	screen_h = h;
}

JNIEXPORT jint JNICALL Java_com_solbelia_jnicall_nativeRender(JNIEnv *env, jobject self, jint no_draw,
	jint ix, jint iy, jint lx, jint ly, jboolean real)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeUpdateGsensor(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativePressMenu(JNIEnv *env, jobject self, jint menu) {}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativePressBack(JNIEnv *env, jobject self, jint back) {}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeSetAppPath(JNIEnv *env, jclass cls, jstring path, jint os_version) {}

JNIEXPORT jstring JNICALL Java_com_solbelia_jnicall_nativeEncrypt(JNIEnv *env, jclass cls, jstring data)
{
	return data;
}

JNIEXPORT jstring JNICALL Java_com_solbelia_jnicall_nativeGetPublicKey(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_solbelia_jnicall_nativeSetFontTexInfo(JNIEnv *env, jclass cls, jintArray ids,
	jint width, jint height, jint size)
{
	font_tex_count = ids == NULL ? 0 : (*env)->GetArrayLength(env, ids);
}

/*
 * Stand-in for the native game engine (libgame.so), which is not rebuilt here.
 * It implements the native methods of com.talronex.bigslots.googleplay.JavaJniLibs and
 * prints each call with its arguments through the JVM's System.out, so runs and tests see
 * what the Java bridge hands to the engine.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
}

static const char *utf(JNIEnv *env, jstring s)
{
	return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static void sayStrings(JNIEnv *env, const char *name, jstring a, jstring b, const char *tail)
{
	char line[4096];
	const char *ca = utf(env, a), *cb = utf(env, b);
	if (b == NULL && tail == NULL)
		snprintf(line, sizeof line, "engine: %s(%s)", name, ca ? ca : "null");
	else
		snprintf(line, sizeof line, "engine: %s(%s, %s%s)", name, ca ? ca : "null", cb ? cb : "null", tail ? tail : "");
	release(env, a, ca);
	release(env, b, cb);
	say(env, line);
}

#define BRIDGE(name) JNIEXPORT void JNICALL Java_com_talronex_bigslots_googleplay_JavaJniLibs_##name

BRIDGE(nativeFetchAllProductsCompleted)(JNIEnv *env, jclass cls, jstring info)
{
	sayStrings(env, "nativeFetchAllProductsCompleted", info, NULL, NULL);
}

BRIDGE(nativePurchaseProductCompleted)(JNIEnv *env, jclass cls, jstring info)
{
	sayStrings(env, "nativePurchaseProductCompleted", info, NULL, NULL);
}

BRIDGE(nativeConsumeProductCompleted)(JNIEnv *env, jclass cls, jstring product, jstring productId)
{
	sayStrings(env, "nativeConsumeProductCompleted", product, productId, "");
}

BRIDGE(nativeBeldaviaPurchaseCompleted)(JNIEnv *env, jclass cls, jstring orderId, jstring itemId)
{
	sayStrings(env, "nativeBeldaviaPurchaseCompleted", orderId, itemId, "");
}

BRIDGE(nativeBeldaviaPurchaseError)(JNIEnv *env, jclass cls, jstring orderId, jstring itemId, jint reason)
{
	char tail[32];
	snprintf(tail, sizeof tail, ", %d", (int) reason);
	sayStrings(env, "nativeBeldaviaPurchaseError", orderId, itemId, tail);
}

BRIDGE(nativeConsumeProductError)(JNIEnv *env, jclass cls, jint responseCode, jstring message)
{
	char line[4096];
	const char *cm = utf(env, message);
	snprintf(line, sizeof line, "engine: nativeConsumeProductError(%d, %s)", (int) responseCode, cm ? cm : "null");
	release(env, message, cm);
	say(env, line);
}

BRIDGE(nativeUserReport)(JNIEnv *env, jclass cls)
{
	say(env, "engine: nativeUserReport()");
}

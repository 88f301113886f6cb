/* Stand-in for the Cocos2d-x engine's native library "game" (the engine is not here):
 * Game.resultInput prints the text it got on Java's System.out. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_peldetec_game_Game_resultInput(JNIEnv *env, jclass cls, jstring text) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
			"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, text);
}

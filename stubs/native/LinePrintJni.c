/*
 * Stand-in for libLinePrintJni, the maker's JNI bridge to its native print engine, which can't be
 * had. It hands each JSON-RPC request to the engine stand-in, stubs.PrintEngine, found through
 * the class loader of LinePrintService.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_elrono_print_service_LinePrintService_nativeInitialize(JNIEnv *env, jclass cls,
                                                                jboolean test_already_initialized)
{
}

JNIEXPORT jstring JNICALL
Java_com_elrono_print_service_LinePrintService_nativeExecute(JNIEnv *env, jclass cls, jstring request)
{
    jclass engine = (*env)->FindClass(env, "stubs/PrintEngine");
    if (engine == NULL)
        return NULL; /* the pending exception reaches the caller */
    jmethodID execute = (*env)->GetStaticMethodID(env, engine, "execute",
                                                  "(Ljava/lang/String;)Ljava/lang/String;");
    if (execute == NULL)
        return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, engine, execute, request);
}

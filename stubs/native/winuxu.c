/*
 * Stand-in for libwinuxu, the maker's native IPC runtime, which can't be had. IPCService gets the
 * runtime's binder from it, a plain android.os.Binder here, and GetClientIBinder hands it the
 * binder of the bound service, which it keeps until it is cleared.
 */
#include <jni.h>

static jobject s_ipcService = NULL;

JNIEXPORT jobject JNICALL
Java_com_elrono_winux_ipc_IPCService_GetNativeIPCService(JNIEnv *env, jobject thiz)
{
    jclass binder = (*env)->FindClass(env, "android/os/Binder");
    if (binder == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, binder, "<init>", "()V");
    if (init == NULL)
        return NULL;
    return (*env)->NewObject(env, binder, init);
}

JNIEXPORT void JNICALL
Java_com_elrono_winux_ipc_GetClientIBinder_ClearNativeIPCService(JNIEnv *env, jobject thiz)
{
    if (s_ipcService != NULL) {
        (*env)->DeleteGlobalRef(env, s_ipcService);
        s_ipcService = NULL;
    }
}

JNIEXPORT void JNICALL
Java_com_elrono_winux_ipc_GetClientIBinder_SetNativeIPCService(JNIEnv *env, jobject thiz, jobject svrObj)
{
    Java_com_elrono_winux_ipc_GetClientIBinder_ClearNativeIPCService(env, thiz);
    if (svrObj != NULL)
        s_ipcService = (*env)->NewGlobalRef(env, svrObj);
}

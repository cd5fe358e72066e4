/*
 * Stand-in for elneno.dll, the JNI bridge between io.elneno.jni.CefLib and Chromium (CEF),
 * which cannot be had here. Each native method of CefLib hands its arguments to the static
 * method of the same name and signature in the stand-in browser io.elneno.stub.StubCef and
 * returns its result. Built with gcc by the Maven build into the test class path only.
 */
#include <jni.h>

static jclass stub;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    jclass found = (*env)->FindClass(env, "io/elneno/stub/StubCef");
    if (found == NULL) {
        return JNI_ERR;
    }
    stub = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_8;
}

#define HANDLER(type) "(Lio/elneno/jni/handler/" type ";)V"
#define UNPAREN(...) __VA_ARGS__

/* params: the parameters after env and cls, in parentheses, each with a leading comma. */
/* A CefLib method that returns a value of JNI type ret, called through CallStatic<kind>Method. */
#define FORWARD(ret, kind, name, sig, params, ...)                                      \
    JNIEXPORT ret JNICALL Java_io_elneno_jni_CefLib_##name(JNIEnv *env, jclass cls UNPAREN params) { \
        jmethodID m = (*env)->GetStaticMethodID(env, stub, #name, sig);                \
        return m ? (*env)->CallStatic##kind##Method(env, stub, m, ##__VA_ARGS__) : (ret) 0; \
    }

#define FORWARD_VOID(name, sig, params, ...)                                            \
    JNIEXPORT void JNICALL Java_io_elneno_jni_CefLib_##name(JNIEnv *env, jclass cls UNPAREN params) { \
        jmethodID m = (*env)->GetStaticMethodID(env, stub, #name, sig);                \
        if (m) (*env)->CallStaticVoidMethod(env, stub, m, ##__VA_ARGS__);               \
    }

#define FORWARD_SETTER(name, type) FORWARD_VOID(name, HANDLER(type), (, jobject handler), handler)

FORWARD_VOID(init, "(Lio/elneno/jni/CefSetting;)V", (, jobject setting), setting)
FORWARD_VOID(shutdown, "()V", ())
FORWARD(jlong, Long, createBrowser, "()J", ())
FORWARD(jlong, Long, closeBrowser, "(J)J", (, jlong id), id)
FORWARD_VOID(showDevTools, "(J)V", (, jlong id), id)
FORWARD_VOID(doMessageLoopWork, "()V", ())
FORWARD(jobject, Object, getVersion, "()Lio/elneno/jni/CefVersion;", ())

FORWARD_SETTER(setLoadHandler, "LoadHandler")
FORWARD_SETTER(setRenderHandler, "RenderHandler")
FORWARD_SETTER(setMessageRouterHandler, "MessageRouterHandler")
FORWARD_SETTER(setDisplayHandler, "DisplayHandler")
FORWARD_SETTER(setResourceHandler, "ResourceHandler")
FORWARD_SETTER(setContextMenuHandler, "ContextMenuHandler")
FORWARD_SETTER(setDownloadHandler, "DownloadHandler")
FORWARD_SETTER(setLifeSpanHandler, "LifeSpanHandler")
FORWARD_SETTER(setRequestHandler, "RequestHandler")

FORWARD_VOID(setZoomLevel, "(JD)V", (, jlong id, jdouble level), id, level)
FORWARD_VOID(loadUrl, "(JLjava/lang/String;)V", (, jlong id, jstring url), id, url)
FORWARD_VOID(executeJavaScript, "(JLjava/lang/String;)V", (, jlong id, jstring js), id, js)
FORWARD_VOID(addCss, "(JLjava/lang/String;)V", (, jlong id, jstring css), id, css)
FORWARD_VOID(loadString, "(JLjava/lang/String;Ljava/lang/String;)V", (, jlong id, jstring content, jstring url), id, content, url)
FORWARD_VOID(reload, "(J)V", (, jlong id), id)
FORWARD_VOID(goForward, "(J)V", (, jlong id), id)
FORWARD_VOID(goBack, "(J)V", (, jlong id), id)
FORWARD_VOID(stopLoad, "(J)V", (, jlong id), id)
FORWARD(jlong, Long, getMainFrame, "(J)J", (, jlong id), id)
FORWARD(jobject, Object, getMainFrameUrl, "(J)Ljava/lang/String;", (, jlong id), id)
FORWARD_VOID(resize, "(JII)V", (, jlong id, jint width, jint height), id, width, height)

FORWARD_VOID(sendMouseClickEvent, "(JIIIZ)V", (, jlong id, jint x, jint y, jint type, jboolean up), id, x, y, type, up)
FORWARD_VOID(sendMouseMoveEvent, "(JIIIZ)V", (, jlong id, jint x, jint y, jint flags, jboolean buffering), id, x, y, flags, buffering)
FORWARD_VOID(sendMouseWheelEvent, "(JIIII)V", (, jlong id, jint x, jint y, jint dx, jint dy), id, x, y, dx, dy)
FORWARD_VOID(dragTargetDragEnter, "(JIILjava/lang/String;)V", (, jlong id, jint x, jint y, jstring text), id, x, y, text)
FORWARD_VOID(dragTargetDragOver, "(JII)V", (, jlong id, jint x, jint y), id, x, y)
FORWARD_VOID(dragTargetDrop, "(JII)V", (, jlong id, jint x, jint y), id, x, y)
FORWARD_VOID(sendKeyEvent, "(JIIIIZ)V", (, jlong id, jint type, jint modifiers, jint code, jint nativeCode, jboolean sysChar), id, type, modifiers, code, nativeCode, sysChar)

FORWARD_VOID(javaQuerySuccess, "(JLjava/lang/String;)V", (, jlong queryId, jstring response), queryId, response)
FORWARD_VOID(javaQueryFailure, "(JILjava/lang/String;)V", (, jlong queryId, jint code, jstring message), queryId, code, message)

/*
 * Stand-in for the absent native core library: every JNI function forwards to a
 * static method of the Java stand-in (stubs/java), with the receiver first, then
 * the same arguments, and returns its result. A Java exception stays pending and
 * is thrown in the caller.
 */
#ifndef XMLCORE_H
#define XMLCORE_H

#include <jni.h>

#define XC_METHOD(cname, name, sig, fail) \
    jclass c_ = (*env)->FindClass(env, cname); \
    if (c_ == NULL) return fail; \
    jmethodID m_ = (*env)->GetStaticMethodID(env, c_, name, sig); \
    if (m_ == NULL) return fail;

/* Forwards to a static method returning Type (Object, Long, Int, Boolean, ...). */
#define XC_FORWARD(Type, fail, cname, name, sig, ...) \
    XC_METHOD(cname, name, sig, fail) \
    return (*env)->CallStatic##Type##Method(env, c_, m_, __VA_ARGS__);

/* Forwards to a static void method. */
#define XC_FORWARD_VOID(cname, name, sig, ...) \
    XC_METHOD(cname, name, sig, ) \
    (*env)->CallStaticVoidMethod(env, c_, m_, __VA_ARGS__);

#endif

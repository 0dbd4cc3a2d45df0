/*
 * Stand-in for the native client library: the functions of each .c file here forward every
 * native method of one JNI class of the project to a static Java method of the same name in the
 * stand-in class STANDIN (under stubs/src/main/java), with the object first for instance
 * methods. What that method returns or throws reaches the caller as usual.
 */
#include <jni.h>

static jclass standin_class(JNIEnv *env)
{
  static jclass cls = NULL;
  if (cls == NULL) {
    jclass local = (*env)->FindClass(env, STANDIN);
    if (local == NULL)
      return NULL;
    cls = (jclass) (*env)->NewGlobalRef(env, local);
  }
  return cls;
}

/* Looks the Java method up and calls it; a missing class or method leaves its error pending. */
#define FWD(Kind, name, sig, ...) \
  jclass c = standin_class(env); \
  jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
  if (m == NULL) \
    return 0; \
  return (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__)

#define FWDV(name, sig, ...) \
  jclass c = standin_class(env); \
  jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
  if (m != NULL) \
    (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__)

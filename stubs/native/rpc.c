/*
 * Stand-in for the native library behind com.galvitor.fs.Rpc: each native method forwards to the
 * static method of the same name in com.galvitor.standin.RpcNatives (stubs/src/main/java),
 * the object first for instance methods. See forward.h.
 */
#define STANDIN "com/galvitor/standin/RpcNatives"
#include "forward.h"

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_Rpc_createBindingForIps(JNIEnv *env, jclass cls, jintArray a0, jint a1, jstring a2, jint a3)
{ FWD(Long, "createBindingForIps", "([IILjava/lang/String;I)J", a0, a1, a2, a3); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_Rpc_createBindingForIpsWithSrcPort(JNIEnv *env, jclass cls, jintArray a0, jint a1, jint a2, jstring a3, jint a4)
{ FWD(Long, "createBindingForIpsWithSrcPort", "([IIILjava/lang/String;I)J", a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_Rpc_initialize(JNIEnv *env, jclass cls, jint a0, jint a1, jstring a2)
{ FWD(Int, "initialize", "(IILjava/lang/String;)I", a0, a1, a2); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_Rpc_sendRequest(JNIEnv *env, jclass cls, jlong a0, jint a1, jint a2, jobject a3)
{ FWD(Object, "sendRequest", "(JIILcom/google/protobuf/MessageLite;)[B", a0, a1, a2, a3); }

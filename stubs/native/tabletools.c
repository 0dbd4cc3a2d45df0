/*
 * Stand-in for the native library behind com.galvitor.fs.jni.MapRTableTools: each native method forwards to the
 * static method of the same name in com.galvitor.standin.TableNatives (stubs/src/main/java),
 * the object first for instance methods. See forward.h.
 */
#define STANDIN "com/galvitor/standin/TableNatives"
#include "forward.h"

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_AppendRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2, jboolean a3, jboolean a4)
{ FWD(Int, "AppendRPC", "(JJLcom/galvitor/fs/jni/MapRPut;ZZ)I", a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_BulkLoaderAppend(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2, jobjectArray a3)
{ FWD(Int, "BulkLoaderAppend", "(JJJ[Lcom/galvitor/fs/jni/MapRPut;)I", a0, a1, a2, a3); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_BulkLoaderClose(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Int, "BulkLoaderClose", "(JJJ)I", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_CheckAndPutOrDeleteRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jbyteArray a2, jboolean a3, jint a4, jbyteArray a5, jbyteArray a6, jobject a7, jboolean a8)
{ FWD(Int, "CheckAndPutOrDeleteRPC", "(JJ[BZI[B[BLcom/galvitor/fs/jni/MapRPut;Z)I", a0, a1, a2, a3, a4, a5, a6, a7, a8); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_FlushPuts(JNIEnv *env, jclass cls, jlong a0, jlong a1)
{ FWD(Int, "FlushPuts", "(JJ)I", a0, a1); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_FreeArena(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Int, "FreeArena", "(JJJ)I", a0, a1, a2); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetBulkLoader(JNIEnv *env, jclass cls, jlong a0, jlong a1, jbyteArray a2)
{ FWD(Long, "GetBulkLoader", "(JJ[B)J", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetColumnFamilyId(JNIEnv *env, jclass cls, jlong a0, jlong a1, jstring a2, jobject a3)
{ FWD(Int, "GetColumnFamilyId", "(JJLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;)I", a0, a1, a2, a3); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetColumnFamilyName(JNIEnv *env, jclass cls, jlong a0, jlong a1, jint a2, jobject a3)
{ FWD(Object, "GetColumnFamilyName", "(JJILcom/galvitor/fs/jni/MapRConstants$ErrorValue;)Ljava/lang/String;", a0, a1, a2, a3); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobjectArray a2, jboolean a3)
{ FWD(Int, "GetRPC", "(JJ[Lcom/galvitor/fs/jni/MapRGet;Z)I", a0, a1, a2, a3); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetScanner(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2)
{ FWD(Long, "GetScanner", "(JJLcom/galvitor/fs/jni/MapRScan;)J", a0, a1, a2); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRTableTools_GetSchema(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Object, "GetSchema", "(JJJ)[B", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_IncrementRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2, jboolean a3)
{ FWD(Int, "IncrementRPC", "(JJLcom/galvitor/fs/jni/MapRIncrement;Z)I", a0, a1, a2, a3); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_PutOrDeleteRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobjectArray a2, jboolean a3, jboolean a4, jboolean a5)
{ FWD(Int, "PutOrDeleteRPC", "(JJ[Lcom/galvitor/fs/jni/MapRPut;ZZZ)I", a0, a1, a2, a3, a4, a5); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_ScanNext(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2, jint a3, jobjectArray a4)
{ FWD(Int, "ScanNext", "(JJJI[Lcom/galvitor/fs/jni/MapRResult;)I", a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_ScannerClearOldBuffer(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Int, "ScannerClearOldBuffer", "(JJJ)I", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRTableTools_ScannerClose(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Int, "ScannerClose", "(JJJ)I", a0, a1, a2); }

/*
 * Stand-in for the native library behind com.galvitor.fs.jni.MapRClient: each native method forwards to the
 * static method of the same name in com.galvitor.standin.ClientNatives (stubs/src/main/java),
 * the object first for instance methods. See forward.h.
 */
#define STANDIN "com/galvitor/standin/ClientNatives"
#include "forward.h"

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_CloseClient(JNIEnv *env, jobject self, jlong a0)
{ FWDV("CloseClient", "(Lcom/galvitor/fs/jni/MapRClient;J)V", self, a0); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_GetUserInfo(JNIEnv *env, jobject self, jlong a0, jobject a1)
{ FWD(Int, "GetUserInfo", "(Lcom/galvitor/fs/jni/MapRClient;JLcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRClient_OpenClient(JNIEnv *env, jobject self, jstring a0, jlongArray a1, jstring a2, jboolean a3, jobject a4)
{ FWD(Long, "OpenClient", "(Lcom/galvitor/fs/jni/MapRClient;Ljava/lang/String;[JLjava/lang/String;ZLcom/galvitor/fs/jni/MapRClientInitParams;)J", self, a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_addtablereplica(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3, jobject a4)
{ FWDV("addtablereplica", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_addtableupstream(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3, jobject a4)
{ FWDV("addtableupstream", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_adviseFile(JNIEnv *env, jclass cls, jlong a0, jlong a1, jint a2, jlong a3, jlong a4)
{ FWD(Int, "adviseFile", "(JJIJJ)I", a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_cleanup(JNIEnv *env, jclass cls)
{ FWDV("cleanup", "()V"); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_closeFile(JNIEnv *env, jclass cls, jlong a0, jlong a1)
{ FWD(Int, "closeFile", "(JJ)I", a0, a1); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRClient_create(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3, jboolean a4, jboolean a5, jboolean a6, jshort a7, jlong a8, jboolean a9, jobject a10, jobject a11)
{ FWD(Long, "create", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;IIZZZSJZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)J", self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRClient_createFid(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jint a3, jint a4, jlong a5, jobject a6, jobject a7)
{ FWD(Long, "createFid", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;IIJLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)J", self, a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_createSnapshot(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3, jstring a4, jboolean a5, jstring a6, jobject a7)
{ FWD(Int, "createSnapshot", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;IILjava/lang/String;ZLjava/lang/String;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_createSymlink(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jboolean a3, jint a4, jint a5, jlong a6, jobject a7, jobject a8)
{ FWDV("createSymlink", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;ZIIJLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4, a5, a6, a7, a8); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_createVolLink(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jboolean a3, jboolean a4, jobject a5)
{ FWD(Int, "createVolLink", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;ZZLcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_createcolumnfamily(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jbyteArray a3, jobject a4, jobject a5)
{ FWDV("createcolumnfamily", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_createtable(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jbyteArray a3, jbyteArray a4, jint a5, jobjectArray a6, jboolean a7, jobject a8, jobject a9)
{ FWD(Object, "createtable", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;[B[BI[[BZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Ljava/lang/String;", self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_deleteVolLink(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2)
{ FWD(Int, "deleteVolLink", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_deletecolumnfamily(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jobject a3, jobject a4)
{ FWDV("deletecolumnfamily", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_edittablereplica(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jstring a3, jboolean a4, jbyteArray a5, jobject a6, jobject a7)
{ FWDV("edittablereplica", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Z[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_flushJniBuffers(JNIEnv *env, jclass cls, jlong a0, jlong a1, jlong a2)
{ FWD(Int, "flushJniBuffers", "(JJJ)I", a0, a1, a2); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRClient_getAttrs(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobject a2)
{ FWD(Long, "getAttrs", "(JJLcom/galvitor/fs/jni/InodeAttributes;)J", a0, a1, a2); }

JNIEXPORT jobjectArray JNICALL Java_com_galvitor_fs_jni_MapRClient_getBlockInfo(JNIEnv *env, jobject self, jlong a0, jstring a1, jlong a2, jlong a3, jboolean a4, jboolean a5, jobject a6)
{ FWD(Object, "getBlockInfo", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;JJZZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;)[Lcom/galvitor/fs/jni/JNIBlockLocation;", self, a0, a1, a2, a3, a4, a5, a6); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_getContainerInfo(JNIEnv *env, jobject self, jlong a0, jintArray a1, jobject a2, jobject a3)
{ FWD(Object, "getContainerInfo", "(Lcom/galvitor/fs/jni/MapRClient;J[ILcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3); }

JNIEXPORT jlongArray JNICALL Java_com_galvitor_fs_jni_MapRClient_getFidServers(JNIEnv *env, jclass cls, jlong a0, jint a1)
{ FWD(Object, "getFidServers", "(JI)[J", a0, a1); }

JNIEXPORT jobjectArray JNICALL Java_com_galvitor_fs_jni_MapRClient_getGatewayIps(JNIEnv *env, jclass cls, jlong a0, jstring a1, jstring a2, jboolean a3, jobject a4, jobject a5, jobject a6)
{ FWD(Object, "getGatewayIps", "(JLjava/lang/String;Ljava/lang/String;ZLcom/galvitor/fs/jni/GatewaySource;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[Lcom/galvitor/fs/jni/IPPort;", a0, a1, a2, a3, a4, a5, a6); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_getNumAvailRAPages(JNIEnv *env, jclass cls)
{ FWD(Int, "getNumAvailRAPages", "()I"); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_getNumRAPages(JNIEnv *env, jclass cls)
{ FWD(Int, "getNumRAPages", "()I"); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_getPathFromFid(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3, jint a4, jobject a5)
{ FWD(Object, "getPathFromFid", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;IIILcom/galvitor/fs/jni/MapRUserInfo;)Ljava/lang/String;", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_getServerForCid(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{ FWD(Object, "getServerForCid", "(Lcom/galvitor/fs/jni/MapRClient;JILcom/galvitor/fs/jni/MapRConstants$ErrorValue;)Ljava/lang/String;", self, a0, a1, a2); }

JNIEXPORT jobject JNICALL Java_com_galvitor_fs_jni_MapRClient_getStatus(JNIEnv *env, jobject self, jlong a0)
{ FWD(Object, "getStatus", "(Lcom/galvitor/fs/jni/MapRClient;J)Lcom/galvitor/fs/jni/JNIFsStatus;", self, a0); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_getZkConnectString(JNIEnv *env, jclass cls, jlong a0, jboolean a1)
{ FWD(Object, "getZkConnectString", "(JZ)Ljava/lang/String;", a0, a1); }

JNIEXPORT jobject JNICALL Java_com_galvitor_fs_jni_MapRClient_getattr(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jstring a3, jobject a4, jobject a5)
{ FWD(Object, "getattr", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Lcom/galvitor/fs/jni/JNIFileStatus;", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_gettableattr(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2, jobject a3)
{ FWD(Object, "gettableattr", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_gettablets(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3, jobject a4)
{ FWD(Object, "gettablets", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_initSpoofedUser(JNIEnv *env, jclass cls, jstring a0, jint a1, jstring a2, jint a3)
{ FWD(Int, "initSpoofedUser", "(Ljava/lang/String;ILjava/lang/String;I)I", a0, a1, a2, a3); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_listcolumnfamily(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jobject a3, jobject a4)
{ FWD(Object, "listcolumnfamily", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3, a4); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_listtablereplicas(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jboolean a3, jobject a4, jobject a5)
{ FWD(Object, "listtablereplicas", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_listtableupstreams(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2, jobject a3)
{ FWD(Object, "listtableupstreams", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[B", self, a0, a1, a2, a3); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_lookupkv(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3)
{ FWD(Object, "lookupkv", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;)[B", self, a0, a1, a2, a3); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_mergetableregion(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2)
{ FWDV("mergetableregion", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;)V", self, a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_mkdirs(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3, jboolean a4, jlong a5, jobject a6, jboolean a7, jboolean a8, jobject a9)
{ FWD(Int, "mkdirs", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;IIZJLcom/galvitor/fs/jni/MapRConstants$ErrorValue;ZZLcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_mkdirsFid(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jint a3, jint a4, jboolean a5, jlong a6, jobject a7, jobject a8)
{ FWD(Object, "mkdirsFid", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;IIZJLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Ljava/lang/String;", self, a0, a1, a2, a3, a4, a5, a6, a7, a8); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_modifycolumnfamily(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jbyteArray a3, jobject a4, jobject a5)
{ FWDV("modifycolumnfamily", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_modifytableattr(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jbyteArray a3, jboolean a4, jobject a5, jobject a6)
{ FWDV("modifytableattr", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[B[BZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4, a5, a6); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_mountVolume(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jstring a3, jobject a4, jint a5)
{ FWD(Int, "mountVolume", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/galvitor/fs/jni/MapRUserInfo;I)I", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jobject JNICALL Java_com_galvitor_fs_jni_MapRClient_open(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jobject a3, jobject a4)
{ FWD(Object, "open", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ILcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Lcom/galvitor/fs/jni/InodeAttributes;", self, a0, a1, a2, a3, a4); }

JNIEXPORT jobject JNICALL Java_com_galvitor_fs_jni_MapRClient_openFid(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jlongArray a3, jobject a4, jobject a5)
{ FWD(Object, "openFid", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;[JLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Lcom/galvitor/fs/jni/InodeAttributes;", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jobject JNICALL Java_com_galvitor_fs_jni_MapRClient_openFidWithParams(JNIEnv *env, jobject self, jlong a0, jstring a1, jlongArray a2, jlong a3, jlong a4, jobject a5, jobject a6)
{ FWD(Object, "openFidWithParams", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[JJJLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)Lcom/galvitor/fs/jni/InodeAttributes;", self, a0, a1, a2, a3, a4, a5, a6); }

JNIEXPORT jlong JNICALL Java_com_galvitor_fs_jni_MapRClient_opentable(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2, jobject a3)
{ FWD(Long, "opentable", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)J", self, a0, a1, a2, a3); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_packtableregion(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jobject a3)
{ FWDV("packtableregion", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ILcom/galvitor/fs/jni/MapRConstants$ErrorValue;)V", self, a0, a1, a2, a3); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_readRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobjectArray a2, jlong a3, jobject a4, jstring a5, jlongArray a6, jstring a7, jobject a8, jobject a9)
{ FWD(Int, "readRPC", "(JJ[Lcom/galvitor/fs/jni/Page;JLcom/galvitor/fs/jni/SFid;Ljava/lang/String;[JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/InodeAttributes;)I", a0, a1, a2, a3, a4, a5, a6, a7, a8, a9); }

JNIEXPORT jobjectArray JNICALL Java_com_galvitor_fs_jni_MapRClient_readdirplus(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jboolean a3, jboolean a4, jstring a5, jobject a6, jobject a7)
{ FWD(Object, "readdirplus", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZZZLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)[Lcom/galvitor/fs/jni/JNIFileStatus;", self, a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT jstring JNICALL Java_com_galvitor_fs_jni_MapRClient_readlink(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2)
{ FWD(Object, "readlink", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;)Ljava/lang/String;", self, a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_remove(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jobject a3, jobject a4)
{ FWD(Int, "remove", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_removeFid(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jobject a3, jobject a4)
{ FWD(Int, "removeFid", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_removetablereplica(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3, jobject a4)
{ FWDV("removetablereplica", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_removetableupstream(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3, jobject a4)
{ FWDV("removetableupstream", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)V", self, a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_rename(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jobject a3, jobject a4)
{ FWD(Int, "rename", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_scanKV(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jbyteArray a3, jint a4, jobject a5)
{ FWD(Object, "scanKV", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;[B[BILcom/galvitor/fs/jni/MapRConstants$ErrorValue;)[B", self, a0, a1, a2, a3, a4, a5); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_scankvgivenfid(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jobject a4)
{ FWD(Object, "scankvgivenfid", "(Lcom/galvitor/fs/jni/MapRClient;J[B[B[BLcom/galvitor/fs/jni/MapRConstants$ErrorValue;)[B", self, a0, a1, a2, a3, a4); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_setattr(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jstring a3, jstring a4, jlong a5, jlong a6, jint a7, jshort a8, jboolean a9, jstring a10, jlong a11, jboolean a12, jobject a13, jobject a14)
{ FWD(Int, "setattr", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ILjava/lang/String;Ljava/lang/String;JJISZLjava/lang/String;JZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;Lcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14); }

JNIEXPORT void JNICALL Java_com_galvitor_fs_jni_MapRClient_splittableregion(JNIEnv *env, jobject self, jlong a0, jstring a1, jboolean a2, jobject a3)
{ FWDV("splittableregion", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;ZLcom/galvitor/fs/jni/MapRConstants$ErrorValue;)V", self, a0, a1, a2, a3); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_fs_jni_MapRClient_tabletstat(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2)
{ FWD(Object, "tabletstat", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Lcom/galvitor/fs/jni/MapRConstants$ErrorValue;)[B", self, a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_unmountVolume(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jstring a3, jint a4, jint a5, jint a6, jobject a7)
{ FWD(Int, "unmountVolume", "(Lcom/galvitor/fs/jni/MapRClient;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;IIILcom/galvitor/fs/jni/MapRUserInfo;)I", self, a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT jint JNICALL Java_com_galvitor_fs_jni_MapRClient_writeRPC(JNIEnv *env, jclass cls, jlong a0, jlong a1, jobjectArray a2, jlong a3, jboolean a4, jobject a5)
{ FWD(Int, "writeRPC", "(JJ[Lcom/galvitor/fs/jni/Page;JZLcom/galvitor/fs/jni/MapRUserInfo;)I", a0, a1, a2, a3, a4, a5); }

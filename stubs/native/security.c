/*
 * Stand-in for the native library behind com.galvitor.security.JNISecurity: each native method forwards to the
 * static method of the same name in com.galvitor.standin.SecurityNatives (stubs/src/main/java),
 * the object first for instance methods. See forward.h.
 */
#define STANDIN "com/galvitor/standin/SecurityNatives"
#include "forward.h"

JNIEXPORT void JNICALL Java_com_galvitor_security_JNISecurity_BlacklistAndCloseConnections(JNIEnv *env, jclass cls, jintArray a0, jlongArray a1, jboolean a2)
{ FWDV("BlacklistAndCloseConnections", "([I[JZ)V", a0, a1, a2); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_DecodeDataFromKeyFile(JNIEnv *env, jclass cls, jbyteArray a0, jobject a1)
{ FWD(Object, "DecodeDataFromKeyFile", "([BLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_Decrypt(JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jobject a2)
{ FWD(Object, "Decrypt", "([B[BLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_DecryptTicketInternal(JNIEnv *env, jclass cls, jbyteArray a0, jobject a1)
{ FWD(Object, "DecryptTicketInternal", "([BLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_EncodeDataForWritingToKeyFile(JNIEnv *env, jclass cls, jbyteArray a0, jobject a1)
{ FWD(Object, "EncodeDataForWritingToKeyFile", "([BLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_Encrypt(JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jobject a2)
{ FWD(Object, "Encrypt", "([B[BLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2); }

JNIEXPORT void JNICALL Java_com_galvitor_security_JNISecurity_GenerateRandomBlock(JNIEnv *env, jclass cls, jbyteArray a0)
{ FWDV("GenerateRandomBlock", "([B)V", a0); }

JNIEXPORT jlong JNICALL Java_com_galvitor_security_JNISecurity_GenerateRandomNumber(JNIEnv *env, jclass cls)
{ FWD(Long, "GenerateRandomNumber", "()J"); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_GenerateTicketAndKeyInternal(JNIEnv *env, jclass cls, jint a0, jstring a1, jint a2, jintArray a3, jlong a4, jlong a5, jboolean a6, jobject a7)
{ FWD(Object, "GenerateTicketAndKeyInternal", "(ILjava/lang/String;I[IJJZLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2, a3, a4, a5, a6, a7); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_GenerateTicketAndKeyUsingServerKeyInternal(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jstring a2, jint a3, jintArray a4, jlong a5, jlong a6, jboolean a7, jobject a8)
{ FWD(Object, "GenerateTicketAndKeyUsingServerKeyInternal", "(I[BLjava/lang/String;I[IJJZLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2, a3, a4, a5, a6, a7, a8); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_GetCldbHttpsPort(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Int, "GetCldbHttpsPort", "(Ljava/lang/String;)I", a0); }

JNIEXPORT jstring JNICALL Java_com_galvitor_security_JNISecurity_GetCldbPrincipal(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Object, "GetCldbPrincipal", "(Ljava/lang/String;)Ljava/lang/String;", a0); }

JNIEXPORT jstring JNICALL Java_com_galvitor_security_JNISecurity_GetClusterOption(JNIEnv *env, jclass cls, jstring a0, jstring a1)
{ FWD(Object, "GetClusterOption", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_GetHash(JNIEnv *env, jclass cls, jint a0, jbyteArray a1)
{ FWD(Object, "GetHash", "(I[B)[B", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_GetKeyInternal(JNIEnv *env, jclass cls, jint a0, jobject a1)
{ FWD(Object, "GetKeyInternal", "(ILcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_GetTicketAndKeyForClusterInternal(JNIEnv *env, jclass cls, jint a0, jstring a1, jobject a2)
{ FWD(Object, "GetTicketAndKeyForClusterInternal", "(ILjava/lang/String;Lcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2); }

JNIEXPORT jstring JNICALL Java_com_galvitor_security_JNISecurity_GetUserTicketAndKeyFileLocation(JNIEnv *env, jclass cls)
{ FWD(Object, "GetUserTicketAndKeyFileLocation", "()Ljava/lang/String;"); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_Initialize(JNIEnv *env, jclass cls)
{ FWD(Int, "Initialize", "()I"); }

JNIEXPORT jboolean JNICALL Java_com_galvitor_security_JNISecurity_IsKerberosEnabled(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Boolean, "IsKerberosEnabled", "(Ljava/lang/String;)Z", a0); }

JNIEXPORT jboolean JNICALL Java_com_galvitor_security_JNISecurity_IsParsingDone(JNIEnv *env, jclass cls)
{ FWD(Boolean, "IsParsingDone", "()Z"); }

JNIEXPORT jboolean JNICALL Java_com_galvitor_security_JNISecurity_IsReplayDetectionDisabled(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Boolean, "IsReplayDetectionDisabled", "(Ljava/lang/String;)Z", a0); }

JNIEXPORT jboolean JNICALL Java_com_galvitor_security_JNISecurity_IsSecurityEnabled(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Boolean, "IsSecurityEnabled", "(Ljava/lang/String;)Z", a0); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_PopulateServerKeyAndTicket(JNIEnv *env, jclass cls, jlongArray a0, jstring a1)
{ FWD(Int, "PopulateServerKeyAndTicket", "([JLjava/lang/String;)I", a0, a1); }

JNIEXPORT void JNICALL Java_com_galvitor_security_JNISecurity_RemoveFromBlacklist(JNIEnv *env, jclass cls, jintArray a0)
{ FWDV("RemoveFromBlacklist", "([I)V", a0); }

JNIEXPORT jbyteArray JNICALL Java_com_galvitor_security_JNISecurity_RenewTicketAndKeyInternal(JNIEnv *env, jclass cls, jint a0, jbyteArray a1, jlong a2, jobject a3)
{ FWD(Object, "RenewTicketAndKeyInternal", "(I[BJLcom/galvitor/security/JNISecurity$MutableErr;)[B", a0, a1, a2, a3); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_SetClusterOption(JNIEnv *env, jclass cls, jstring a0, jstring a1, jstring a2)
{ FWD(Int, "SetClusterOption", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_SetKeyFileInternal(JNIEnv *env, jclass cls, jint a0, jstring a1)
{ FWD(Int, "SetKeyFileInternal", "(ILjava/lang/String;)I", a0, a1); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_SetKeyInternal(JNIEnv *env, jclass cls, jint a0, jbyteArray a1)
{ FWD(Int, "SetKeyInternal", "(I[B)I", a0, a1); }

JNIEXPORT void JNICALL Java_com_galvitor_security_JNISecurity_SetParsingDone(JNIEnv *env, jclass cls)
{ FWDV("SetParsingDone", "()V"); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_SetTicketAndKeyFileInternal(JNIEnv *env, jclass cls, jstring a0)
{ FWD(Int, "SetTicketAndKeyFileInternal", "(Ljava/lang/String;)I", a0); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_SetTicketAndKeyInternal(JNIEnv *env, jclass cls, jint a0, jstring a1, jbyteArray a2)
{ FWD(Int, "SetTicketAndKeyInternal", "(ILjava/lang/String;[B)I", a0, a1, a2); }

JNIEXPORT jint JNICALL Java_com_galvitor_security_JNISecurity_UseClusterTicketAsServerTicketInternal(JNIEnv *env, jclass cls)
{ FWD(Int, "UseClusterTicketAsServerTicketInternal", "()I"); }

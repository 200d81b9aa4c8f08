/* Keys that CardMaker installs on a card: internal (IK) and external (EK) authentication, two-key 3DES. */
#include <jni.h>

static const jbyte IK[16] = {
    0x49, 0x4B, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB, 0xCD, 0xEF, 0xFE, 0xDC, 0xBA, 0x98, 0x76, 0x54
};
static const jbyte EK[16] = {
    0x45, 0x4B, 0x10, 0x32, 0x54, 0x76, 0x98, 0xBA, 0xDC, 0xFE, 0xEF, 0xCD, 0xAB, 0x89, 0x67, 0x45
};

JNIEXPORT jbyteArray JNICALL Java_com_meltaza_digitalkeys_nfc_rw_CardMaker_getIK(JNIEnv *env, jobject self) {
    jbyteArray key = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, key, 0, 16, IK);
    return key;
}

JNIEXPORT jbyteArray JNICALL Java_com_meltaza_digitalkeys_nfc_rw_CardMaker_getEK(JNIEnv *env, jobject self) {
    jbyteArray key = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, key, 0, 16, EK);
    return key;
}

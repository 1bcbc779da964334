/*
 * A stand-in written for this project for the SPI-to-CAN bridge library (libsupportlib, which is not in
 * the repository): the native methods of com.ralvidor.supportlib.SPICore. Plain: init opens the device
 * it is given read/write, where a name under /dev/ (e.g. /dev/spidev2.0) opens as <dir>/<same name>
 * (e.g. <dir>/spidev2.0), <dir> being the system property "serialport.dir" as for the serial-port
 * stand-in (<java.io.tmpdir>/serialport when unset); other names open as given; a missing node stays
 * closed. write() writes the data to the node and, while the loop runs, hands each normal CAN frame
 * (command 0x40; data: command, id word big-endian, length, bytes) straight back through onNCANReceive
 * with the decoded id, the extended and remote bits, 0, 0 and the frame's bytes. Nothing else is answered.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int fd = -1, looping;

/* System.getProperty(name) into out; 0 when unset. */
static int property(JNIEnv *env, const char *name, char *out, size_t size) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (v == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return *out != 0;
}

JNIEXPORT void JNICALL Java_com_ralvidor_supportlib_SPICore_init(JNIEnv *env, jobject self, jstring name) {
    char dir[2048], path[4096];
    const char *dev = (*env)->GetStringUTFChars(env, name, NULL);
    if (strncmp(dev, "/dev/", 5) != 0) {
        snprintf(path, sizeof path, "%s", dev);
    } else if (property(env, "serialport.dir", dir, sizeof dir)) {
        snprintf(path, sizeof path, "%s/%s", dir, strrchr(dev, '/') + 1);
    } else {
        property(env, "java.io.tmpdir", dir, sizeof dir);
        snprintf(path, sizeof path, "%s/serialport/%s", dir, strrchr(dev, '/') + 1);
    }
    (*env)->ReleaseStringUTFChars(env, name, dev);
    if (fd >= 0) close(fd);
    fd = open(path, O_RDWR | O_NOCTTY);
    looping = 0;
}

JNIEXPORT void JNICALL Java_com_ralvidor_supportlib_SPICore_deinit(JNIEnv *env, jobject self) {
    if (fd >= 0) close(fd);
    fd = -1;
    looping = 0;
}

JNIEXPORT jboolean JNICALL Java_com_ralvidor_supportlib_SPICore_startLoop(JNIEnv *env, jobject self) {
    looping = fd >= 0;
    return looping;
}

JNIEXPORT void JNICALL Java_com_ralvidor_supportlib_SPICore_stopLoop(JNIEnv *env, jobject self) {
    looping = 0;
}

JNIEXPORT void JNICALL Java_com_ralvidor_supportlib_SPICore_dropBufferData(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL Java_com_ralvidor_supportlib_SPICore_isRunning(JNIEnv *env, jobject self) {
    return fd >= 0;
}

JNIEXPORT void JNICALL Java_com_ralvidor_supportlib_SPICore_write(JNIEnv *env, jobject self, jbyte command,
                                                                jshort len, jbyteArray data) {
    jbyte b[512];
    int n = len < (*env)->GetArrayLength(env, data) ? len : (*env)->GetArrayLength(env, data);
    if (fd < 0 || n <= 0 || n > (int) sizeof b) return;
    (*env)->GetByteArrayRegion(env, data, 0, n, b);
    if (write(fd, b, n) != n) return;
    if (!looping || command != 0x40 || n < 6) return;
    unsigned word = (unsigned char) b[1] << 24 | (unsigned char) b[2] << 16 | (unsigned char) b[3] << 8 | (unsigned char) b[4];
    int dlc = (unsigned char) b[5];
    if (dlc > 8) dlc = 8;
    if (dlc > n - 6) dlc = n - 6;
    jbyteArray can = (*env)->NewByteArray(env, dlc);
    (*env)->SetByteArrayRegion(env, can, 0, dlc, b + 6);
    jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onNCANReceive", "(IBBBB[B)V");
    (*env)->CallVoidMethod(env, self, cb, (jint) (word & 4 ? word >> 3 : word >> 21), (jbyte) (word & 4 ? 1 : 0),
                           (jbyte) (word & 2 ? 1 : 0), (jbyte) 0, (jbyte) 0, can);
}

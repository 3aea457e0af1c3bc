/*
 * Stand-in for the device's native library lcsservice, so that PNCService runs off the device.
 * The LED word is kept here and printed to stderr, the device clock is a millisecond offset
 * from the system clock, and the process id is this process's.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/time.h>
#include <unistd.h>

static jint led;
static jlong offset;

static jlong now(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

JNIEXPORT void JNICALL Java_com_selletor_hexabine_PNCService_lcsLedHighSetStatus(JNIEnv *env, jclass cls, jint x)
{
    led |= x;
    fprintf(stderr, "LED %08x\n", (unsigned) led);
}

JNIEXPORT void JNICALL Java_com_selletor_hexabine_PNCService_lcsLedHighResetStatus(JNIEnv *env, jclass cls, jint x)
{
    led &= ~x;
    fprintf(stderr, "LED %08x\n", (unsigned) led);
}

JNIEXPORT void JNICALL Java_com_selletor_hexabine_PNCService_lcsSetDate(JNIEnv *env, jclass cls, jlong t)
{
    offset = t - now();
}

JNIEXPORT jlong JNICALL Java_com_selletor_hexabine_PNCService_lcsGetDate(JNIEnv *env, jclass cls)
{
    return now() + offset;
}

JNIEXPORT jint JNICALL Java_com_selletor_hexabine_PNCService_lcsGetPid(JNIEnv *env, jclass cls)
{
    return (jint) getpid();
}

JNIEXPORT void JNICALL Java_com_selletor_hexabine_PNCService_lcsSetPid(JNIEnv *env, jclass cls, jbyteArray name)
{
}

/* Stand-in for libGPIO, the unit's GPIO board (USB A71A:F320): port power, activity LEDs, unit ready, write-protect
 * switch, service button, short circuit. Inputs come from the file named by GPIO_INPUT
 * ("wp=0|1 service=0|1 short=0|1 power=<mask> fail=<n>": the next n bulk writes time out and change nothing),
 * re-read before each command; its outputs go to the file named by
 * GPIO_OUTPUT ("power=0x<mask> leds=<l0>,<l1>,<l2>,<l3> ready=0|1", rewritten on each SET_FEATURE) and, with
 * GPIO_TRACE=1, to stderr. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int power = 0xF, leds[4], ready, wp, service, shortc, trace, pending, fails;
static unsigned char reply[16];
static char last[256];

static void ReadInput(void)
{
    char text[256] = "", *tok, *save;
    const char *path = getenv("GPIO_INPUT");
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f) { text[fread(text, 1, sizeof text - 1, f)] = 0; fclose(f); }
    if (!strcmp(text, last)) return;
    strcpy(last, text);
    for (tok = strtok_r(text, " \t\r\n", &save); tok; tok = strtok_r(NULL, " \t\r\n", &save))
    {
        char *eq = strchr(tok, '=');
        if (!eq) continue;
        int v = (int)strtol(eq + 1, NULL, 0);
        if (!strncmp(tok, "wp=", 3)) wp = v & 1;
        else if (!strncmp(tok, "service=", 8)) service = v & 1;
        else if (!strncmp(tok, "short=", 6)) shortc = v & 1;
        else if (!strncmp(tok, "power=", 6)) power = v & 0xF;
        else if (!strncmp(tok, "fail=", 5)) fails = v;
    }
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_Initialize(JNIEnv *env, jclass cls, jint pid, jint vid)
{
    pthread_mutex_lock(&lock);
    const char *t = getenv("GPIO_TRACE");
    trace = t && !strcmp(t, "1");
    ReadInput();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_Close(JNIEnv *env, jclass cls, jint pid)
{
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_BulkWrite(JNIEnv *env, jclass cls, jint pid, jint ep, jbyteArray data,
                                                           jint size, jint timeout)
{
    unsigned char c[16] = {0};
    (*env)->GetByteArrayRegion(env, data, 0, size < 16 ? size : 16, (jbyte *)c);
    pthread_mutex_lock(&lock);
    ReadInput();
    if (fails > 0) { fails--; pending = 0; pthread_mutex_unlock(&lock); return -110; }
    memset(reply, 0, sizeof reply);
    memcpy(reply, c, 6);
    int port = c[6] & 3;
    if (c[4] == 12) { reply[6] = wp; reply[7] = power; reply[9] = shortc; }
    else if (c[4] == 3 && c[5] == 15) reply[6] = service;
    else if (c[4] == 4 && c[5] == 16) power = c[7] ? power | 1 << port : power & ~(1 << port);
    else if (c[4] == 4 && c[5] == 17) leds[port] = (leds[port] & ~c[7]) | c[8];
    else if (c[4] == 4 && c[5] == 14) ready = c[6];
    const char *output = getenv("GPIO_OUTPUT");
    FILE *f = c[4] == 4 && output ? fopen(output, "w") : NULL;
    if (f) { fprintf(f, "power=0x%X leds=%X,%X,%X,%X ready=%d\n", power, leds[0], leds[1], leds[2], leds[3], ready); fclose(f); }
    if (trace && c[4] == 4)
        fprintf(stderr, "GPIO: power=0x%X leds=%X,%X,%X,%X ready=%d\n", power, leds[0], leds[1], leds[2], leds[3], ready);
    pending = 1;
    pthread_mutex_unlock(&lock);
    return 16;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_GPIO_Native_BulkRead(JNIEnv *env, jclass cls, jint pid, jint ep,
                                                                jbyteArray data, jint size, jint timeout)
{
    unsigned char out[24];
    pthread_mutex_lock(&lock);
    int n = pending ? (size < 16 ? size : 16) : 0, r = pending ? n : -110;
    memcpy(out + 4, reply, n);
    pending = 0;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 4; i++) { out[i] = n >> 8 * i; out[4 + n + i] = r >> 8 * i; }
    jbyteArray result = (*env)->NewByteArray(env, n + 8);
    (*env)->SetByteArrayRegion(env, result, 0, n + 8, (jbyte *)out);
    return result;
}

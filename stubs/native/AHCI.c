/*
 * Stand-in for libAHCI, the unit's AHCI controller driver: an emulated controller whose four SATA ports hold
 * disks backed by the image files named by AHCI_PORT0..3 (the ATA disk model of atadisk.c). The PCIe secondary
 * controller functions are no-ops (its disks go through libSCSI).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "atadisk.h"

#define PORTS 4
#define BUFFERS 8
#define BUFFER_SIZE (2 * 1024 * 1024)

/* Port registers (32-bit word index in the 128-byte block) */
enum { IS = 4, IE = 5, CMD = 6, TFD = 8, SIG = 9, SSTS = 10, SCTL = 11, SERR = 12, SACT = 13, CI = 14 };

typedef struct Port
{
    pthread_mutex_t Lock;
    AtaDisk Disk;
    int Present;
    uint32_t Regs[32];
    uint8_t Fis[256];           /* received-FIS area: PIO Setup at 0x20, D2H Register at 0x40 */
    int LastBytes;
    volatile int Abort;
} Port;

static Port Ports[PORTS];
static pthread_mutex_t MapLock = PTHREAD_MUTEX_INITIALIZER;
static int Initialised, Mapped;
static uint8_t *Memory;         /* the 8 DMA buffers, allocated once for the process lifetime */

/* The port, locked; NULL for a bad index or before MapController. */
static Port *LockPort(jint index)
{
    if (index < 0 || index >= PORTS || !Initialised)
        return NULL;
    pthread_mutex_lock(&Ports[index].Lock);
    return &Ports[index];
}

/* Register FIS fields shared by the D2H (0x34) and PIO Setup (0x5F) FIS. */
static void PutFis(uint8_t *f, uint8_t type, uint8_t status, uint8_t error, uint64_t lba, uint8_t device, uint16_t count)
{
    memset(f, 0, 20);
    f[0] = type;
    f[1] = 0x40;
    f[2] = status;
    f[3] = error;
    for (int i = 0; i < 3; i++)
    {
        f[4 + i] = lba >> (8 * i) & 0xFF;
        f[8 + i] = lba >> (8 * (i + 3)) & 0xFF;
    }
    f[7] = device;
    f[12] = count & 0xFF;
    f[13] = count >> 8;
}

static void ResetPort(Port *p)
{
    p->Regs[SERR] = 0;
    p->Regs[CI] = 0;
    p->Regs[TFD] = 0x50;
    if (p->Present)
    {
        p->Regs[SSTS] = 0x113;
        p->Regs[SIG] = 0x101;
        PutFis(p->Fis + 0x40, 0x34, 0x50, 0, 1, 0, 1);
    }
    else
        p->Regs[SSTS] = 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapController(JNIEnv *env, jclass cls, jlong address)
{
    char name[16], serial[32];

    pthread_mutex_lock(&MapLock);
    if (!Initialised)
    {
        for (int n = 0; n < PORTS; n++)
            pthread_mutex_init(&Ports[n].Lock, NULL);
        Initialised = 1;
    }
    for (int n = 0; !Mapped && n < PORTS; n++)
    {
        Port *p = &Ports[n];
        pthread_mutex_lock(&p->Lock);
        snprintf(name, sizeof name, "AHCI_PORT%d", n);
        /* right-justified in its 20 characters, as many drives report it: the ports differ in the last one */
        snprintf(serial, sizeof serial, "%19s%d", "EMU-AHCI-PORT-", n);
        p->Present = AtaDiskOpen(&p->Disk, getenv(name), getenv("AHCI_MODEL"), serial, "EMU1.0", 1) == 0;
        memset(p->Regs, 0, sizeof p->Regs);
        memset(p->Fis, 0, sizeof p->Fis);
        p->Regs[CMD] = 0xC011;
        p->LastBytes = 0;
        ResetPort(p);
        pthread_mutex_unlock(&p->Lock);
    }
    Mapped = 1;
    pthread_mutex_unlock(&MapLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_UnmapController(JNIEnv *env, jclass cls, jlong address)
{
    pthread_mutex_lock(&MapLock);
    for (int n = 0; Mapped && n < PORTS; n++)
    {
        Port *p = &Ports[n];
        pthread_mutex_lock(&p->Lock);
        if (p->Present)
            AtaDiskClose(&p->Disk);
        p->Present = 0;
        ResetPort(p);
        pthread_mutex_unlock(&p->Lock);
    }
    Mapped = 0;
    pthread_mutex_unlock(&MapLock);
    return 0;
}

static jint Engine(jint index, int start)
{
    Port *p = LockPort(index);
    if (!p)
        return -1;
    p->Regs[CMD] = start ? p->Regs[CMD] | 0xC011 : p->Regs[CMD] & ~0xC001;
    pthread_mutex_unlock(&p->Lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartCommandEngine(JNIEnv *env, jclass cls, jint index)
{
    return Engine(index, 1);
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StopCommandEngine(JNIEnv *env, jclass cls, jint index)
{
    return Engine(index, 0);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_UpdatePortState(JNIEnv *env, jclass cls, jint index, jobject buffer)
{
    uint8_t *out = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    Port *p = out && (*env)->GetDirectBufferCapacity(env, buffer) >= 128 ? LockPort(index) : NULL;
    if (!p)
        return;
    for (int i = 0; i < 128; i++)
        out[i] = p->Regs[i / 4] >> (8 * (i % 4)) & 0xFF;
    pthread_mutex_unlock(&p->Lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardReset(JNIEnv *env, jclass cls, jint index)
{
    Port *p = LockPort(index);
    if (!p)
        return;
    ResetPort(p);
    pthread_mutex_unlock(&p->Lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SoftReset(JNIEnv *env, jclass cls, jint index)
{
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFisWithData(JNIEnv *env, jclass cls, jint index, jobject buffer)
{
    uint8_t *out = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    Port *p = out && (*env)->GetDirectBufferCapacity(env, buffer) >= 256 ? LockPort(index) : NULL;
    if (!p)
        return;
    memcpy(out, p->Fis, 256);
    pthread_mutex_unlock(&p->Lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFis(JNIEnv *env, jclass cls, jint index)
{
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ReceivedData(JNIEnv *env, jclass cls, jint index, jobject buffer,
                                                              jlong size, jint chunks)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_LastTransferredByteCount(JNIEnv *env, jclass cls, jint index)
{
    Port *p = LockPort(index);
    int n;
    if (!p)
        return 0;
    n = p->LastBytes;
    pthread_mutex_unlock(&p->Lock);
    return n;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HostReset(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_AbortCurrentOperation(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < PORTS)
        Ports[index].Abort = 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_CancelAbortCurrentOperation(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < PORTS)
        Ports[index].Abort = 0;
}

/* Positions as the Java passes them: port, DMA buffer id (0..7, -1 without data), H2D FIS, write flag,
   length in bytes, timeout (ms). Synchronous: returns the byte count, -1 device error, -2 aborted, -4 no device. */
JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ExecuteFis(JNIEnv *env, jclass cls, jint index, jint bufferId,
                                                           jbyteArray fisArray, jbyte write, jint length, jint timeout)
{
    uint8_t f[20] = { 0 };
    AtaTaskFile tf = { 0 };
    Port *p;
    int n;

    if (!fisArray || index < 0 || index >= PORTS)
        return -4;
    n = (*env)->GetArrayLength(env, fisArray);
    (*env)->GetByteArrayRegion(env, fisArray, 0, n < 20 ? n : 20, (jbyte *)f);
    if (Ports[index].Abort)
        return -2;
    if (!(p = LockPort(index)))
        return -4;
    if (!p->Present || !(p->Regs[CMD] & 1))
    {
        pthread_mutex_unlock(&p->Lock);
        return -4;
    }
    p->Regs[IS] = 0;
    p->LastBytes = 0;
    tf.Command = f[2];
    tf.Feature = f[3] | f[11] << 8;
    for (int i = 0; i < 3; i++)
        tf.Lba |= (uint64_t)f[4 + i] << (8 * i) | (uint64_t)f[8 + i] << (8 * (i + 3));
    tf.Device = f[7];
    tf.Count = f[12] | f[13] << 8;
    n = AtaDiskExecute(&p->Disk, &tf, bufferId >= 0 && bufferId < BUFFERS && Memory
                       ? Memory + (size_t)bufferId * BUFFER_SIZE : NULL, BUFFER_SIZE);
    PutFis(p->Fis + 0x40, 0x34, tf.Status, tf.Error, tf.Lba, tf.Device, tf.Count);
    if (n > 0 && tf.Command != 0xC8 && tf.Command != 0xCA && tf.Command != 0x25 && tf.Command != 0x35)
    {
        PutFis(p->Fis + 0x20, 0x5F, 0x58, tf.Error, tf.Lba, tf.Device, tf.Count);
        p->Fis[0x20 + 1] |= 0x20;           /* D: device to host */
        p->Fis[0x20 + 15] = tf.Status;      /* E_Status */
        p->Fis[0x20 + 16] = (n > 0xFFFF ? 0xFFFF : n) & 0xFF;
        p->Fis[0x20 + 17] = (n > 0xFFFF ? 0xFFFF : n) >> 8;
    }
    p->Regs[TFD] = tf.Status | tf.Error << 8;
    p->Regs[IS] = n < 0 ? 1 | 1u << 30 : 1;
    p->LastBytes = n > 0 ? n : 0;
    pthread_mutex_unlock(&p->Lock);
    return p->Abort ? -2 : n;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SwitchPortInterrupts(JNIEnv *env, jclass cls, jint index,
                                                                     jboolean enable)
{
    Port *p = LockPort(index);
    if (!p)
        return;
    p->Regs[IE] = enable ? 0x7DC0007F : 0;
    pthread_mutex_unlock(&p->Lock);
}

JNIEXPORT jobjectArray JNICALL Java_DalmeTix_AHCI_Native_CreatePortBuffers(JNIEnv *env, jclass cls)
{
    jclass byteBuffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobjectArray result;

    pthread_mutex_lock(&MapLock);
    if (!Memory)
        Memory = calloc(BUFFERS, BUFFER_SIZE);
    pthread_mutex_unlock(&MapLock);
    if (!byteBuffer || !Memory || !(result = (*env)->NewObjectArray(env, BUFFERS, byteBuffer, NULL)))
        return NULL;
    for (int i = 0; i < BUFFERS; i++)
    {
        jobject b = (*env)->NewDirectByteBuffer(env, Memory + (size_t)i * BUFFER_SIZE, BUFFER_SIZE);
        if (!b)
            return NULL;
        (*env)->SetObjectArrayElement(env, result, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapSecondaryController(JNIEnv *env, jclass cls, jlong address)
{
    return 0;
}

JNIEXPORT jshort JNICALL Java_DalmeTix_AHCI_Native_GetSecondaryControllerPortStatus(JNIEnv *env, jclass cls)
{
    return 0x0050;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_GetSecondaryControllerSataStatus(JNIEnv *env, jclass cls)
{
    return 0x113;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardResetSecondaryControllerPort(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartSecondaryCommandEngine(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StopSecondaryCommandEngine(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Stand-in for libIDEBridge, the unit's USB-to-IDE bridge (USB A71A:6830): a thin libusb-0.1-like layer whose bulk
 * and control transfers reach an emulation of the bridge firmware: bulk-only transport (CBW/CSW), Cypress-style ATACB
 * register pass-through, SCSI READ(10)/WRITE(10), the vendor requests LUNINFO/RSTCOMPL and the mass-storage reset.
 * Behind it one PATA disk (the shared ATA disk model, atadisk.c) on the image IDEBRIDGE_IMAGE, as master or slave
 * (IDEBRIDGE_DRIVE=0|1), LBA48 forced by IDEBRIDGE_LBA48=0|1; IDEBRIDGE_TRACE=1 logs transfers to stderr. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "atadisk.h"

enum { IDLE, DOUT, DIN, STAT };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AtaDisk disk = { .Fd = -1 };
static int opened, drive, trace, state;
static uint8_t tf[8], hob[8], st = 0x50, err, luns[24], cb[16], flags, lun, csw[13];
static uint8_t *buf;            /* data of the current command: gathered (OUT) or queued (IN) */
static size_t cap, length, pos, count;
static uint32_t tag;

static uint32_t Le32(const uint8_t *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24;
}

static void Dump(const char *what, const uint8_t *p, int n)
{
    fprintf(stderr, "IDEBridge %s", what);
    for (int i = 0; i < n; i++) fprintf(stderr, i < n - 1 ? " %02X" : " %02X\n", p[i]);
}

static int Fail(uint8_t status, uint8_t error)
{
    st = status, err = error;
    return 1;
}

/* Runs an ATA command on drive drv over the data buffer; output registers into tf/hob. Returns the CSW status. */
static int Ata(AtaTaskFile *t, int drv, size_t *moved)
{
    if (drv != drive || disk.Fd < 0) return Fail(0x00, 0x04);                 /* no device */
    int n = AtaDiskExecute(&disk, t, buf, length);
    st = t->Status, err = t->Error;
    tf[2] = t->Count & 0xFF, hob[2] = t->Count >> 8;
    for (int i = 0; i < 3; i++) tf[3 + i] = t->Lba >> 8 * i & 0xFF, hob[3 + i] = t->Lba >> (8 * i + 24) & 0xFF;
    tf[6] = t->Device;
    *moved = n > 0 ? (size_t)n : 0;
    return n < 0 || (st & 0x01);
}

/* ATACB: TaskFileRead, or writes of the selected registers (devctl, 1F1-1F7); a write of 1F7 executes it. */
static int Atacb(size_t *moved)
{
    uint8_t select = cb[3];
    if (cb[2] & 0x01)
    {
        uint8_t r[8] = { st, err, tf[2], tf[3], tf[4], tf[5], tf[6], st };
        memcpy(buf, r, *moved = length < 8 ? length : 8);
        return 0;
    }
    if (disk.Fd < 0) return Fail(0x00, 0x04);                                   /* no drive: nothing latches */
    if (length && !(select & 0x80)) return Fail(0x51, 0x04);                   /* data register: not emulated */
    for (int i = 0; i < 8; i++)
    {
        uint8_t v = cb[5 + i];
        if (!(select >> i & 1)) continue;
        if (i == 0 && (v & 0x04) && !(tf[0] & 0x04)) st = 0x50, err = 0x01;   /* SRST */
        if (i >= 2 && i <= 5) hob[i] = tf[i];                                 /* LBA48 FIFO */
        tf[i] = v;
    }
    if (!(select & 0x80)) return 0;
    uint8_t c = tf[7];
    AtaTaskFile t = { .Command = c, .Feature = tf[1], .Count = tf[2], .Device = tf[6],
                      .Lba = tf[3] | tf[4] << 8 | (uint64_t)tf[5] << 16 };
    if (c == 0x24 || c == 0x25 || c == 0x27 || c == 0x34 || c == 0x35 || c == 0x37 || c == 0x42)   /* 48-bit */
        t.Count |= hob[2] << 8, t.Lba |= (uint64_t)hob[3] << 24 | (uint64_t)hob[4] << 32 | (uint64_t)hob[5] << 40;
    return Ata(&t, tf[6] >> 4 & 1, moved);
}

/* Executes the saved CBW and queues its IN data and the CSW. */
static void Run(void)
{
    size_t moved = 0;
    int status;
    if (cb[0] == 0x24 && cb[1] == 0x24) status = Atacb(&moved);
    else if ((cb[0] == 0x28 || cb[0] == 0x2A) && lun < 2)                      /* an absent drive as for ATACB */
    {
        AtaTaskFile t = { .Command = cb[0] == 0x28 ? 0x25 : 0x35, .Count = cb[7] << 8 | cb[8],
                          .Lba = (uint32_t)cb[2] << 24 | cb[3] << 16 | cb[4] << 8 | cb[5], .Device = 0x40 | lun << 4 };
        status = t.Count ? Ata(&t, lun, &moved) : 0;
    }
    else status = Fail(0x51, 0x04);
    uint32_t residue = length - moved;
    uint8_t c[13] = { 'U', 'S', 'B', 'S', tag, tag >> 8, tag >> 16, tag >> 24,
                      residue, residue >> 8, residue >> 16, residue >> 24, status };
    memcpy(csw, c, 13);
    count = flags & 0x80 ? moved : 0, pos = 0;
    state = count ? DIN : STAT;
}

static int Out(const uint8_t *p, int len)
{
    if (state == IDLE && len == 31 && !memcmp(p, "USBC", 4))
    {
        if (trace) Dump("CBW", p, 31);
        tag = Le32(p + 4), length = Le32(p + 8), flags = p[12], lun = p[13];
        memcpy(cb, p + 15, 16);
        if (length > cap)
        {
            uint8_t *b = realloc(buf, length);
            if (!b) return -12;
            buf = b, cap = length;
        }
        pos = 0;
        if ((flags & 0x80) || !length) Run();
        else state = DOUT;
        return len;
    }
    if (state != DOUT) return -32;
    size_t n = (size_t)len < length - pos ? (size_t)len : length - pos;
    memcpy(buf + pos, p, n);
    if ((pos += n) == length) Run();
    return n;
}

static int In(const uint8_t **src, int len)
{
    if (state == DIN)
    {
        size_t n = (size_t)len < count - pos ? (size_t)len : count - pos;
        *src = buf + pos;
        if ((pos += n) == count) state = STAT;
        return n;
    }
    if (state != STAT || len < 13) return state == STAT ? -32 : -110;
    if (trace) Dump("CSW", csw, 13);
    *src = csw, state = IDLE;
    return 13;
}

/* [le32 n][n bytes][le32 r], n = max(r, 0) */
static jbyteArray Pack(JNIEnv *env, const uint8_t *src, jint r)
{
    jint n = r > 0 ? r : 0;
    jbyte h[8] = { n, n >> 8, n >> 16, n >> 24, r, r >> 8, r >> 16, r >> 24 };
    jbyteArray a = (*env)->NewByteArray(env, n + 8);
    if (!a) return NULL;
    (*env)->SetByteArrayRegion(env, a, 0, 4, h);
    if (n) (*env)->SetByteArrayRegion(env, a, 4, n, (const jbyte *)src);
    (*env)->SetByteArrayRegion(env, a, n + 4, 4, h + 4);
    return a;
}

/* Direct buffer address, or NULL and the backing array of a heap buffer. */
static uint8_t *Address(JNIEnv *env, jobject b, jbyteArray *array, jint *offset)
{
    uint8_t *p = (*env)->GetDirectBufferAddress(env, b);
    if (p) return p;
    jclass c = (*env)->GetObjectClass(env, b);
    *array = (*env)->CallObjectMethod(env, b, (*env)->GetMethodID(env, c, "array", "()[B"));
    *offset = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
    return NULL;
}

static jint Write(JNIEnv *env, uint8_t *p, jbyteArray a, jint offset, jint len)
{
    jbyte *e = p ? NULL : (*env)->GetByteArrayElements(env, a, NULL);
    if (!p && !e) return -12;
    pthread_mutex_lock(&lock);
    jint r = Out(p ? p : (uint8_t *)e + offset, len);
    pthread_mutex_unlock(&lock);
    if (e) (*env)->ReleaseByteArrayElements(env, a, e, JNI_ABORT);
    return r;
}

/* Control requests (the Java passes bytes: 0xC0 arrives as -64); IN data at *src. */
static jint Control(JNIEnv *env, int type, int req, int value, int index, jbyteArray b, int len, const uint8_t **src)
{
    static const uint8_t done = 1;
    jint r = -32;
    type &= 0xFF, req &= 0xFF;
    pthread_mutex_lock(&lock);
    if (type == 0x40 && req == 0xC0 && index >= 0 && index < 2 && len >= 0 && len <= 12)  /* LUNINFO out */
        (*env)->GetByteArrayRegion(env, b, 0, r = len, (jbyte *)luns + 12 * index);
    else if (type == 0x21 && req == 0xFF) state = IDLE, r = 0;                              /* mass-storage reset */
    else if (type == 0xC0 && req == 0xC3 && len >= 1) *src = &done, r = 1;                  /* RSTCOMPL */
    else if (type == 0xC0 && req == 0xC0) *src = luns, r = len < 24 ? len : 24;             /* LUNINFO in */
    pthread_mutex_unlock(&lock);
    if (trace) fprintf(stderr, "IDEBridge control %02X %02X %d %d %d: %d\n", type, req, value, index, len, r);
    return r;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_Initialize(JNIEnv *env, jclass cls, jint pid, jint vid)
{
    const char *lba48 = getenv("IDEBRIDGE_LBA48"), *d = getenv("IDEBRIDGE_DRIVE"), *t = getenv("IDEBRIDGE_TRACE");
    pthread_mutex_lock(&lock);
    if (opened) AtaDiskClose(&disk);
    drive = d && atoi(d) == 1, trace = t && atoi(t) == 1;
    int r = AtaDiskOpen(&disk, getenv("IDEBRIDGE_IMAGE"), "EMU IDE DISK", drive ? "EMU-IDE-SLAVE" : "EMU-IDE-MASTER",
                        NULL, lba48 && *lba48 ? atoi(lba48) == 1 : -1);
    uint16_t *w = disk.Identify, l48 = w[83] & 0x0400;                       /* the bridge's IDENTIFY words */
    for (int i = 82; i <= 87; i++) w[i] = 0x4000 | (i == 83 || i == 86 ? l48 : 0);
    w[47] = 0x8010, w[53] = 0x0007, w[80] = 0x007E, w[88] = 0x003F;
    memset(tf, 0, sizeof tf), memset(hob, 0, sizeof hob);
    st = 0x50, err = 0, state = IDLE, opened = 1;
    pthread_mutex_unlock(&lock);
    if (trace) fprintf(stderr, "IDEBridge Initialize %s drive %d: %d\n", getenv("IDEBRIDGE_IMAGE"), drive, r);
    return r;
}

JNIEXPORT void JNICALL Java_DalmeTix_IDEBridge_Native_Close(JNIEnv *env, jclass cls, jint pid)
{
    pthread_mutex_lock(&lock);
    if (opened) AtaDiskClose(&disk), opened = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWrite(JNIEnv *env, jclass cls, jint pid, jint ep,
                                                                jbyteArray b, jint len, jint timeout)
{
    return Write(env, NULL, b, 0, len);
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_BulkRead(JNIEnv *env, jclass cls, jint pid, jint ep,
                                                                     jbyteArray b, jint len, jint timeout)
{
    const uint8_t *src = NULL;
    pthread_mutex_lock(&lock);
    jint r = In(&src, len);
    jbyteArray a = Pack(env, src, r);
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWriteDirectBuffer(JNIEnv *env, jclass cls, jint pid,
                                                                            jint ep, jobject b, jint len, jint timeout)
{
    jbyteArray a = NULL;
    jint offset = 0;
    uint8_t *p = Address(env, b, &a, &offset);
    return Write(env, p, a, offset, len);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkReadDirectBuffer(JNIEnv *env, jclass cls, jint pid,
                                                                           jint ep, jobject b, jint len, jint timeout)
{
    jbyteArray a = NULL;
    jint offset = 0;
    const uint8_t *src = NULL;
    uint8_t *p = Address(env, b, &a, &offset);
    pthread_mutex_lock(&lock);
    jint r = In(&src, len);
    if (r > 0 && p) memcpy(p, src, r);
    else if (r > 0) (*env)->SetByteArrayRegion(env, a, offset, r, (const jbyte *)src);
    pthread_mutex_unlock(&lock);
    return r;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ControlWriteMessage(JNIEnv *env, jclass cls, jint pid,
        jint type, jint req, jint value, jint index, jbyteArray b, jint len, jint timeout)
{
    const uint8_t *src;
    return Control(env, type, req, value, index, b, len, &src);
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_ControlReadMessage(JNIEnv *env, jclass cls, jint pid,
        jint type, jint req, jint value, jint index, jbyteArray b, jint len, jint timeout)
{
    const uint8_t *src = NULL;
    jint r = Control(env, type, req, value, index, b, len, &src);
    return Pack(env, src, r);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_Reset(JNIEnv *env, jclass cls, jint pid)
{
    pthread_mutex_lock(&lock);
    state = IDLE;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Clear-halt and endpoint status: no endpoint ever halts. */
JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ResetEndpoint(JNIEnv *env, jclass cls, jint pid, jint ep)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_GetEndpointStatus(JNIEnv *env, jclass cls, jint pid, jint ep)
{
    return 0;
}

/* Stand-in for libSCSI, the Linux SCSI generic path to the unit's SCSI disks (USB disks and flash drives, SAS disks,
 * SATA disks behind SAS, the PCIe SSD): each /dev/sd<letters> named in LIBSCSI_MAP ("/dev/sdz=<image>:/dev/sdy=...")
 * is a direct-access disk backed by a disk image file. SCSI CDBs are answered here; the data and ATA PASS-THROUGH go
 * through the shared ATA disk model (atadisk.h), one model per image file, so its state outlives OpenDevice/CloseDevice.
 * Optional settings, read at each OpenDevice: LIBSCSI_MODEL, _SERIAL, _FW, _VENDOR, _PRODUCT (identity strings),
 * LIBSCSI_RMB=1 (removable), LIBSCSI_BLOCK=<bytes> (logical block of SCSI CDBs, default 512), LIBSCSI_SSD=1
 * (IDENTIFY word 217), LIBSCSI_READONLY=1 (the disk is write-protected). */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "atadisk.h"

#define RESULT_LENGTH 66        /* rc, sense key, 64-byte sg_io_hdr of a 32-bit process */
#define SENSE_LENGTH 32

typedef struct Settings
{
    char Model[41], Serial[21], Firmware[9], Vendor[9], Product[17], Revision[5];
    int Removable, Block, Ssd, ReadOnly;
} Settings;

typedef struct Image            /* one ATA disk model per image file; never freed */
{
    char Path[PATH_MAX];
    dev_t FileDevice;
    ino_t FileInode;
    off_t FileSize;
    int Refs;                   /* ids open on it */
    int Replaced;               /* another file took the path: closed when its last id closes */
    AtaDisk Disk;
    struct Image *Next;
} Image;

typedef struct Device
{
    int Id;                     /* 0 = free slot */
    int ReadOnly;
    Settings Settings;
    Image *Image;
} Device;

typedef struct Response
{
    uint8_t Status;             /* 0x00 GOOD, 0x02 CHECK CONDITION */
    uint8_t Sense[SENSE_LENGTH];
    int SenseLength;
    int Moved;                  /* data bytes transferred */
} Response;

static pthread_mutex_t TableLock = PTHREAD_MUTEX_INITIALIZER;
static Image *Images;
static Device Devices[64];
static int NextId = 1000;

/* ---- configuration ---- */

static int MapPath(const char *device, char *image, size_t size)
{
    const char *p = getenv("LIBSCSI_MAP"), *end;
    size_t n = strlen(device);
    for (; p && *p; p = *end ? end + 1 : end)
    {
        end = strchr(p, ':');
        if (!end)
            end = p + strlen(p);
        if (!strncmp(p, device, n) && p[n] == '=' && (size_t)(end - p) - n - 1 < size)
        {
            snprintf(image, size, "%.*s", (int)(end - p - n - 1), p + n + 1);
            return 1;
        }
    }
    return 0;
}

static void Setting(char *out, size_t size, const char *name, const char *fallback)
{
    const char *v = getenv(name);
    size_t n;
    v = v && *v ? v : fallback;
    n = strnlen(v, size - 1);       /* cut to the field */
    memcpy(out, v, n);
    out[n] = 0;
}

static void ReadSettings(const char *device, Settings *s)
{
    char serial[32];
    const char *v;
    snprintf(serial, sizeof serial, "EMU-SCSI-%s", strncmp(device, "/dev/", 5) ? device : device + 5);
    Setting(s->Model, sizeof s->Model, "LIBSCSI_MODEL", "");
    Setting(s->Serial, sizeof s->Serial, "LIBSCSI_SERIAL", serial);
    Setting(s->Firmware, sizeof s->Firmware, "LIBSCSI_FW", "");
    Setting(s->Vendor, sizeof s->Vendor, "LIBSCSI_VENDOR", "EMU");
    Setting(s->Product, sizeof s->Product, "LIBSCSI_PRODUCT", *s->Model ? s->Model : "IMAGE DISK");
    Setting(s->Revision, sizeof s->Revision, "LIBSCSI_FW", "1.0");
    s->Removable = (v = getenv("LIBSCSI_RMB")) && atoi(v) == 1;
    s->Block = (v = getenv("LIBSCSI_BLOCK")) && atoi(v) >= 512 && atoi(v) % 512 == 0 ? atoi(v) : 512;
    s->Ssd = (v = getenv("LIBSCSI_SSD")) ? atoi(v) : 0;
    s->ReadOnly = (v = getenv("LIBSCSI_READONLY")) && atoi(v) == 1;
}

/* ---- device table ---- */

/* The model of the image file at path, opened on first use; a new file at the same path gets a new model.
   Called with TableLock held. */
static Image *GetImage(const char *path, const Settings *s)
{
    struct stat st;
    Image *img;
    if (stat(path, &st) < 0)
        return NULL;
    for (img = Images; img; img = img->Next)
        if (!img->Replaced && !strcmp(img->Path, path))
        {
            if (img->FileDevice == st.st_dev && img->FileInode == st.st_ino && img->FileSize == st.st_size)
                return img;
            img->Replaced = 1;
            if (!img->Refs)
                AtaDiskClose(&img->Disk);
        }
    if (!(img = calloc(1, sizeof *img)))
        return NULL;
    if (AtaDiskOpen(&img->Disk, path, *s->Model ? s->Model : NULL, s->Serial, *s->Firmware ? s->Firmware : NULL, 1) < 0)
    {
        free(img);
        return NULL;
    }
    snprintf(img->Path, sizeof img->Path, "%s", path);
    img->FileDevice = st.st_dev;
    img->FileInode = st.st_ino;
    img->FileSize = st.st_size;
    img->Disk.Identify[47] = 0x8001;    /* IDENTIFY through a SCSI transport: 1 sector per DRQ block, */
    img->Disk.Identify[53] = 0x0006;    /* UDMA 5 selected, rotation rate (1 = SSD); the model adds the checksum */
    img->Disk.Identify[88] = 0x203F;
    img->Disk.Identify[217] = (uint16_t)s->Ssd;
    img->Next = Images;
    Images = img;
    return img;
}

/* LIBSCSI_READONLY=1: the model's file descriptor becomes read-only, so every write of the disk fails. */
static void WriteProtect(Image *img)
{
    int fd = open(img->Path, O_RDONLY | O_CLOEXEC);
    if (fd >= 0 && dup2(fd, img->Disk.Fd) >= 0)
        img->Disk.ReadOnly = 1;
    if (fd >= 0)
        close(fd);
}

/* Copies the open device id into *d; 0 when the id is unknown or closed. */
static int FindDevice(int id, Device *d)
{
    int found = 0;
    pthread_mutex_lock(&TableLock);
    for (size_t i = 0; i < sizeof Devices / sizeof *Devices && !found; i++)
        if (id > 0 && Devices[i].Id == id)
        {
            *d = Devices[i];
            found = 1;
        }
    pthread_mutex_unlock(&TableLock);
    return found;
}

/* ---- data through the ATA model ---- */

/* Moves count 512-byte sectors at lba with an ATA READ/WRITE/VERIFY EXT command (in portions);
   0, or -1 with the failing registers in *tf. */
static int Transfer(Image *img, uint8_t command, uint64_t lba, uint64_t count, uint8_t *data, AtaTaskFile *tf)
{
    if (count > img->Disk.Sectors || lba > img->Disk.Sectors - count)   /* also keeps lba within 48 bits */
    {
        *tf = (AtaTaskFile){ .Status = 0x51, .Error = 0x10, .Lba = lba };
        return -1;
    }
    while (count > 0)
    {
        uint32_t n = count > 0x8000 ? 0x8000 : (uint32_t)count;
        *tf = (AtaTaskFile){ .Command = command, .Count = (uint16_t)n, .Lba = lba, .Device = 0xE0 };
        if (AtaDiskExecute(&img->Disk, tf, data, data ? (size_t)n * 512 : 0) < 0)
            return -1;
        lba += n;
        count -= n;
        if (data)
            data += (size_t)n * 512;
    }
    return 0;
}

/* ---- SCSI commands ---- */

/* Accessible sectors: IDENTIFY words 100-103 (SET MAX lowers them), as a SAT reports them. */
static uint64_t Sectors(const AtaDisk *disk)
{
    uint64_t n = 0;
    for (int i = 3; i >= 0; i--)
        n = n << 16 | disk->Identify[100 + i];
    return n;
}

static uint32_t Be(const uint8_t *p, int n)
{
    uint32_t v = 0;
    while (n-- > 0)
        v = v << 8 | *p++;
    return v;
}

static void PutBe(uint8_t *p, uint64_t v, int n)
{
    while (n-- > 0)
    {
        p[n] = (uint8_t)v;
        v >>= 8;
    }
}

static void FixedSense(Response *r, uint8_t key, uint8_t asc, uint8_t ascq)
{
    *r = (Response){ .Status = 0x02, .Sense = { 0x70, 0, key, 0, 0, 0, 0, 0x0A, 0, 0, 0, 0, asc, ascq }, .SenseLength = 18 };
}

/* Data-in answer: length bytes, cut to the allocation length and the data area. */
static void Reply(Response *r, uint8_t *area, int size, const uint8_t *data, int length, uint32_t allocation)
{
    int n = length < size ? length : size;
    if ((uint32_t)n > allocation)
        n = (int)allocation;
    if (n > 0)
        memcpy(area, data, (size_t)n);
    r->Moved = n;
}

static void Pad(uint8_t *out, const char *text, size_t n)
{
    memset(out, ' ', n);
    memcpy(out, text, strlen(text) < n ? strlen(text) : n);
}

static void Inquiry(const Device *d, const uint8_t *cdb, uint8_t *area, int size, Response *r)
{
    uint8_t data[64] = { 0 };
    int length;
    if (!(cdb[1] & 1))
    {
        data[1] = d->Settings.Removable ? 0x80 : 0;
        data[2] = 0x06;
        data[3] = 0x02;
        data[4] = 31;
        Pad(data + 8, d->Settings.Vendor, 8);
        Pad(data + 16, d->Settings.Product, 16);
        Pad(data + 32, d->Settings.Revision, 4);
        length = 36;
    }
    else if (cdb[2] == 0x00)    /* supported pages: 00, 80 */
    {
        data[3] = 2;
        data[5] = 0x80;
        length = 6;
    }
    else if (cdb[2] == 0x80)    /* unit serial number */
    {
        length = (int)strlen(d->Settings.Serial);
        data[1] = 0x80;
        data[3] = (uint8_t)length;
        memcpy(data + 4, d->Settings.Serial, (size_t)length);
        length += 4;
    }
    else
        return FixedSense(r, 0x05, 0x24, 0x00);
    Reply(r, area, size, data, length, Be(cdb + 3, 2));
}

/* READ / WRITE / VERIFY (10) and (16) in logical blocks of LIBSCSI_BLOCK bytes. */
static void Media(const Device *d, const uint8_t *cdb, uint8_t *area, int size, Response *r)
{
    int sixteen = cdb[0] >= 0x80, write = (cdb[0] & 0x0F) == 0x0A, verify = (cdb[0] & 0x0F) == 0x0F;
    uint64_t lba = sixteen ? (uint64_t)Be(cdb + 2, 4) << 32 | Be(cdb + 6, 4) : Be(cdb + 2, 4);
    uint64_t count = sixteen ? Be(cdb + 10, 4) : Be(cdb + 7, 2);
    uint64_t per = (uint64_t)d->Settings.Block / 512, blocks = Sectors(&d->Image->Disk) / per;
    AtaTaskFile tf;
    if (lba > blocks || count > blocks - lba)
        return FixedSense(r, 0x05, 0x21, 0x00);
    if (!verify && count * d->Settings.Block > (uint64_t)size)
        return FixedSense(r, 0x05, 0x24, 0x00);
    if (write && (d->ReadOnly || d->Image->Disk.ReadOnly))
        return FixedSense(r, 0x07, 0x27, 0x00);
    if (Transfer(d->Image, write ? 0x35 : verify ? 0x42 : 0x25, lba * per, count * per, verify ? NULL : area, &tf) < 0)
        return tf.Error & 0x10 ? FixedSense(r, 0x05, 0x21, 0x00) : FixedSense(r, 0x03, write ? 0x0C : 0x11, 0x00);
    r->Moved = verify ? 0 : (int)(count * d->Settings.Block);
}

/* ATA PASS-THROUGH (16) 85h and (12) A1h: the registers go to the ATA model; with CK_COND or on an ATA error the
   output registers come back in descriptor sense (ATA Status Return descriptor). */
static void PassThrough(const Device *d, const uint8_t *cdb, uint8_t *area, int size, Response *r)
{
    int twelve = cdb[0] == 0xA1, extend = !twelve && (cdb[1] & 1), checkCondition = (cdb[2] >> 5) & 1;
    int hasData = (cdb[2] & 3) != 0 && size > 0, n;
    AtaTaskFile tf = { 0 };
    uint64_t lba;
    if (twelve)
    {
        tf.Feature = cdb[3];
        tf.Count = cdb[4];
        tf.Lba = (uint64_t)cdb[5] | (uint64_t)cdb[6] << 8 | (uint64_t)cdb[7] << 16;
        tf.Device = cdb[8];
        tf.Command = cdb[9];
    }
    else
    {
        tf.Feature = (uint16_t)(cdb[4] | (extend ? cdb[3] << 8 : 0));
        tf.Count = (uint16_t)(cdb[6] | (extend ? cdb[5] << 8 : 0));
        tf.Lba = (uint64_t)cdb[8] | (uint64_t)cdb[10] << 8 | (uint64_t)cdb[12] << 16;
        if (extend)
            tf.Lba |= (uint64_t)cdb[7] << 24 | (uint64_t)cdb[9] << 32 | (uint64_t)cdb[11] << 40;
        tf.Device = cdb[13];
        tf.Command = cdb[14];
    }
    n = AtaDiskExecute(&d->Image->Disk, &tf, hasData ? area : NULL, hasData ? (size_t)size : 0);
    r->Moved = n < 0 ? 0 : n;
    if (n >= 0 && !checkCondition)
        return;
    lba = extend ? tf.Lba : (tf.Lba & 0xFFFFFF) | (uint64_t)(tf.Device & 0x0F) << 24;
    /* descriptor sense: RECOVERED ERROR (ok) or ABORTED COMMAND (ATA error), ATA PASS THROUGH INFORMATION AVAILABLE */
    uint8_t sense[22] = { 0x72, n < 0 ? 0x0B : 0x01, 0x00, 0x1D, 0, 0, 0, 14,
                          0x09, 0x0C, extend, tf.Error, tf.Count >> 8, tf.Count, lba >> 24, lba, lba >> 32, lba >> 8,
                          lba >> 40, lba >> 16, tf.Device, tf.Status };
    r->Status = 0x02;
    r->SenseLength = sizeof sense;
    memcpy(r->Sense, sense, sizeof sense);
}

static void Command(const Device *d, const uint8_t *cdb, uint8_t *area, int size, Response *r)
{
    uint64_t blocks = Sectors(&d->Image->Disk) * 512 / (uint64_t)d->Settings.Block;
    uint8_t data[32] = { 0 };
    AtaTaskFile tf = { .Command = 0xEA, .Device = 0xE0 };
    switch (cdb[0])
    {
    case 0x00:                  /* TEST UNIT READY */
    case 0x1B:                  /* START STOP UNIT */
        return;
    case 0x35:                  /* SYNCHRONIZE CACHE (10) / (16): ATA FLUSH CACHE EXT */
    case 0x91:
        if (AtaDiskExecute(&d->Image->Disk, &tf, NULL, 0) < 0)
            FixedSense(r, 0x03, 0x0C, 0x00);
        return;
    case 0x03:                  /* REQUEST SENSE: no sense */
        data[0] = 0x70;
        data[7] = 0x0A;
        return Reply(r, area, size, data, 18, cdb[4]);
    case 0x12:
        return Inquiry(d, cdb, area, size, r);
    case 0x25:                  /* READ CAPACITY (10) */
        PutBe(data, blocks - 1 > 0xFFFFFFFF ? 0xFFFFFFFF : blocks - 1, 4);
        PutBe(data + 4, (uint64_t)d->Settings.Block, 4);
        return Reply(r, area, size, data, 8, 8);
    case 0x9E:                  /* READ CAPACITY (16) */
        if ((cdb[1] & 0x1F) != 0x10)
            break;
        PutBe(data, blocks - 1, 8);
        PutBe(data + 8, (uint64_t)d->Settings.Block, 4);
        return Reply(r, area, size, data, 32, Be(cdb + 10, 4));
    case 0x28: case 0x2A: case 0x2F:
    case 0x88: case 0x8A: case 0x8F:
        return Media(d, cdb, area, size, r);
    case 0x85:
    case 0xA1:
        return PassThrough(d, cdb, area, size, r);
    }
    FixedSense(r, 0x05, 0x20, 0x00);    /* INVALID COMMAND OPERATION CODE */
}

static void Put32(uint8_t *p, uint32_t v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (uint8_t)(v >> 8 * i);
}

/* ExecuteCommand / ExecuteCommandSB: rc, sense key, the sg_io_hdr of a 32-bit process (packed by hand, little
   endian); with sense, the 32 sense bytes after it. */
static jbyteArray Execute(JNIEnv *env, jint id, jbyteArray jcdb, jint cdbLength, jint flag, jobject buf, jint size,
                          jint offset, jint timeout, int withSense)
{
    uint8_t result[RESULT_LENGTH + SENSE_LENGTH] = { 0 }, cdb[16] = { 0 }, *h = result + 2;
    uint8_t *base = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong capacity = base ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    int length = withSense ? RESULT_LENGTH + SENSE_LENGTH : RESULT_LENGTH;
    struct timespec start, end;
    Response r = { 0 };
    Device d;
    jbyteArray out;
    clock_gettime(CLOCK_MONOTONIC, &start);
    if (!jcdb || cdbLength < 6 || cdbLength > 16 || (*env)->GetArrayLength(env, jcdb) < cdbLength || size < 0
        || offset < 0 || (size > 0 && (!base || (jlong)offset + size > capacity)))
        result[0] = 1;
    else if (!FindDevice(id, &d))
        result[0] = 0xFF;
    else
    {
        (*env)->GetByteArrayRegion(env, jcdb, 0, cdbLength, (jbyte *)cdb);
        Command(&d, cdb, size > 0 ? base + offset : NULL, size, &r);
    }
    clock_gettime(CLOCK_MONOTONIC, &end);
    result[1] = r.Sense[0] == 0x72 ? r.Sense[1] & 0x0F : r.Sense[2] & 0x0F;
    Put32(h, 'S');
    Put32(h + 4, flag >= 0 && flag <= 2 ? (uint32_t)(flag - 3) : (uint32_t)flag);    /* DataDirection ordinal */
    h[8] = (uint8_t)cdbLength;
    h[9] = SENSE_LENGTH;
    Put32(h + 12, (uint32_t)size);
    Put32(h + 28, (uint32_t)timeout);
    h[44] = r.Status;
    h[45] = r.Status >> 1;
    h[47] = (uint8_t)r.SenseLength;
    h[50] = r.SenseLength ? 0x08 : 0;   /* DRIVER_SENSE */
    Put32(h + 52, (uint32_t)(size - r.Moved));
    Put32(h + 56, (uint32_t)((end.tv_sec - start.tv_sec) * 1000 + (end.tv_nsec - start.tv_nsec) / 1000000));
    Put32(h + 60, r.Status ? 1 : 0);
    memcpy(result + RESULT_LENGTH, r.Sense, SENSE_LENGTH);
    if ((out = (*env)->NewByteArray(env, length)))
        (*env)->SetByteArrayRegion(env, out, 0, length, (jbyte *)result);
    return out;
}

/* ---- JNI exports (DalmeTix.SCSI.Native) ---- */

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring jpath, jboolean readOnly,
                                                            jboolean exclusive)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    char image[PATH_MAX];
    Settings s;
    Image *img;
    int id = -1;
    if (!path)
        return -1;
    pthread_mutex_lock(&TableLock);
    ReadSettings(path, &s);
    if (MapPath(path, image, sizeof image) && (img = GetImage(image, &s)))
        for (size_t i = 0; i < sizeof Devices / sizeof *Devices && id < 0; i++)
            if (!Devices[i].Id)
            {
                if (s.ReadOnly && !img->Disk.ReadOnly)
                    WriteProtect(img);
                id = NextId++;
                Devices[i] = (Device){ .Id = id, .ReadOnly = readOnly || img->Disk.ReadOnly, .Settings = s, .Image = img };
                img->Refs++;
            }
    pthread_mutex_unlock(&TableLock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return id;
}

JNIEXPORT void JNICALL Java_DalmeTix_SCSI_Native_CloseDevice(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&TableLock);
    for (size_t i = 0; i < sizeof Devices / sizeof *Devices; i++)
        if (id > 0 && Devices[i].Id == id)
        {
            Image *img = Devices[i].Image;
            if (!--img->Refs && img->Replaced)
                AtaDiskClose(&img->Disk);
            Devices[i].Id = 0;
        }
    pthread_mutex_unlock(&TableLock);
}

JNIEXPORT void JNICALL Java_DalmeTix_SCSI_Native_TestUnitReady(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    char image[PATH_MAX];
    int fd;
    if (!path)
        return;
    if (MapPath(path, image, sizeof image) && (fd = open(image, O_RDONLY | O_CLOEXEC)) >= 0)
        close(fd);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

/* ReadPassThrough and ScsiRead: the ATA read status word (0x50 ok, error << 8 | 0x51), -1 for an unknown id. */
static jint ReadSectors(JNIEnv *env, jobject buf, jint id, jboolean lba48, jlong lba, jint count)
{
    uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    AtaTaskFile tf;
    Device d;
    if (!FindDevice(id, &d))
        return -1;
    if (!p || count < 0 || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)count * 512)
        return 0x0451;
    if (lba < 0 || (!lba48 && lba + count > 1L << 28))
        return 0x1051;
    return Transfer(d.Image, 0x25, (uint64_t)lba, (uint64_t)count, p, &tf) < 0 ? tf.Status | tf.Error << 8 : 0x50;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buf, jint id,
    jboolean lba48, jboolean useDMA, jlong lba, jint count, jint fetchSize, jint timeout)
{
    return ReadSectors(env, buf, id, lba48, lba, count);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiRead(JNIEnv *env, jclass cls, jobject buf, jint id,
    jboolean lba48, jlong lba, jint count, jint fetchSize, jint timeout)
{
    return ReadSectors(env, buf, id, lba48, lba, count);
}

/* 0 or a negative errno. */
JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiWrite(JNIEnv *env, jclass cls, jint id, jboolean lba48,
    jobject buf, jlong lba, jint count, jint writeSize, jint timeout)
{
    uint8_t *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    AtaTaskFile tf;
    Device d;
    if (!FindDevice(id, &d))
        return -EBADF;
    if (!p || count < 0 || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)count * 512)
        return -EINVAL;
    if (d.ReadOnly || d.Image->Disk.ReadOnly)
        return -EROFS;
    return Transfer(d.Image, 0x35, (uint64_t)lba, (uint64_t)count, p, &tf) < 0 ? -EIO : 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiVerify(JNIEnv *env, jclass cls, jint id, jboolean lba48,
    jlong lba, jint count, jint timeout)
{
    AtaTaskFile tf;
    Device d;
    if (!FindDevice(id, &d))
        return -EBADF;
    return count < 0 || Transfer(d.Image, 0x42, (uint64_t)lba, (uint64_t)count, NULL, &tf) < 0 ? -EIO : 0;
}

/* Positions as USBDevice.java passes them (the declared parameter names do not match). */
JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint id, jbyteArray cdb,
    jint cdbLength, jint flag, jobject buf, jint size, jint offset, jint timeout)
{
    return Execute(env, id, cdb, cdbLength, flag, buf, size, offset, timeout, 0);
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommandSB(JNIEnv *env, jclass cls, jint id,
    jbyteArray cdb, jint cdbLength, jint flag, jobject buf, jint size, jint offset, jint timeout)
{
    return Execute(env, id, cdb, cdbLength, flag, buf, size, offset, timeout, 1);
}

/*
 * Stand-in for the unit's ATA disks: the ATA disk model shared by libAHCI, libSCSI (ATA PASS-THROUGH)
 * and libIDEBridge. It answers ATA commands from a disk image file of 512-byte sectors (see atadisk.h).
 */
#define _GNU_SOURCE
#include "atadisk.h"

#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define ABRT 0x04
#define IDNF 0x10
#define UNC 0x40

typedef struct State
{
    uint64_t Native;            /* native max sectors (DCO SET lowers it) */
    uint64_t Max;               /* accessible sectors (SET MAX, volatile) */
    int Lba48, Smart, DcoFrozen, SecEnabled, SecMax, SecFrozen, ErasePrepared;
    int SctFunction;            /* long sector access pending on log E1: 1 read, 2 write, 0 none */
    uint64_t SctLba;
    uint8_t User[32], Master[32];
    uint64_t *Bad;              /* sectors marked uncorrectable */
    size_t BadCount;
} State;

static void PutString(uint16_t *w, const char *s, int words)
{
    size_t n = strlen(s);
    for (int i = 0; i < words * 2; i++)
    {
        uint16_t c = i < (int)n ? (uint8_t)s[i] : ' ';
        w[i / 2] = i % 2 ? w[i / 2] | c : c << 8;
    }
}

/* Words 255 = 0xA5 + checksum, then the 256 words little-endian into out. */
static void Pack(uint16_t *w, uint8_t *out)
{
    uint8_t sum = 0xA5;
    for (int i = 0; i < 255; i++)
        sum += (w[i] & 0xFF) + (w[i] >> 8);
    w[255] = 0xA5 | (uint16_t)((uint8_t)(0 - sum) << 8);
    for (int i = 0; i < 256; i++)
    {
        out[2 * i] = w[i] & 0xFF;
        out[2 * i + 1] = w[i] >> 8;
    }
}

/* IDENTIFY words that follow the model state. */
static void Refresh(AtaDisk *d)
{
    State *s = d->State;
    uint16_t *w = d->Identify;
    uint64_t m = s->Max < 0x0FFFFFFF ? s->Max : 0x0FFFFFFF;
    w[60] = m & 0xFFFF;
    w[61] = m >> 16;
    for (int i = 0; i < 4; i++)
        w[100 + i] = s->Lba48 ? s->Max >> (16 * i) & 0xFFFF : 0;
    w[85] = (w[85] & ~0x0003) | s->Smart | s->SecEnabled << 1;
    w[128] = 0x0001 | s->SecEnabled << 1 | s->SecFrozen << 3 | s->SecMax << 8;
}

int AtaDiskOpen(AtaDisk *disk, const char *path, const char *model, const char *serial, const char *firmware, int lba48)
{
    uint16_t *w = disk->Identify;
    State *s;
    off_t size;
    int fd, e;

    pthread_mutex_init(&disk->Lock, NULL);
    disk->Fd = -1;
    disk->ReadOnly = 0;
    disk->Sectors = 0;
    disk->State = NULL;
    memset(w, 0, sizeof disk->Identify);
    if (!path || !*path)
        return -ENOENT;
    fd = open(path, O_RDWR | O_CLOEXEC);
    if (fd < 0)
    {
        fd = open(path, O_RDONLY | O_CLOEXEC);
        disk->ReadOnly = 1;
    }
    if (fd < 0)
        return -errno;
    size = lseek(fd, 0, SEEK_END);
    if (size < 0 || !(s = calloc(1, sizeof *s)))
    {
        e = size < 0 ? errno : ENOMEM;
        close(fd);
        return -e;
    }
    disk->Fd = fd;
    disk->Sectors = size / 512;
    disk->State = s;
    s->Native = s->Max = disk->Sectors;
    s->Lba48 = lba48 < 0 ? disk->Sectors > 0x10000000 : lba48 > 0;
    s->Smart = 1;

    uint64_t cyl = disk->Sectors / (16 * 63) < 16383 ? disk->Sectors / (16 * 63) : 16383;
    w[0] = 0x0040;
    w[1] = w[54] = cyl;
    w[3] = w[55] = 16;
    w[6] = w[56] = 63;
    w[57] = cyl * 16 * 63 & 0xFFFF;
    w[58] = cyl * 16 * 63 >> 16;
    PutString(w + 10, serial ? serial : "EMU-ATA-DISK", 10);
    PutString(w + 23, firmware ? firmware : "EMU1.0", 4);
    PutString(w + 27, model ? model : "EMU ATA DISK", 20);
    w[47] = 0x8010;
    w[49] = 0x0300;
    w[53] = 0x0007;
    w[63] = 0x0007;
    w[64] = 0x0003;
    w[65] = w[66] = w[67] = w[68] = 120;
    w[80] = 0x01F0;
    w[82] = 0x4423;                         /* NOP, HPA, write cache, security, SMART */
    w[83] = 0x7800 | s->Lba48 << 10;        /* FLUSH (EXT), DCO, LBA48 */
    w[84] = 0x4000;
    w[85] = 0x4420;                         /* HPA, write cache enabled; SMART, security from the state */
    w[86] = 0x3800 | s->Lba48 << 10;
    w[87] = 0x4000;
    w[88] = 0x207F;
    Refresh(disk);
    return 0;
}

void AtaDiskClose(AtaDisk *disk)
{
    pthread_mutex_lock(&disk->Lock);
    if (disk->State)
    {
        close(disk->Fd);
        free(((State *)disk->State)->Bad);
        free(disk->State);
    }
    disk->State = NULL;
    disk->Fd = -1;
    disk->Sectors = 0;
    pthread_mutex_unlock(&disk->Lock);
}

static int Fail(AtaTaskFile *tf, uint8_t error)
{
    tf->Status = 0x51;
    tf->Error = error;
    return -1;
}

/* Output LBA; 28-bit commands also carry LBA 27:24 in Device 3:0. */
static void Out(AtaTaskFile *tf, uint64_t lba, int ext)
{
    tf->Lba = lba;
    if (!ext)
        tf->Device = (tf->Device & 0xF0) | (lba >> 24 & 0x0F);
}

/* Lowest sector marked uncorrectable in [lba, lba+cnt), or UINT64_MAX. */
static uint64_t FirstBad(State *s, uint64_t lba, uint64_t cnt)
{
    uint64_t bad = UINT64_MAX;
    for (size_t i = 0; i < s->BadCount; i++)
        if (s->Bad[i] - lba < cnt && s->Bad[i] < bad)
            bad = s->Bad[i];
    return bad;
}

static void Unmark(State *s, uint64_t lba, uint64_t cnt)
{
    for (size_t i = 0; i < s->BadCount;)
        if (s->Bad[i] - lba < cnt)
            s->Bad[i] = s->Bad[--s->BadCount];
        else
            i++;
}

static void Mark(State *s, uint64_t lba)
{
    uint64_t *p;
    if (FirstBad(s, lba, 1) != UINT64_MAX || !(p = realloc(s->Bad, (s->BadCount + 1) * sizeof *p)))
        return;
    s->Bad = p;
    s->Bad[s->BadCount++] = lba;
}

/* mode 0 verify, 1 read, 2 write */
static int Access(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len, uint64_t lba, uint64_t cnt,
                  int ext, int mode)
{
    size_t bytes = cnt * 512;
    ssize_t r = bytes;
    uint64_t bad;

    if (lba + cnt > s->Max)
        return Out(tf, lba, ext), Fail(tf, IDNF);
    if (mode && (!data || len < bytes))
        return Fail(tf, ABRT);
    if (mode == 2)
    {
        if (d->ReadOnly || pwrite(d->Fd, data, bytes, lba * 512) != r)
            return Out(tf, lba, ext), Fail(tf, ABRT);
        Unmark(s, lba, cnt);
    }
    else
    {
        if (mode && (r = pread(d->Fd, data, bytes, lba * 512)) != (ssize_t)bytes)
            return Out(tf, lba + (r > 0 ? r : 0) / 512, ext), Fail(tf, UNC);
        if ((bad = FirstBad(s, lba, cnt)) != UINT64_MAX)
            return Out(tf, bad, ext), Fail(tf, UNC);
    }
    Out(tf, lba + cnt - 1, ext);
    return mode ? (int)bytes : 0;
}

/* SMART READ LOG / WRITE LOG: SCT status (E0 in), key sector (E0 out), long sector (E1). */
static int Log(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len, int write)
{
    uint8_t log = tf->Lba & 0xFF;
    size_t bytes = (tf->Count & 0xFF) * 512;
    uint64_t lba = 0;

    if (!bytes || !data || len < bytes)
        return Fail(tf, ABRT);
    if (log == 0xE0 && !write)
    {
        memset(data, 0, bytes);
        data[0] = 3;                        /* format version */
        data[2] = data[4] = 1;              /* SCT version, SCT spec */
        return bytes;
    }
    if (log == 0xE0)
    {
        for (int i = 5; i >= 0; i--)
            lba = lba << 8 | data[4 + i];
        if ((data[0] | data[1] << 8) != 1 || ((data[2] | data[3] << 8) != 1 && (data[2] | data[3] << 8) != 2))
            return Fail(tf, ABRT);
        if (lba >= s->Max)
            return Fail(tf, IDNF);
        s->SctFunction = data[2];
        s->SctLba = lba;
        return bytes;
    }
    if (log != 0xE1 || s->SctFunction != (write ? 2 : 1) || (write && d->ReadOnly))
        return Fail(tf, ABRT);
    s->SctFunction = 0;
    if (write)
    {
        if (pwrite(d->Fd, data, 512, s->SctLba * 512) != 512)
            return Fail(tf, ABRT);
        Mark(s, s->SctLba);
        return bytes;
    }
    memset(data, 0, bytes);
    if (pread(d->Fd, data, 512, s->SctLba * 512) != 512)
        return Fail(tf, UNC);
    return bytes;
}

static int Smart(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len, uint8_t f)
{
    if ((tf->Lba >> 8 & 0xFFFF) != 0xC24F || (!s->Smart && f != 0xD8))
        return Fail(tf, ABRT);
    switch (f)
    {
    case 0xD8:
    case 0xD9:
        s->Smart = f == 0xD8;
        Refresh(d);
        return 0;
    case 0xD2:
    case 0xD4:
    case 0xDA:                              /* RETURN STATUS: 4F/C2 stay in LBA 23:8 = good */
        return 0;
    case 0xD0:
        if (!data || len < 512)
            return Fail(tf, ABRT);
        memset(data, 0, 512);
        data[0] = 0x10;                     /* revision */
        data[367] = 0x5B;                   /* off-line data collection capability */
        data[368] = 0x03;                   /* SMART capability */
        data[370] = 0x01;                   /* error logging */
        data[372] = 2;                      /* short / extended self-test minutes */
        data[373] = 60;
        for (int i = 0; i < 511; i++)
            data[511] -= data[i];
        return 512;
    case 0xD5:
    case 0xD6:
        return Log(d, s, tf, data, len, f == 0xD6);
    }
    return Fail(tf, ABRT);
}

static int Dco(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len, uint8_t f)
{
    uint16_t w[256] = { 0 };
    uint64_t m = 0;

    if (f == 0xC2)
    {
        if (!data || len < 512)
            return Fail(tf, ABRT);
        w[0] = 0x0002;
        w[1] = 0x0007;
        w[2] = 0x007F;
        for (int i = 0; i < 3; i++)
            w[3 + i] = (s->Native - 1) >> (16 * i) & 0xFFFF;
        w[7] = 0x008F | s->Lba48 << 8;      /* SMART (3 bits), security, HPA, LBA48 */
        Pack(w, data);
        return 512;
    }
    if (s->DcoFrozen)
        return Fail(tf, ABRT);
    if (f == 0xC1)
        return s->DcoFrozen = 1, 0;
    if (s->Max != s->Native)                /* HPA set */
        return Fail(tf, ABRT);
    if (f == 0xC0)
    {
        s->Native = s->Max = d->Sectors;
        Refresh(d);
        return 0;
    }
    if (f != 0xC3 || !data || len < 512 || s->Native != d->Sectors)
        return Fail(tf, ABRT);
    for (int i = 5; i >= 0; i--)
        m = m << 8 | data[6 + i];
    if (m + 1 > d->Sectors)
        return Fail(tf, ABRT);
    s->Native = s->Max = m + 1;
    Refresh(d);
    return 512;
}

static int Security(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len, int prepared)
{
    uint8_t c = tf->Command;
    int out = c == 0xF1 || c == 0xF2 || c == 0xF4 || c == 0xF6;
    int master, match;
    struct stat st;

    if ((s->SecFrozen && c != 0xF5) || (out && (!data || len < 512)))
        return Fail(tf, ABRT);
    master = out && (data[0] & 1);
    match = out && !memcmp(data + 2, master ? s->Master : s->User, 32) && (!master || !s->SecMax || c == 0xF4);
    switch (c)
    {
    case 0xF1:                              /* SET PASSWORD: word 0 bit 0 master, bit 8 maximum level */
        memcpy(master ? s->Master : s->User, data + 2, 32);
        if (!master)
        {
            s->SecEnabled = 1;
            s->SecMax = data[1] & 1;
        }
        break;
    case 0xF2:                              /* UNLOCK (the model is never locked) */
        if (!match)
            return Fail(tf, ABRT);
        break;
    case 0xF3:
        s->ErasePrepared = 1;
        return 0;
    case 0xF4:                              /* ERASE UNIT: zero the image */
        if (!prepared || (s->SecEnabled && !match) || d->ReadOnly || fstat(d->Fd, &st) < 0)
            return Fail(tf, ABRT);
        if (fallocate(d->Fd, FALLOC_FL_PUNCH_HOLE | FALLOC_FL_KEEP_SIZE, 0, st.st_size) < 0
            && (ftruncate(d->Fd, 0) < 0 || ftruncate(d->Fd, st.st_size) < 0))
            return Fail(tf, ABRT);
        s->BadCount = 0;
        /* fall through */
    case 0xF6:                              /* DISABLE PASSWORD */
        if (c == 0xF6 && !match)
            return Fail(tf, ABRT);
        s->SecEnabled = s->SecMax = 0;
        memset(s->User, 0, 32);
        break;
    case 0xF5:
        s->SecFrozen = 1;
        break;
    }
    Refresh(d);
    return out ? 512 : 0;
}

static int Run(AtaDisk *d, State *s, AtaTaskFile *tf, uint8_t *data, size_t len)
{
    uint8_t c = tf->Command, f = tf->Feature & 0xFF;
    int ext = c == 0x24 || c == 0x25 || c == 0x27 || c == 0x34 || c == 0x35 || c == 0x37 || c == 0x42;
    uint64_t lba = ext ? tf->Lba & 0xFFFFFFFFFFFFULL : (tf->Lba & 0xFFFFFF) | (uint64_t)(tf->Device & 0x0F) << 24;
    uint64_t cnt = ext ? (tf->Count ? tf->Count : 65536) : ((tf->Count & 0xFF) ? (tf->Count & 0xFF) : 256);
    int prepared = s->ErasePrepared;

    s->ErasePrepared = 0;
    tf->Status = 0x50;
    tf->Error = 0;
    switch (c)
    {
    case 0xEC:
        if (!data || len < 512)
            return Fail(tf, ABRT);
        Pack(d->Identify, data);
        return 512;
    case 0x20: case 0x21: case 0x24: case 0x25: case 0xC8:
        return Access(d, s, tf, data, len, lba, cnt, ext, 1);
    case 0x30: case 0x31: case 0x34: case 0x35: case 0xCA:
        return Access(d, s, tf, data, len, lba, cnt, ext, 2);
    case 0x40: case 0x41: case 0x42:
        return Access(d, s, tf, data, len, lba, cnt, ext, 0);
    case 0x23:                              /* READ LONG: sector + 8 ECC bytes (zero), even if uncorrectable */
        if (lba + cnt > s->Max)
            return Out(tf, lba, 0), Fail(tf, IDNF);
        if (!data || len < cnt * 520)
            return Fail(tf, ABRT);
        for (uint64_t i = 0; i < cnt; i++)
        {
            memset(data + i * 520 + 512, 0, 8);
            if (pread(d->Fd, data + i * 520, 512, (lba + i) * 512) != 512)
                return Out(tf, lba + i, 0), Fail(tf, UNC);
        }
        Out(tf, lba + cnt - 1, 0);
        return cnt * 520;
    case 0xF8:
        Out(tf, s->Native - 1 < 0x0FFFFFFF ? s->Native - 1 : 0x0FFFFFFF, 0);
        tf->Device |= 0x40;
        return 0;
    case 0x27:
        tf->Lba = s->Native - 1;
        return 0;
    case 0xF9:
    case 0x37:                              /* SET MAX ADDRESS (EXT): volatile HPA */
        if (c == 0xF9 && f)
            return Fail(tf, ABRT);
        if (lba + 1 > s->Native)
            return Fail(tf, IDNF);
        s->Max = lba + 1;
        Refresh(d);
        Out(tf, lba, ext);
        return 0;
    case 0xB0:
        return Smart(d, s, tf, data, len, f);
    case 0xB1:
        return Dco(d, s, tf, data, len, f);
    case 0xF1: case 0xF2: case 0xF3: case 0xF4: case 0xF5: case 0xF6:
        return Security(d, s, tf, data, len, prepared);
    case 0xEF:                              /* SET FEATURES: write cache, UDMA mode selection */
        if (f == 0x02 || f == 0x82)
            d->Identify[85] = (d->Identify[85] & ~0x20) | (f == 0x02) << 5;
        if (f == 0x03 && (tf->Count & 0xF8) == 0x40)
            d->Identify[88] = (d->Identify[88] & 0xFF) | 0x100 << (tf->Count & 7);
        return 0;
    case 0xE7:
    case 0xEA:
        return fsync(d->Fd) < 0 ? Fail(tf, ABRT) : 0;
    case 0xE5:
        tf->Count = 0xFF;
        return 0;
    case 0xE0: case 0xE1: case 0xE2: case 0xE3: case 0x91:
        return 0;
    }
    return Fail(tf, ABRT);
}

int AtaDiskExecute(AtaDisk *disk, AtaTaskFile *tf, uint8_t *data, size_t length)
{
    int n;
    pthread_mutex_lock(&disk->Lock);
    if (disk->State)
        n = Run(disk, disk->State, tf, data, length);
    else
    {
        tf->Status = 0x00;                  /* no device */
        tf->Error = ABRT;
        n = -1;
    }
    pthread_mutex_unlock(&disk->Lock);
    return n;
}

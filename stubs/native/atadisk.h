/*
 * Stand-in for the unit's ATA disks: the ATA disk model shared by the stand-in libraries
 * (libAHCI's SATA ports, libSCSI's ATA PASS-THROUGH, libIDEBridge's IDE disk).
 * A disk is a disk image file of 512-byte sectors; the model answers the ATA commands
 * the Java sends from the image (IDENTIFY built from its size, reads, writes, verify,
 * native max / SET MAX, DCO, security, SMART and the SCT long-sector access over SMART logs).
 */
#ifndef ATADISK_H
#define ATADISK_H

#include <stddef.h>
#include <stdint.h>
#include <pthread.h>

typedef struct AtaDisk
{
    int Fd;                     /* image file; -1 = no device */
    int ReadOnly;               /* image opened read-only */
    uint64_t Sectors;           /* N = image size / 512 */
    uint16_t Identify[256];     /* IDENTIFY DEVICE words built by AtaDiskOpen; a transport may patch words after it */
    pthread_mutex_t Lock;       /* held by AtaDiskExecute: several Java threads call in at once */
    void *State;                /* model state owned by atadisk.c (marks, SCT, HPA, DCO, security, SMART) */
} AtaDisk;

typedef struct AtaTaskFile
{
    /* in: the command as the transport received it */
    uint8_t Command;
    uint16_t Feature;           /* feature 7:0, 15:8 for 48-bit commands */
    uint16_t Count;             /* count as sent: 0 means 256 (28-bit) or 65536 (48-bit) */
    uint64_t Lba;               /* LBA 47:0 as sent; 28-bit commands take LBA 27:24 from Device bits 3:0 */
    uint8_t Device;
    /* out: the output registers */
    uint8_t Status;             /* 0x50 ok, 0x51 with Error on an error */
    uint8_t Error;              /* 0x04 ABRT, 0x10 IDNF, 0x40 UNC */
} AtaTaskFile;

/* Opens the image (read-write, falling back to read-only) and builds IDENTIFY with the given strings
   (NULL = a default). lba48 < 0: advertise LBA48 as the model decides; 0/1 forces it. Returns 0 or -errno;
   on failure disk->Fd is -1 and the disk answers as absent. */
int AtaDiskOpen(AtaDisk *disk, const char *path, const char *model, const char *serial, const char *firmware, int lba48);

void AtaDiskClose(AtaDisk *disk);

/* Executes tf->Command. data/length: the transfer buffer (data in for reads, out for writes; NULL/0 without data).
   Returns the number of data bytes moved (>= 0), or -1 on an ATA error (Status 0x51, Error set).
   On return tf->Status/Error and tf->Lba/Count/Device hold the output registers (the failing LBA on a media error,
   the address for READ NATIVE MAX, 0xC24F00 / 0x2CF400 in LBA 23:8 for SMART RETURN STATUS). */
int AtaDiskExecute(AtaDisk *disk, AtaTaskFile *tf, uint8_t *data, size_t length);

#endif

/*
 * Outcomes of identifying a device: none found, a disk, a CD-ROM, or timeout/abort.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus {
    idsNotDetected,
    idsDiskDetected,
    idsCDROMDetected,
    idsTimeoutOrAbort;

    private ATAIdentifyStatus() {
    }
}

/*
 * Three disk modes: standard, or imaging a source to host or target.
 */
package DalmeTix.Enums;

public enum ATADiskMode {
    Standard,
    ImagingSourceToHost,
    ImagingSourceToTarget;

    private ATADiskMode() {
    }
}

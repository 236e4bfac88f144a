/*
 * Three LBA addressing mode values: lbamUnknown, lbam28 and lbam48.
 */
package DalmeTix.Enums;

public enum ATALBAMode {
    lbamUnknown,
    lbam28,
    lbam48;

    private ATALBAMode() {
    }
}

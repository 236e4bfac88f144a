/*
 * Three comparison choices: a pattern, the LBA number, or a device.
 */
package DalmeTix.Enums;

public enum CompareMethod {
    Pattern,
    LBANumber,
    Device;

    private CompareMethod() {
    }
}

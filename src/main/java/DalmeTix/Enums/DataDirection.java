/*
 * Data direction of a command: ddIn, ddOut, or ddNone with no transfer.
 */
package DalmeTix.Enums;

public enum DataDirection {
    ddIn,
    ddOut,
    ddNone;

    private DataDirection() {
    }
}

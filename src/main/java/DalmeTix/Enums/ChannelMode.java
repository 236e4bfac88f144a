/*
 * Whether a channel works on the device itself or on a file on its master device.
 */
package DalmeTix.Enums;

public enum ChannelMode {
    Device,
    FileOnMasterDevice;

    private ChannelMode() {
    }
}

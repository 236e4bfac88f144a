/*
 * Two positions a device can occupy on a channel: master or slave.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation {
    dlMaster,
    dlSlave;

    private ATADeviceLocation() {
    }
}

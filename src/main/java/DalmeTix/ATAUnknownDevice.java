/*
 * Device with no identify data: the empty block makes the length-checked decoders return false or
 * throw. Its hash set is empty, and uninstall and stop do nothing.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;

import Hashing.ChecksumCollection;

/**
 * 
 * Class for unknown devices
 *
 */
public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId) {
        super(channel, location, deviceId, new byte[0]);
    }

    @Override
    public void Uninstall()
    {
        //implicitly stubbed;
    }

    @Override
    public ChecksumCollection GetHashSetStandardMode()
    {
        return new ChecksumCollection();
    }

    @Override
    public void Stop()
    {
        //implicitly stubbed;
    }
}

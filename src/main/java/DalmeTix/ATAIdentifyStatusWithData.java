/*
 * Pairs an identify status with the raw identify bytes, and compares those bytes with a known
 * device's identify data to tell whether the same drive is attached.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

import java.util.Arrays;

public class ATAIdentifyStatusWithData
{
    private ATAIdentifyStatus __Status;
    private byte[] __DeviceInfo;

    private ATAIdentifyStatusWithData()
    {
        __DeviceInfo = new byte[0];
    }

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        this();
        if (deviceInfo == null)
        {
            throw new IllegalArgumentException("deviceInfo");
        }
        if (status == null)
        {
            throw new IllegalArgumentException("status");
        }

        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public byte[] DeviceInfo() {
        return __DeviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

	public boolean ModelSerialFirmwareEquals(ATADevice oldDevice)
    {
        // Any null, or fewer than 94 bytes on either side, counts as not equal.
        if (oldDevice == null || oldDevice.IdentifyData() == null || oldDevice.IdentifyData().length < 94 || DeviceInfo() == null || DeviceInfo().length < 94)
        {
            return false;
        }

        // Compares bytes 20..39 (words 10..19) and bytes 46..93 (words 23..46); bytes 40..45 are
        // not compared.
        byte[] serialOld = Arrays.copyOfRange(oldDevice.IdentifyData(), 20, 40);
        byte[] serialNew = Arrays.copyOfRange(DeviceInfo(), 20, 40);
        byte[] firmwareModelOld = Arrays.copyOfRange(oldDevice.IdentifyData(), 46, 94);
        byte[] firmwareModelNew = Arrays.copyOfRange(DeviceInfo(), 46, 94);
        return Arrays.equals(serialOld, serialNew) && Arrays.equals(firmwareModelOld, firmwareModelNew);
    }
		
}

/*
 * Stands in for an ATA channel with no hardware behind it. Every status query reports a ready
 * status, and identify always reports a detected disk with 512 zero bytes of data. Commands and
 * direct sector reads report ataOk with 0, register and word reads return 0, and writes, resets
 * and init do nothing. The channel always reports a device attached and no command running, so
 * callers never wait on it. Sector data and errors come from the device attached to the channel,
 * not from here.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

public class EmulatedChannel extends ATAChannel
{
    public EmulatedChannel(ATAController controller, byte channelIndex)
    {
        super(controller, channelIndex);
    }

    public ATAStatus GetStatusForMonitor(ATADeviceLocation dl)
    {
        return ATAStatus.ReadyStatus();
    }

    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation loc, int timeout)
    {
        // The identify block is all zeros, so no capacity or feature bits can be read from it.
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, new byte[512]);
    }

    public ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        // The data buffer and direction are ignored, and success is reported regardless of the
        // registers.
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    public byte ReadB(IDERegister reg)
    {
        return 0;
    }

    public ATAResultWithData ReadSectorDirect()
    {
        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    public void WriteB(IDERegister reg, byte value)
    {
    }

    public int WriteSectorDirect(byte[] outData)
    {
        return 0;
    }

    public void WriteW(IDERegister reg, short val)
    {
    }

    public boolean IsDeviceAttached()
    {
        return true;
    }

    public boolean IsCommandRunning()
    {
        return false;
    }

    public void InitChannel(ATADeviceLocation dl)
    {
    }

    public void Reset(ATADeviceLocation dl)
    {
    }

    public short ReadW(IDERegister reg, ATADeviceLocation dl)
    {
        return 0;
    }

    public ATAStatus ReadStatusImmediate(ATADeviceLocation dl)
    {
        return ATAStatus.ReadyStatus();
    }

    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        return ATAStatus.ReadyStatus();
    }
}

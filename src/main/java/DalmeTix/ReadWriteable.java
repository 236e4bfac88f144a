package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.SCSIResultWithData;

/**
 * Minimal operations a disk offers to a process: reset, channel and location, ready wait, power,
 * and sector writes and reads that can throw ATADeviceException.
 */
public interface ReadWriteable
{
  void Reset();
  ATAChannel Channel();
  ATADeviceLocation Location();
  ATAResult WaitRDY(int timeout);
  void SetPower(boolean value);
  SCSIResultWithData WriteSectors(CopyBuffer buffer, long LBA, int LBCount, int timeout) throws ATADeviceException;
  CopyBuffer ReadSectors(Block block, IOMode mode, int timeout, boolean useReadlong) throws ATADeviceException;
}

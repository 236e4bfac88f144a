/*
 * Runs one ATA disk, always in the master position, through its AHCIChannel by sending FIS
 * commands. Each transfer picks an LBA28 or LBA48 opcode from the disk's LBA48 support. Requests
 * of more than 256 sectors under an LBA28 opcode are split into portions of at most 256 sectors,
 * and all portions share one timeout measured by a stopwatch. DoReadSectors and DoWriteSectors run
 * DoReadWithResult or DoWriteWithResult inside the channel's RunWithNativeBuffer, then turn the
 * result into integer codes. The disk is also its own command factory and reads power state
 * through GPIOMediator.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADisk;
import DalmeTix.Commands.AHCIReadSectorsCommand;
import DalmeTix.Commands.AHCIWriteSectorsCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

public class AHCIDisk extends ATADisk
{
  public static final int PRE_READ_WRITE_TIMEOUT = 5000;
  /**
   * Set to an empty string in the constructor and only returned by DeviceLetters.
   */
  private final String __DeviceLetters;

  public AHCIDisk(ATAChannel channel, byte[] identifyData)
  {
    super(channel, ATADeviceLocation.dlMaster, -1, identifyData);

    __DeviceLetters = "";
    // Only the Standard mode is enabled for this disk.
    __Modes = EnumSet.of(ATADiskMode.Standard);

    // Registers this disk as its own factory, so the Create*SectorsCommand methods below build the
    // AHCI command variants.
    SetCommandFactory(this);
  }

  /**
   * Reads LBCount sectors as consecutive portions of at most 256 sectors. Each portion is read
   * into container at a running offset and then gathered into temporaryBuffer, and the whole block
   * is copied back at the end. For example, 600 sectors become portions of 256, 256 and 88
   * sectors, at LBA, LBA+256 and LBA+512, with byte offsets 0, 131072 and 262144.
   */
  private ATAResultWithData ReadInPortions(
    byte ataCommand,
    CopyBuffer container,
    long LBA,
    int LBCount,
    int timeout)
  {
    AHCIChannel channel = AHCIChannel();

    int readSectors = 0;
    long lba = LBA;
    int offset = 0;
    long stopwatchTime = 0;
    int transferSize = LBCount * 512;
    CopyBuffer temporaryBuffer = new CopyBuffer(transferSize);
    Stopwatch sw = Stopwatch.createStarted();

    try
    {
      while (readSectors < LBCount)
      {
        int sectorsToRead = Math.min(256, LBCount - readSectors); // 256 sectors is about 128 kb
        int portionSize = sectorsToRead * 512;

        // Each portion gets only the time that is left, so with a 10000 ms timeout and 3000 ms
        // elapsed it is given 7000 ms.
        ATAResultWithData res = channel.RunFisRead(
          ataCommand,
          container,
          lba,
          sectorsToRead,
          offset,
          portionSize,
          (int) (timeout - stopwatchTime));

        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);

        // A failed portion's own result is returned at once and no later portions are tried.
        if (!res.IsOK())
        {
          return res;
        }

        // A portion that succeeds but ends past the timeout still gives ataDRQTimeout, and the
        // byte count excludes that portion, because readSectors has not been advanced yet.
        if (stopwatchTime > timeout)
        {
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, readSectors * 512);
        }
        container.CopyWithTargetOffset(temporaryBuffer, offset, portionSize);

        lba += sectorsToRead;
        readSectors += sectorsToRead;
        offset += sectorsToRead * 512;
      }

      // Container is resized to the full transfer before the gathered data is copied back into it
      // from offset 0.
      container.SetSize(transferSize);

      temporaryBuffer.CopyWithTargetOffset(container, 0, transferSize);

      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, transferSize);
    }
    finally
    {
      if (sw.isRunning())
      {
        sw.stop();
      }
    }
  }

  /**
   * Writes in portions of at most 256 sectors, like ReadInPortions. The data is first copied into
   * a temporary buffer of LBCount*512 bytes, and ShiftData is called with each portion's offset
   * and size before RunFisWrite sends that portion.
   */
  private ATAResultWithData WriteInPortions(
    byte ataCommand,
    CopyBuffer container,
    long LBA,
    int LBCount,
    int timeout)
  {
    AHCIChannel channel = AHCIChannel();

    int writtenSectors = 0;
    long lba = LBA;
    int offset = 0;
    long stopwatchTime = 0L;
    CopyBuffer temporaryBuffer = new CopyBuffer(LBCount * 512);

    container.CopyWithTargetOffset(temporaryBuffer, 0, temporaryBuffer.Buffer().capacity());

    Stopwatch sw = Stopwatch.createStarted();

    try
    {
      while (writtenSectors < LBCount)
      {
        int sectorsToWrite = Math.min(256, LBCount - writtenSectors);
        int transferSize = sectorsToWrite * 512;

        temporaryBuffer.ShiftData(offset, transferSize);

        ATAResultWithData res = channel.RunFisWrite(
          ataCommand,
          temporaryBuffer,
          lba,
          sectorsToWrite,
          offset,
          transferSize,
          (int) (timeout - stopwatchTime));

        stopwatchTime = sw.elapsed(TimeUnit.MILLISECONDS);

        if (!res.IsOK())
        {
          return res;
        }

        if (stopwatchTime > timeout)
        {
          // Same rule as for reads: a late but successful portion reports ataDRQTimeout with only
          // the bytes of the earlier portions.
          return new ATAResultWithData(ATAResult.ataDRQTimeout, stopwatchTime, writtenSectors * 512);
        }

        lba += sectorsToWrite;
        writtenSectors += sectorsToWrite;
        offset += sectorsToWrite * 512;
      }

      // On success the full LBCount*512 bytes are reported.
      return new ATAResultWithData(ATAResult.ataOk, stopwatchTime, LBCount * 512);
    }
    finally
    {
      if (sw.isRunning())
      {
        sw.stop();
      }
    }
  }

  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
  {
    return new AHCIWriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
  }

  @Override
  public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
  {
    return new AHCIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
  }

  @Override
  public ReadSectorsCommand CreateReadSectorsCommand(
    boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadlong, int allocationCount)
  {
    // The command is built first and then configured through Set.
    ReadSectorsCommand command = new AHCIReadSectorsCommand(this, useAtaDiskMode);
    command.Set(LBA, LBCount, mode, timeout, useReadlong, allocationCount);
    return command;
  }

  /**
   * The channel must be an AHCIChannel; any other channel type throws ClassCastException here.
   */
  public AHCIChannel AHCIChannel()
  {
    return (AHCIChannel) __Channel;
  }

  @Override
  public void Uninstall()
  {
    Stop();
  }

  @Override
  public void Stop()
  {
    // Caches are cleared only after the base class has stopped.
    super.Stop();
    ClearCaches();
  }

  /**
   * Accepts only 512-byte identify blocks; null or any other length throws and keeps the previous
   * data.
   */
  public void SetDeviceInfo(byte[] identifyData)
  {
    if (identifyData == null)
    {
      throw new IllegalArgumentException("identifyData");
    }
    if (identifyData.length != 512)
    {
      throw new IllegalArgumentException("identifyData.length != 512");
    }

    __IdentifyData = identifyData;
  }

  public boolean IsIdentified()
  {
    // Counts as identified only when the data is 512 bytes and both model and serial number are
    // non-empty.
    return __IdentifyData.length == 512 && !Model().isEmpty() && !SerialNumber().isEmpty();
  }

  @Override
  public int OpenDevice(boolean readMode, boolean writeMode)
  {
    // Always returns the same id, and Close does nothing, so opening and closing has no effect on
    // this disk.
    return 999; // fixed dummy device id
  }

  @Override
  public void Close(int deviceId)
  {
  }

  /**
   * Returns 65536 on timeout, -1 on error, or else the status and error bytes packed by ATAStatus.
   */
  @Override
  public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, final long LBA, final int LBCount, final int timeout)
  {
    ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer copyBuffer)
      {
        ATAResultWithData result = DoReadWithResult(copyBuffer, (useDMA ? IOMode.DMA : IOMode.PIO), 512 * LBCount, LBA, LBCount, timeout);
        // Limiting the buffer to 512*LBCount makes put copy exactly that many bytes, so 8 sectors
        // copy 4096 bytes. The copy also happens when the read failed.
        copyBuffer.Buffer().limit(512 * LBCount);
        buffer.put(copyBuffer.Buffer());
        // Restores the limit to 2097152 bytes and rewinds, so the next caller of this buffer
        // starts from position 0.
        copyBuffer.Buffer().limit(2097152);
        copyBuffer.Buffer().rewind();
        return result;
      }
    });

    // Timeout is checked before the generic error, so a result that is both gives 65536.
    if (result.IsTimeout())
      return 65536;
    if (result.IsError())
      return -1;
    return ATAStatus.Create(AHCIChannel().State().StatusByte(), AHCIChannel().State().ErrorByte()).AsInt();
  }

  /**
   * LBCount must be 1 to 4096 and LBA must be non-negative, or IllegalArgumentException is thrown.
   * Only an LBA28 opcode with more than 256 sectors goes through ReadInPortions. For example, 300
   * sectors on such a disk are read as 256 plus 44, while an LBA48 disk reads all 4096 in one FIS
   * at offset 0.
   */
  public ATAResultWithData DoReadWithResult(CopyBuffer buffer, IOMode mode, int transferSize, long LBA, int LBCount, int timeout)
  {
    Preconditions.checkArgument(LBCount > 0 && LBCount <= 256 * 16);
    Preconditions.checkArgument(LBA >= 0);

    ATAResultWithData result;
    byte ataCommand = DetermineReadCommand(mode == IOMode.DMA);

    if (ATACommands.IsLba28(ataCommand) && LBCount > 256)
      // old command can read up to 256 sectors (0 means 256)
      result = ReadInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    else
      result = AHCIChannel().RunFisRead(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout);

    return result;
  }

  /**
   * Copies the caller's buffer from its current position and writes with a fixed 10000 ms timeout.
   * Returns 0 on success, 2 on an RDY or DRQ timeout, and 1 for anything else.
   */
  @Override
  public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, final long LBA, final int LBCount)
  {
    ATAResultWithData result = AHCIChannel().RunWithNativeBuffer(new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer copyBuffer)
      {
        copyBuffer.Buffer().put(buffer);
        copyBuffer.Buffer().rewind();
        return DoWriteWithResult(copyBuffer, 512 * LBCount, LBA, LBCount, 10000);
      }
    });

    if (result.IsOK())
      return 0;
    if (result.Result().equals(ATAResult.ataRDYTimeout) || result.Result().equals(ATAResult.ataDRQTimeout))
      return 2;
    else
      return 1;
  }

  public ATAResultWithData DoWriteWithResult(CopyBuffer buffer, int transferSize, long LBA, int LBCount, int timeout)
  {
    Preconditions.checkArgument(LBCount > 0 && LBCount <= 256 * 16);
    Preconditions.checkArgument(LBA >= 0);

    ATAResultWithData result;
    // The write opcode is always chosen with DMA, whatever mode the caller uses.
    byte ataCommand = DetermineWriteCommand(true);

    if (ATACommands.IsLba28(ataCommand) && LBCount > 256)
      // old command can write up to 256 sectors (0 means 256)
      result = WriteInPortions(ataCommand, buffer, LBA, LBCount, timeout);
    else
      result = AHCIChannel().RunFisWrite(ataCommand, buffer, LBA, LBCount, 0L, transferSize, timeout);

    return result;
  }

  public String DeviceLetters()
  {
    return __DeviceLetters;
  }

  /**
   * Picks one of four opcodes: DMA or PIO, each in its extended form when the disk supports LBA48.
   */
  public final byte DetermineReadCommand(boolean useDma)
  {
    if (useDma)
    {
      return (LBA48Supported() ? ATACommands.READ_DMA_EXT : ATACommands.READ_DMA);
    }
    return (LBA48Supported() ? ATACommands.READ_SECTORS_EXT : ATACommands.READ_SECTORS);
  }

  public final byte DetermineWriteCommand(boolean useDma)
  {
    if (useDma)
    {
      return (LBA48Supported() ? ATACommands.WRITE_DMA_EXT : ATACommands.WRITE_DMA);
    }
    return (LBA48Supported() ? ATACommands.WRITE_SECTORS_EXT : ATACommands.WRITE_SECTORS);
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddressExt()
  {
    return AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS_EXT);
  }

  @Override
  public ATAResultWithData ReadNativeMaxAddress()
  {
    ATAResultWithData result = AHCIChannel().RunFis(ATACommands.READ_NATIVE_MAX_ADDRESS);
    // After the FIS, the LBA registers are read back one by one as unsigned bytes.
    int lba0 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir3));
    int lba1 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir4));
    int lba2 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir5));
    int lba3 = Helper.ToUByte(AHCIChannel().ReadB(IDERegister.ir6));

    // Rebuilds a 28-bit address from the low nibble of the fourth byte. For example, bytes 0xFF,
    // 0xFF, 0xFF and 0x4F give 0x0FFFFFFF. Feature, sector count and device are kept as they were.
    result.SetShadowRegisters(result.Feature(),
      (long) lba0 + ((long) lba1 << 8) + ((long) lba2 << 16) + ((long) (lba3 & 0x0F) << 24), result.SectorCount(), result.Device());

    return result;
  }

  @Override
  public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
  {
    return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS, LBA, sectorCount, timeout);
  }

  @Override
  public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
  {
    return AHCIChannel().RunFis(ATACommands.READ_VERIFY_SECTORS_EXT, LBA, sectorCount, timeout);
  }

  @Override
  public SCSIResult GetPowerOnChannel()
  {
    boolean hasPower = false;
    // Target channels are checked by their GPIO index and the source through SourceDevicePower.
    // Each is asked twice before power is reported as off.
    if (__Channel.IsTarget())
    {
      hasPower = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
      if (!hasPower)
      {
        hasPower = GPIOMediator.Instance().DevicePower(AHCIChannel().GPIOIndex());
      }
      if (!hasPower)
      {
        return SCSIResult.targetPowerOff;
      }
    }
    else
    {
      hasPower = GPIOMediator.Instance().SourceDevicePower();
      if (!hasPower)
      {
        hasPower = GPIOMediator.Instance().SourceDevicePower();
      }
      if (!hasPower)
      {
        return SCSIResult.sourcePowerOff;
      }
    }

    // While the disk is reading or writing, the method sleeps 1 ms before returning scsiOk.
    if (IsDiskReading() || IsDiskWriting())
    {
      Helper.ThreadSleep(1L);
    }

    return SCSIResult.scsiOk;
  }

  @Override
  public void SetPower(boolean value)
  {
    GPIOMediator.Instance().SetPower(AHCIChannel().GPIOIndex(), value);
  }

  @Override
  public String GetInformationId()
  {
    // For example, channel index 2 gives "AHCI 2".
    return "AHCI " + Integer.toString(Channel().Index());
  }

  @Override
  public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command)
  {
    return command instanceof AHCIReadSectorsCommand;
  }

  @Override
  public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command)
  {
    return command instanceof AHCIWriteSectorsCommand;
  }

  @Override
  public int NativePortNumber()
  {
    // The native port number is the channel's UniqueIndex.
    return __Channel.UniqueIndex();
  }
}

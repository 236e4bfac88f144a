/*
 * Drives one AHCI port as an ATA channel: it builds 20-byte host-to-device register FISes from ATA
 * register values, runs them through native calls, and turns the outcome into an
 * ATAResultWithData, with shadow registers taken from the FIS the device sends back. The public
 * read, write and register-level entry points stage data in a native copy buffer through
 * RunWithNativeBuffer and then funnel into RunFis. RunFis checks arguments, write protection and
 * abort, takes the command lock, and calls ExecuteFis and then ProcessFisResult. PortState is
 * refreshed after native steps and drives ready waits, error classification, and recovery by
 * engine restart or hard reset. Port interrupts are switched on for DMA commands and off
 * otherwise, and that choice decides where the transferred byte count is read from.
 */
package DalmeTix.AHCI;

import DalmeTix.AHCI.FIS.PIOSetupFis;
import DalmeTix.AHCI.FIS.ReceivedFis;
import DalmeTix.AHCI.FIS.RegisterDevice2HostFis;
import DalmeTix.AHCI.FIS.RegisterHost2DeviceFis;
import DalmeTix.ATACommands;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import com.google.common.base.Function;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class AHCIChannel extends HDDChannel
{
  /**
   * Direction values passed to the native FIS call. CONTROL_FIS shares the value 0, so a non-write
   * command sent with CONTROL_FIS passes ExecuteFis's direction check as a read.
   */
  private static final byte READ_DIRECTION = 0;
  private static final byte WRITE_DIRECTION = 1;

  /**
   * Values for the C bit of byte 1: with 1 the command byte goes into byte 2 of the FIS, and with
   * 0 it goes into byte 15 (see the byte-building CreateFis).
   */
  private static final byte COMMAND_FIS = 1;
  private static final byte CONTROL_FIS = 0;

  /**
   * The FIS is built as 20 bytes with 0x27 written to byte 0. CreateFis fills bytes 0 to 15 and
   * zeroes bytes 16 to 19.
   */
  private static final int REGISTER_FIS_SIZE = 20;
  private static final byte REGISTER_HOST_TO_DEVICE_FIS_TYPE = 0x27;
  /**
   * TIMEOUT, in ms, is the default for RunFis(byte). POWER_ON_TIME_LIMIT is the window after
   * OnPowerChange(true) during which IdentifyDevice first sleeps SHORT_WAIT_READY_WARNING_TIME ms.
   */
  private static final int TIMEOUT = 10 * 1000;
  private static final int POWER_ON_TIME_LIMIT = 8 * 1000;
  /**
   * Writes the wildcard channel, target and lun triple to the Linux sysfs scan file of the SCSI
   * host numbered by __Index, asking the kernel to rescan that host.
   */
  private static final String REGISTER_COMMAND_TEMPLATE
      = "echo - - - > /sys/class/scsi_host/host%d/scan";
  private static final int SHORT_WAIT_READY_WARNING_TIME = 1500;

  /**
   * Collects register values written through WriteB until the command register ir7 is written; the
   * instance is then replaced with a fresh one.
   */
  private ATARegisters __AtaAccumulator;
  private final PortState __PortState;
  private final ByteArrayPool __ByteArrayPool;
  private final ByteBuffer __CommandFisBuffer;
  private final ByteBuffer __ReceivedFisBuffer;
  private final ByteBuffer __ATACommandBuffer;
  private final Stopwatch __StopWatch;
  private final Stopwatch __WaitWatch;
  /**
   * Set by OnPowerChange and read by IdentifyDevice to decide whether a settle delay is needed.
   */
  private volatile long __LastPowerOnTime;
  private final byte __GPIOIndex;
  /**
   * __IsFirstIdentify triggers a hard reset before the first identify of the channel's lifetime.
   * __IsFirstIdentifyAfterPowerOn lets WaitRDY rescan and hard-reset after 10 s. __IsResetting
   * makes ExecuteFis sleep 1 s while HardReset runs. __InterruptsEnabled mirrors the last state
   * sent to Native.SwitchPortInterrupts.
   */
  private volatile boolean __IsFirstIdentify;
  private volatile boolean __IsFirstIdentifyAfterPowerOn;
  private volatile boolean __IsResetting;
  private volatile boolean __InterruptsEnabled;

  /**
   * Shadow register copies from the last received FIS. SetDataFromReceivedFis fills them, and
   * ReadB returns them for ir2 to ir6.
   */
  private byte __DeviceRegister;
  private byte __Lba0Register;
  private byte __Lba1Register;
  private byte __Lba2Register;
  private byte __Lba3Register;
  private byte __Lba4Register;
  private byte __Lba5Register;
  private byte __CountLowRegister;
  private byte __CountHighRegister;
  private byte __EndStatusRegister;

  public AHCIChannel(AHCIController controller, byte gpioIndex, byte realIndex)
  {
    super(controller, PortCommutation.SATA, realIndex);
    // Both indices must lie in the range 0 to 3.
    checkArgument(realIndex >= 0 && realIndex < 4);
    checkArgument(gpioIndex >= 0 && gpioIndex < 4);

    // The channel starts with a single placeholder master device.
    __Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0) };
    __GPIOIndex = gpioIndex;
    __LastMonitorStatusUpdateTime = 0;
    __ByteArrayPool = new ByteArrayPool();
    __AtaAccumulator = new ATARegisters();
    __PortState = new PortState(this);
    // A direct buffer reused on every ReceiveFisWithData call, so each call overwrites the
    // contents left by the previous one.
    __ReceivedFisBuffer = ByteBuffer.allocateDirect(ReceivedFis.LENGTH);
    __CommandFisBuffer = ByteBuffer.allocateDirect(REGISTER_FIS_SIZE);
    __ATACommandBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
    __StopWatch = Stopwatch.createStarted();
    __WaitWatch = Stopwatch.createStarted();
    __IsFirstIdentify = true;
    __LastPowerOnTime = 0;

    // __InterruptsEnabled is still false at this point, so this call really reaches
    // Native.SwitchPortInterrupts.
    SwitchPortInterrupts(true);
  }

  private void RegisterInLinux()
  {
    // For example, with __Index 2 the command writes to the scan file of host2.
    String rescan = String.format(REGISTER_COMMAND_TEMPLATE, __Index);
    Helper.RunShellCommand(rescan);
  }

  private void UpdateStateAndSwitchInterruptsIfNeeded()
  {
    // Compares attachment before and after the refresh. Only a change from attached to detached
    // re-enables interrupts; a newly attached device keeps whatever interrupt state was set.
    boolean isAttachedBefore = IsDeviceAttached();
    __PortState.Update();
    boolean isAttachedNow = IsDeviceAttached();
    if (isAttachedBefore && !isAttachedNow)
    {
      SwitchPortInterrupts(true);
    }
  }

  private void LogState(String prefix)
  {
    AtolaLogger.Write(String.format("[%d] %s : %s", __Index, prefix, __PortState.toString()));
  }

  private boolean IsWeirdDriveState()
  {
    // A zero status or a detached device counts as weird; WaitRDY responds to this with a single
    // hard reset.
    return __PortState.IsZeroStatus() || !IsDeviceAttached();
  }

  private boolean IsInvalidChannelState()
  {
    // True when the status byte reads 0, the last command has not completed, or the command engine
    // is stopped. ExecuteFis starts the engine after a command when this holds, and WaitRDY keeps
    // polling while it holds.
    return __PortState.StatusByte() == 0 || !__PortState.IsCommandCompleted() ||
           !__PortState.CommandEngineStarted();
  }

  private synchronized void RestartCommandEngine()
  {
    // Stops and then starts the engine with 5 ms pauses, then refreshes the state so callers see
    // the restarted engine.
    Native.StopCommandEngine(__Index);
    Helper.ThreadSleep(5);
    Native.StartCommandEngine(__Index);
    Helper.ThreadSleep(5);
    __PortState.Update();
  }

  private ATAResult ConvertToAtaResult(int fisResult)
  {
    // -1 to -4 name failure kinds. Any other value, including other negatives, maps to ataOk, and
    // ExecuteFis then treats it as a byte count.
    switch (fisResult)
    {
    case -4:
      return ATAResult.ataRDYTimeout;

    case -3:
      return ATAResult.ataDRQTimeout;

    case -2:
      return ATAResult.ataUserAborted;

    case -1:
      return ATAResult.ataERR;
    default:
      return ATAResult.ataOk;

    }
  }

  private int TransferSizeDependingOnCommand(ATARegisters command)
  {
    // Only SMART READ DATA (the SMART command with that feature) and SECURITY ERASE UNIT get a
    // 512-byte transfer. Every other accumulated command runs as a non-data command with size 0.
    int transferSize = 0;
    byte commandCode = command.Get(IDERegister.ir7);
    byte featureCode = command.Get(IDERegister.ir1);
    if (commandCode == ATACommands.SMART_COMMAND && featureCode == (byte)ATACommands.FEATURE_SMART_READ_DATA)
    {
      transferSize = 0x200;
    }
    else if (commandCode == ATACommands.SECURITY_ERASE_UNIT)
    {
      transferSize = 0x200;
    }

    return transferSize;
  }

  private ATAResultWithData ProcessATAAccumulator(byte command)
  {
    // The command byte completes the accumulated registers, and the direction comes from command
    // and feature. The command runs with a fixed 20 s timeout and a 512-byte scratch array, which
    // holds the largest size TransferSizeDependingOnCommand returns.
    __AtaAccumulator.Set(IDERegister.ir7, command);
    int feature = Helper.ToUByte( __AtaAccumulator.Get(IDERegister.ir1));
    DataDirection direction = ATACommands.DetermineDirection(command, feature);
    int transferSize = TransferSizeDependingOnCommand( __AtaAccumulator);
    byte[] buffer = new byte[512];
    return ProcessATACommand(__AtaAccumulator, buffer, direction, 20000,
        transferSize);
  }

  private void SetDataFromReceivedFis(
      ATAResultWithData result,
      ReceivedFis receivedFis,
      DataDirection direction)
  {
    PIOSetupFis pf = receivedFis.PioSetupFis();
    RegisterDevice2HostFis f = receivedFis.RegisterFis();
    // A device-to-host register FIS wins when its type byte matches. The PIO setup FIS is used
    // only for data commands, and only that FIS updates __EndStatusRegister. If neither type
    // matches, the cached registers and the result's shadow registers are left unchanged.
    if (f.FisType() == RegisterDevice2HostFis.TYPE)
    {
      long lba = Helper.ConvertByteParamsToLong(new byte[] { f.Lba0(), f.Lba1(), f.Lba2(),
          f.Lba3(), f.Lba4(), f.Lba5() });
      int sectorCount = Helper.ConvertByteParamsToInt(new byte[] { f.CountLow(), f.CountHigh() });
      __DeviceRegister = f.Device();
      __Lba0Register = f.Lba0();
      __Lba1Register = f.Lba1();
      __Lba2Register = f.Lba2();
      __Lba3Register = f.Lba3();
      __Lba4Register = f.Lba4();
      __Lba5Register = f.Lba5();
      __CountLowRegister = f.CountLow();
      __CountHighRegister = f.CountHigh();
      result.SetShadowRegisters(0, lba, sectorCount, f.Device());
    }
    else if (direction != DataDirection.ddNone && pf.FisType() == PIOSetupFis.TYPE)
    {
      long lba = Helper.ConvertByteParamsToLong(new byte[] { pf.Lba0(), pf.Lba1(), pf.Lba2(),
          pf.Lba3(), pf.Lba4(), pf.Lba5() });
      int sectorCount = Helper.ConvertByteParamsToInt(new byte[] { pf.CountLow(), pf.CountHigh() });
      __DeviceRegister = pf.Device();
      __Lba0Register = pf.Lba0();
      __Lba1Register = pf.Lba1();
      __Lba2Register = pf.Lba2();
      __Lba3Register = pf.Lba3();
      __Lba4Register = pf.Lba4();
      __Lba5Register = pf.Lba5();
      __CountLowRegister = pf.CountLow();
      __CountHighRegister = pf.CountHigh();
      __EndStatusRegister = pf.EndStatus();
      result.SetShadowRegisters(0, lba, sectorCount, pf.Device());
    }
  }

  private int DefaultTransferSize(int sectorCount)
  {
    // Assumes 512-byte sectors, so 8 sectors give 4096 bytes. RunFis rejects sizes above 2 MiB,
    // which limits one call to 4096 sectors.
    return sectorCount * 512;
  }

  private RegisterHost2DeviceFis CreateFis(ATARegisters lowRegisters, ATARegisters highRegisters)
  {
    byte command = lowRegisters.Get(IDERegister.ir7);
    int feature = Helper.ToUByte(lowRegisters.Get(IDERegister.ir1));
    // The low registers alone give an 8-bit feature, an 8-bit count and LBA28. When high registers
    // are present, they form LBA48 and a 16-bit feature and count.
    int lbCount = Helper.ToUByte(lowRegisters.Get(IDERegister.ir2));

    long lba;
    if (highRegisters == null)
    {
      lba = GetLBA28FromRegisters(lowRegisters);
    }
    else
    {
      lba = GetLBA48FromRegisters(lowRegisters, highRegisters);
      // Get returns a signed byte, so the shift sign-extends and the mask keeps only bits 8 to 15.
      // A high feature of 0x80 gives -128 << 8 = 0xFFFF8000, which masks to 0x8000.
      feature |= highRegisters.Get(IDERegister.ir1) << 8 & 0xFF00;
      lbCount |= highRegisters.Get(IDERegister.ir2) << 8 & 0xFF00;
    }

    // The device byte comes from ir6 and the control byte from irAlt. Both reach the FIS
    // unchanged, except for the LBA28 bits the other CreateFis merges into the device byte.
    byte device = lowRegisters.Get(IDERegister.ir6);
    byte control = lowRegisters.Get(IDERegister.irAlt);
    return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, device,
        control);
  }

  private ATAResultWithData ExecuteFis(
      RegisterHost2DeviceFis fis,
      byte fisDirection,
      int nativeBufferIndex,
      int transferSize,
      int timeout,
      boolean unknownTransferSize)
  {
    // CONTROL_FIS passes this check because it equals READ_DIRECTION.
    checkArgument(fisDirection == READ_DIRECTION || fisDirection == WRITE_DIRECTION);
    ATAResultWithData result;
    try
    {
      // DMA commands run with interrupts on, and all other commands run with them off. A DMA
      // command of unknown size is refused here; the exception lands in the catch below and
      // becomes ataERR.
      boolean switchInterrupts = ATACommands.IsDma(fis.Command());
      if (switchInterrupts && unknownTransferSize)
      {
        throw new UnsupportedOperationException("Cannot process dma command with unknown transfer size");
      }
      SwitchPortInterrupts(switchInterrupts);
      __StopWatch.reset();
      __StopWatch.start();
      // For an unknown size, the native call is given the full 2 MiB that RunFis allows.
      int fisResult = Native.ExecuteFis(__Index, nativeBufferIndex, fis.Array(), fisDirection,
          unknownTransferSize ? 2 * 1024 * 1024 : transferSize, timeout);
      int transferredBytes = fisResult;
      ATAResult waitResult = ConvertToAtaResult(fisResult);
      // The state is refreshed before the error checks. While HardReset is running, the command
      // then waits 1 s more.
      __PortState.Update();
      WaitASecondIfResetting();

      // The engine is restarted only for a failed command whose port shows an error and is no
      // longer busy.
      if (waitResult != ATAResult.ataOk && !__PortState.IsBusyStatus() && __PortState.IsErrorStatus())
      {
        RestartCommandEngine();
      }

      __StopWatch.stop();
      long commandTime = __StopWatch.elapsed(TimeUnit.NANOSECONDS);
      // The FIS array was taken from __ByteArrayPool in CreateFis and is returned to the pool
      // here.
      __ByteArrayPool.Free(fis.Array());

      if (waitResult == ATAResult.ataOk && (transferSize > 0 || unknownTransferSize))
      {
        // With interrupts off, the native return value is replaced by the port's last transferred
        // count. A short transfer of known size is downgraded to ataERR; for example, 3584 bytes
        // received when 4096 were expected.
        if (!__InterruptsEnabled)
        {
          transferredBytes = Native.LastTransferredByteCount(__Index);
        }

        if (!unknownTransferSize && transferredBytes < transferSize)
        {
          waitResult = ATAResult.ataERR;
        }
      }

      // The third argument carries the byte count, which RunFis later reads back through
      // SectorInfo().
      result = new ATAResultWithData(waitResult, commandTime, transferredBytes);
    }
    catch (Throwable e)
    {
      AtolaLogger.Write(e);
      // Any exception, including the refused unknown-size DMA command, becomes ataERR with zero
      // time.
      result = new ATAResultWithData(ATAResult.ataERR, 0);
    }
    finally
    {
      // This runs on every exit path, so the engine is started whenever the channel state looks
      // invalid after a command.
      if (IsInvalidChannelState())
      {
        Native.StartCommandEngine(__Index);
      }
    }

    return result;
  }

  private void WaitASecondIfResetting()
  {
    if (__IsResetting)
    {
      Helper.ThreadSleep(1000);
    }
  }

  private RegisterHost2DeviceFis CreateFis(
      byte cBit,
      byte command,
      int feature,
      long lba,
      int lbCount,
      byte device,
      byte control)
  {
    boolean isLba28 = ATACommands.IsLba28(command);
    byte[] fis = __ByteArrayPool.Allocate(REGISTER_FIS_SIZE);
    fis[0] = REGISTER_HOST_TO_DEVICE_FIS_TYPE;
    fis[1] = (byte)(cBit << 7);
    // Byte 2 holds the command only when the C bit is 1, and byte 15 only when it is 0; byte 1
    // becomes 0x80 or 0.
    fis[2] = cBit > 0 ? command : (byte)0;
    fis[3] = (byte)(feature & 0xFF);
    fis[4] = (byte)(lba & 0xFF);
    fis[5] = (byte)(lba >> 8 & 0xFF);
    fis[6] = (byte)(lba >> 16 & 0xFF);
    fis[7] = device;
    // For LBA28 commands, bits 24 to 31 of the LBA are ORed into the device byte. Example: lba
    // 0x0ABCDEF1 with device 0xE0 gives bytes 4 to 7 as 0xF1, 0xDE, 0xBC and 0xEA, and byte 8
    // still receives 0x0A.
    if (isLba28)
    {
      fis[7] |= lba >> 24 & 0xFF;
    }
    fis[8] = (byte)(lba >> 24 & 0xFF);
    fis[9] = (byte)(lba >> 32 & 0xFF);
    fis[10] = (byte)(lba >> 40 & 0xFF);
    // The high feature byte goes to byte 11, the count's low and high bytes to 12 and 13, and the
    // control byte to 14.
    fis[11] = (byte)(feature >> 8 & 0xFF);
    fis[12] = (byte)(lbCount & 0xFF);
    fis[13] = (byte)(lbCount >> 8 & 0xFF);
    fis[14] = control;
    fis[15] = cBit == 0 ? command : (byte)0;
    for (int i = 16; i < REGISTER_FIS_SIZE; ++i)
    {
      fis[i] = 0;
    }

    return new RegisterHost2DeviceFis(fis);
  }

  private RegisterHost2DeviceFis CreateCommandFis(
      byte command,
      int feature,
      long lba,
      int lbCount)
  {
    // The device byte 0xE0 and control byte 0 are fixed for these commands.
    return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, (byte)0xE0, (byte)0x0);
  }


  private ATAResultWithData RunFis(
      RegisterHost2DeviceFis fis,
      DataDirection direction,
      byte[] parByteData,
      int nativeBufferIndex,
      long offset,
      int transferSize,
      int timeout)
  {
    // Known-size variant; a transfer size of 0 then requires ddNone.
    return RunFis(fis, direction, parByteData, nativeBufferIndex, offset, transferSize, timeout,
        false);
  }

  private ATAResultWithData RunFis(
      RegisterHost2DeviceFis fis,
      DataDirection direction,
      byte[] parByteData,
      int nativeBufferIndex,
      long offset,
      int transferSize,
      int timeout,
      boolean unknownTransferSize)
  {
    checkNotNull(fis);
    checkArgument(timeout > 0);
    checkArgument(offset >= 0);
    checkArgument(transferSize >= 0 && transferSize <= 2 * 1024 * 1024);
    // A zero, known size must be non-data. Otherwise a direction is required, ddOut needs either
    // caller data or a native buffer index, and caller data must cover transferSize and come with
    // a non-negative index.
    if (transferSize <= 0 && !unknownTransferSize)
    {
      checkArgument(direction == DataDirection.ddNone);
    }
    else
    {
      checkArgument(direction != DataDirection.ddNone);
      if (direction == DataDirection.ddOut)
      {
        checkArgument(parByteData != null || nativeBufferIndex >= 0);
      }

      if (parByteData != null)
      {
        checkArgument(parByteData.length >= transferSize);
        checkArgument(nativeBufferIndex >= 0);
      }
    }

    // Write protection is checked before the abort flag and before the lock is taken, so a blocked
    // command never reaches ExecuteFis.
    if (IsWriteProtectionBlock(fis, direction))
    {
      return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    // A pending abort is consumed here: the flag is cleared, and only this one command reports
    // ataUserAborted.
    if (__IsAborted)
    {
      CancelAbortCurrentOperation();
      return new ATAResultWithData(ATAResult.ataUserAborted, 0);
    }

    // The lock serializes staging into the native buffer, execution and result processing for this
    // channel.
    synchronized (CommandLock())
    {
      byte fisDirection = CONTROL_FIS;
      if (direction == DataDirection.ddOut)
      {
        fisDirection = WRITE_DIRECTION;
        if (parByteData != null)
        {
          CopyBuffer buffer = CopyBufferManager.Instance().NativeBuffer(nativeBufferIndex);
          if (buffer == null)
          {
            AtolaLogger.WriteError("Native buffer not found: " + nativeBufferIndex);
            return new ATAResultWithData(ATAResult.ataERR, 0);
          }

          // The caller's bytes are copied into the native buffer at offset before the command
          // runs.
          buffer.Buffer().position((int)offset);
          buffer.Buffer().put(parByteData);
        }
      }

      ATAResultWithData result = ExecuteFis(fis, fisDirection, nativeBufferIndex, transferSize,
          timeout, unknownTransferSize);
      // With an unknown size, the byte count measured by ExecuteFis takes the place of
      // transferSize when read data is exposed.
      result = ProcessFisResult(result, direction, parByteData, nativeBufferIndex,
          unknownTransferSize ? (int)result.SectorInfo() : transferSize, fis.Command());
      return result;
    }
  }

  private ATAResultWithData ProcessFisResult(
      ATAResultWithData result,
      DataDirection direction,
      byte[] parByteData,
      int nativeBufferIndex,
      int transferSize,
      byte command)
  {
    ATAResult waitResult = result.Result();
    byte[] resData = null;

    // On failure, the result is refined from the port state. If the device is gone, the raw result
    // is returned at once and no received FIS is read.
    if (waitResult != ATAResult.ataOk || __PortState.IsErrorStatus())
    {
      if (!IsDeviceAttached())
      {
        return result;
      }

      // A still-set DRQ takes priority over task file and overflow errors. If none of the three
      // apply, the native result stands.
      if (__PortState.IsDREQStatus())
      {
        waitResult = ATAResult.ataDRQTimeout;
      }
      else if (__PortState.CheckInterruptStatus(PortState.IS_TASK_FILE_ERROR))
      {
        waitResult = ATAResult.ataERR;
      }
      else if (__PortState.CheckInterruptStatus(PortState.IS_OVERFLOW_ERROR))
      {
        waitResult = ATAResult.ataERR;
      }
    }
    else if (direction == DataDirection.ddIn)
    {
      // A successful read exposes the native buffer, rewound and with its size set to the
      // transferred count.
      if (nativeBufferIndex >= 0)
      {
        CopyBuffer buffer = CopyBufferManager.Instance().NativeBuffer(nativeBufferIndex);
        buffer.Buffer().rewind();
        buffer.SetSize(transferSize);

        // A heap copy is made only below 100 KiB or when the caller supplied an array. A 200 KiB
        // read without an array leaves the data only in the native buffer, and resData stays null.
        if (transferSize < 100 * 1024 || parByteData != null)
        {
          resData = Helper.GetBytesFromByteBuffer(buffer.Buffer(), transferSize);
          if (parByteData != null)
          {
            // Copies no more than the caller's array can hold.
            System.arraycopy(resData, 0, parByteData, 0, Math.min(resData.length, parByteData.length));
          }
        }
      }
    }

    result = new ATAResultWithData(waitResult, result.Time(), result.SectorInfo(), resData);
    // For commands other than reads and writes, the received FIS is fetched to fill the shadow
    // registers; read and write results carry none.
    if (!ATACommands.IsReadWrite(command))
    {
      ReceivedFis receivedFis = ReceiveFisWithData();
      SetDataFromReceivedFis(result, receivedFis, direction);
    }

    return result;
  }

  private boolean IsAnyReadCommand(RegisterHost2DeviceFis fis, DataDirection direction)
  {
    checkNotNull(fis);
    // Delegates with the command, feature, LBA and count stored in the FIS.
    return IsAnyReadCommand(fis.Command(), fis.Feature(), direction, fis.LBA(), fis.SectorCount());
  }

  private void ReceiveFis()
  {
    Native.ReceiveFisWithData(__Index, null);
  }

  private ReceivedFis ReceiveFisWithData()
  {
    // Rewinds the shared buffer so the native call and the copy both start at position 0.
    __ReceivedFisBuffer.rewind();
    Native.ReceiveFisWithData(__Index, __ReceivedFisBuffer);
    byte[] byteData = Helper.GetBytesFromByteBuffer(__ReceivedFisBuffer, ReceivedFis.LENGTH);

    return new ReceivedFis(byteData);
  }

  private boolean IsFisExecuted(int expectedTransferSize)
  {
    // With interrupts on and data expected, ready status alone is not enough. The port must also
    // have moved exactly the expected byte count, or show an error without busy. In every other
    // case, ready status decides.
    if (expectedTransferSize > 0 && __InterruptsEnabled)
    {
      int transferredBytes = Native.LastTransferredByteCount(__Index);
      return __PortState.IsReadyStatus() && transferredBytes == expectedTransferSize ||
             __PortState.IsErrorStatus() && !__PortState.IsBusyStatus();
    }

    return __PortState.IsReadyStatus();
  }

  private ATAResult WaitCommandCompletion(final int timeout, int transferSize)
  {
    try
    {
      __WaitWatch.reset();
      __WaitWatch.start();
      __PortState.Update();
      // Polls about every 100 µs until the FIS is executed or the timeout passes. An abort returns
      // ataUserAborted, a detach returns ataERR, and a data overflow returns ataDRQTimeout, each
      // right away.
      while (!IsFisExecuted(transferSize) &&
             __WaitWatch.elapsed(TimeUnit.MILLISECONDS) < timeout)
      {
        __PortState.Update();
        if (IsFisExecuted(transferSize))
        {
          break;
        }

        if (IsAborted())
        {
          CancelAbortCurrentOperation();
          return ATAResult.ataUserAborted;
        }

        if (!IsDeviceAttached())
        {
          return ATAResult.ataERR;
        }

        if (__PortState.IsDataOverflow())
        {
          return ATAResult.ataDRQTimeout;
        }

        Helper.ThreadSleep(0, 100000); // 100 microseconds
      }
    }
    finally
    {
      __WaitWatch.stop();
    }

    // The timeout is checked first, so a command that was still pending at the deadline reports
    // ataRDYTimeout even if an error bit is also set.
    if (__WaitWatch.elapsed(TimeUnit.MILLISECONDS) >= timeout)
    {
      return ATAResult.ataRDYTimeout;
    }

    if (__PortState.IsErrorStatus())
    {
      return ATAResult.ataERR;
    }

    if (__PortState.IsDREQStatus())
    {
      return ATAResult.ataDRQTimeout;
    }

    return ATAResult.ataOk;
  }

  private void SoftReset()
  {
    // Waits 200 ms after the native reset before returning.
    Native.SoftReset(__Index);
    Helper.ThreadSleep(200);
  }

  ATAResultWithData RunWithNativeBuffer(
      final CopyBuffer readBuffer,
      CopyBuffer writeBuffer,
      Function<CopyBuffer, ATAResultWithData> func)
  {
    CopyBuffer buffer = null;
    ATAResultWithData res;
    try
    {
      // Allocates one native buffer for the call. writeBuffer is copied in before func runs, and
      // the whole buffer size is copied out to readBuffer afterwards.
      buffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, this, UniqueIndex());
      if (writeBuffer != null)
      {
        writeBuffer.CopyWithThisOffset(buffer, 0, writeBuffer.Size());
      }

      res = func.apply(buffer);

      if (readBuffer != null)
      {
        buffer.CopyWithThisOffset(readBuffer, 0, buffer.Size());
      }
    }
    catch (Throwable e)
    {
      // An exception from allocation, copying or func becomes a generic error result.
      res = ATAResultWithData.Error();
      AtolaLogger.WriteError(e);
    }
    finally
    {
      // Once allocated, the native buffer is freed on both success and failure.
      if (buffer != null)
      {
        CopyBufferManager.Instance().Free(buffer);
      }
    }

    return res;
  }

  ATAResultWithData RunWithNativeBuffer(Function<CopyBuffer, ATAResultWithData> func)
  {
    return RunWithNativeBuffer(null, null, func);
  }

  public ATAResultWithData RunFis(byte command)
  {
    RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, 0, 0);
    // Runs a non-data command with zero feature, LBA and count and the default 10 s timeout.
    return RunFis(fis, DataDirection.ddNone, null, -1, 0, 0, TIMEOUT);
  }

  public ATAResultWithData RunFis(byte command, long lba, int sectorCount, int timeout)
  {
    RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
    return RunFis(fis, DataDirection.ddNone, null, -1, 0, 0, timeout);
  }

  public ATAResultWithData RunFis(byte command, int feature, long lba, int sectorCount, int timeout)
  {
    RegisterHost2DeviceFis fis = CreateCommandFis(command, feature, lba, sectorCount);
    return RunFis(fis, DataDirection.ddNone, null, -1, 0, 0, timeout);
  }

  public ATAResultWithData RunFisRead(
      final byte command,
      CopyBuffer buffer,
      long lba,
      final int sectorCount,
      int timeout)
  {
    // Reads to offset 0, sizing the transfer as sectorCount × 512 bytes.
    int transferSize = DefaultTransferSize(sectorCount);
    return RunFisRead(command, buffer, lba, sectorCount, 0, transferSize, timeout);
  }

  public ATAResultWithData RunFisRead(
      final byte command,
      CopyBuffer buffer,
      long lba,
      final int sectorCount,
      final long offset,
      final int transferSize,
      final int timeout)
  {
    checkNotNull(buffer);
    final RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
    // A native buffer is used in place. A heap buffer is staged through a temporary native one,
    // and the data is copied back afterwards.
    if (buffer.IsNative())
    {
      return RunFis(fis, DataDirection.ddIn, null, buffer.ExternalIndex(), offset, transferSize,
          timeout);
    }

    Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer nativeBuffer)
      {
        return RunFis(fis, DataDirection.ddIn, null, nativeBuffer.ExternalIndex(), offset,
            transferSize, timeout);
      }
    };

    return RunWithNativeBuffer(buffer, null, f);
  }

  public ATAResultWithData RunFisWrite(
      final byte command,
      final byte[] byteData,
      long lba,
      final int sectorCount,
      final int timeout)
  {
    // RunFis copies byteData into the temporary native buffer at offset 0, so its length must be
    // at least sectorCount × 512.
    final RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
    final int transferSize = DefaultTransferSize(sectorCount);

    Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer buffer)
      {
        return RunFis(
            fis,
            DataDirection.ddOut,
            byteData,
            buffer.ExternalIndex(),
            0,
            transferSize,
            timeout);
      }
    };

    return RunWithNativeBuffer(f);
  }

  public ATAResultWithData RunFisWrite(
      final byte command,
      CopyBuffer buffer,
      long lba,
      final int sectorCount,
      final long offset,
      final int transferSize,
      final int timeout)
  {
    checkNotNull(buffer);
    final RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
    // A native buffer is written from directly; otherwise the caller's buffer is first copied into
    // a temporary native one.
    if (buffer.IsNative())
    {
      return RunFis(fis, DataDirection.ddOut, null, buffer.ExternalIndex(), offset, transferSize,
          timeout);
    }

    Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer nativeBuffer)
      {
        return RunFis(fis, DataDirection.ddOut, null, nativeBuffer.ExternalIndex(), offset,
            transferSize, timeout);
      }
    };

    return RunWithNativeBuffer(null, buffer, f);
  }

  public ATAResult WaitReady(int timeout)
  {
    checkArgument(timeout >= 0);
    // Waits on the master device only.
    return WaitRDY(ATADeviceLocation.dlMaster, timeout);
  }

  @Override
  public ATAResult WaitRDY(ATADeviceLocation location, int millis)
  {
    // Returns early, without setting up the timer, when the status is already ready and the
    // channel state is valid.
    ATAStatus status = ReadStatusImmediate(location);

    if (status.IsReady() && !IsInvalidChannelState())
    {
      return ATAResult.ataOk;
    }

    synchronized (__Timer)
    {
      // The timer task increments __Counter every 1 ms, so __Counter approximates the milliseconds
      // waited. Locking __Timer lets only one caller of this block run the counter at a time.
      __Counter = 0;
      TimerTask timerTask = new TimerTask()
      {
        @Override
        public void run()
        {
          __Counter += 1;
        }
      };
      __Timer.schedule(timerTask, 0, 1);
      boolean resetIssued = false;
      boolean restartMade = false;
      boolean puisActionsMade = false;
      try
      {
        final int RESET_TIMEOUT = 3000;

        // Loops until the status is valid and not busy, with ready and DSC set, and the channel
        // state is valid.
        while (
        status.Busy ||
        !status.Ready ||
        !status.Drsc ||
        !status.IsValid() ||
        IsInvalidChannelState())
        {
          status = ReadStatusImmediate(location);

          // One recovery step per pass. A stopped engine is started, which may repeat. The other
          // steps run at most once each: a hard reset for a weird state when the caller allows
          // more than 3 s; an engine restart after 5 s if SATA errors are set; and, after 10 s
          // following a power-on, a Linux rescan, a hard reset and a 10 s deadline extension.
          if (!__PortState.CommandEngineStarted())
          {
              Native.StartCommandEngine(__Index);
              Helper.ThreadSleep(1);
          }
          else if (IsWeirdDriveState() && millis > RESET_TIMEOUT && !resetIssued)
          {
            HardReset();
            resetIssued = true;
          }
          else if (
              __Counter > 5 * 1000 && __PortState.SataError() > 0 &&
              !restartMade
          )
          {
            RestartCommandEngine();
            restartMade = true;
          }
          else if (
              __IsFirstIdentifyAfterPowerOn && __Counter > 10 * 1000 && !puisActionsMade
          )
          {
            RegisterInLinux();
            HardReset();
            puisActionsMade = true;
            // Example: with millis 15000, the deadline becomes 25000 once this step runs at about
            // the 10000 mark.
            millis += 10 * 1000;
          }
          if (__Counter > millis)
          {
            break;
          }

          // An abort also zeroes the counter before returning.
          if (IsAborted())
          {
            CancelAbortCurrentOperation();
            __Counter = 0;
            return ATAResult.ataUserAborted;
          }
        }

        if (__Counter > millis)
        {
          return ATAResult.ataRDYTimeout;
        }
      }
      finally
      {
        // Cancels the 1 ms task and purges it from the timer queue on every exit path.
        timerTask.cancel();
        __Timer.purge();
      }
    }
    return ATAResult.ataOk;
  }

  @Override
  public byte ReadB(IDERegister reg)
  {
    // Refreshes the port state first. Status and error are read live from the port, the other
    // registers come from the cached FIS values, and any other register is unsupported.
    UpdateStateAndSwitchInterruptsIfNeeded();
    if (reg == IDERegister.ir7 || reg == IDERegister.irAlt)
    {
      return __PortState.StatusByte();
    }
    else if (reg == IDERegister.ir1)
    {
      return __PortState.ErrorByte();
    }
    else if (reg == IDERegister.ir2)
    {
      return __CountLowRegister;
    }
    else if (reg == IDERegister.ir3)
    {
      return __Lba0Register;
    }
    else if (reg == IDERegister.ir4)
    {
      return __Lba1Register;
    }
    else if (reg == IDERegister.ir5)
    {
      return __Lba2Register;
    }
    else if (reg == IDERegister.ir6)
    {
      return __DeviceRegister;
    }

    throw new UnsupportedOperationException();
  }

  @Override
  public short ReadW(IDERegister reg, ATADeviceLocation location)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public ATAResultWithData ProcessATACommand(
      ATARegisters regs,
      byte[] data,
      DataDirection direction,
      int timeout,
      int transferSize)
  {
    return ProcessATACommand48(regs, null, data, direction, timeout, transferSize);
  }

  public ATAResultWithData ProcessATACommand48(
      ATARegisters regsLo,
      ATARegisters regsHi,
      final byte[] data,
      final DataDirection direction,
      final int timeout,
      final int transferSize)
  {
    checkNotNull(regsLo);
    checkNotNull(direction);
    checkArgument(timeout >= 0);
    checkArgument(transferSize >= 0);
    if (direction == DataDirection.ddOut)
    {
      checkArgument(data != null);
      checkArgument(transferSize > 0);
    }

    if (data != null)
    {
      checkArgument(data.length >= transferSize);
    }

    final RegisterHost2DeviceFis fis = CreateFis(regsLo, regsHi);
    Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer buffer)
      {
        return RunFis(fis, direction, data, buffer.ExternalIndex(), 0, transferSize, timeout);
      }
    };

    return RunWithNativeBuffer(f);
  }

  @Override
  public ATAResultWithData ProcessATACommandWithUnknownTransferSize(
      ATARegisters regs,
      final byte[] data,
      final DataDirection direction,
      final int timeout)
  {
    checkNotNull(regs);
    checkNotNull(direction);
    checkArgument(timeout >= 0);
    if (data != null)
    {
      checkArgument(data.length >= 0);
    }

    final RegisterHost2DeviceFis fis = CreateFis(regs, null);
    Function<CopyBuffer, ATAResultWithData> f = new Function<CopyBuffer, ATAResultWithData>()
    {
      @Override
      public ATAResultWithData apply(CopyBuffer buffer)
      {
        return RunFis(
            fis,
            direction,
            data,
            buffer.ExternalIndex(),
            0,
            direction == DataDirection.ddOut ? data.length : 0,
            timeout,
            true);
      }
    };

    return RunWithNativeBuffer(f);
  }

  @Override
  public void WriteB(IDERegister reg, byte value)
  {
    // Writing the command register ir7 executes the accumulated registers with that command. The
    // result is discarded, and the accumulator starts over.
    if (reg == IDERegister.ir7)
    {
      ProcessATAAccumulator(value);
      __AtaAccumulator = new ATARegisters();
    }
    else
    {
      __AtaAccumulator.Set(reg, value);
    }
  }

  @Override
  public void WriteW(IDERegister reg, short value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public int WriteSectorDirect(byte[] data)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void Reset()
  {
    Reset(ATADeviceLocation.dlMaster);
  }

  @Override
  public void HardReset()
  {
    // While this flag is set, ExecuteFis sleeps 1 s after its command.
    __IsResetting = true;
    try
    {
      // Stops the engine, waits 100 ms, resets the port, waits 50 ms, starts the engine, then
      // forces interrupts on and refreshes the state.
      Native.StopCommandEngine(__Index);
      Helper.ThreadSleep(100);
      Native.HardReset(__Index);
      Helper.ThreadSleep(50);
      Native.StartCommandEngine(__Index);
      SwitchPortInterrupts(true);
      UpdateStateAndSwitchInterruptsIfNeeded();
    }
    finally
    {
      __IsResetting = false;
    }
  }

  @Override
  public synchronized void Reset(ATADeviceLocation location)
  {
    HardReset();
  }

  @Override
  public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
  {
    UpdateStateAndSwitchInterruptsIfNeeded();

    // The Last status and error fields accumulate every bit seen by ORing, while the returned
    // status reflects only this read.
    __LastRealStatus = __PortState.StatusByte();
    __LastRealError = __PortState.ErrorByte();

    __LastStatus |= __LastRealStatus;
    __LastError |= __LastRealError;
    return ATAStatus.Create(__LastRealStatus, __LastRealError);
  }

  @Override
  public boolean IsTarget()
  {
    // Only index 0 is not a target, and IsWriteProtectionBlock applies to that channel alone.
    return __Index> 0;
  }

  public AHCIDisk AHCIDisk()
  {
    // Throws if the slot holds any other device type, such as the placeholder set in the
    // constructor.
    ATADevice device = __Devices[0];
    if (device instanceof AHCIDisk)
    {
      return (AHCIDisk)device;
    }
    else
    {
      throw new UnsupportedOperationException("!(device instanceof AHCIDisk)");
    }
  }

  @Override
  public boolean IsDeviceAttached()
  {
    // Attached means the low two bits of the SATA status are both set, giving the value 3.
    return (__PortState.SataStatus() & 0x3) == 3;
  }

  @Override
  public synchronized void InitChannel(ATADeviceLocation location)
  {
    // Nothing to do here
  }

  @Override
  public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
  {
    // Within 8 s of a power-on, the identify first sleeps 1.5 s.
    if (System.currentTimeMillis() - __LastPowerOnTime < POWER_ON_TIME_LIMIT)
    {
      Helper.ThreadSleep(SHORT_WAIT_READY_WARNING_TIME);
    }

    ATAIdentifyStatusWithData result =
        new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);

    // Only the first identify of the channel's life is preceded by a hard reset and a 1 s pause.
    // Later calls start from idsNotDetected, so they always take the recovery path below and
    // identify there.
    if (__IsFirstIdentify)
    {
      __IsFirstIdentify = false;
      HardReset();
      Helper.ThreadSleep(1000);
      result = super.IdentifyDevice(location, timeout);
    }

    // Clearing this flag ends the power-on recovery that WaitRDY can perform.
    __IsFirstIdentifyAfterPowerOn = false;
    if (result.Status() != ATAIdentifyStatus.idsDiskDetected)
    {
      __PortState.Update();
      // A SATA error leads to a hard reset. Otherwise, an invalid channel or an error status leads
      // to an engine restart. If the identify here fails, a second one is tried after 500 ms.
      if (__PortState.SataError() > 0)
      {
        HardReset();
        Helper.ThreadSleep(600);
      }
      else if (IsInvalidChannelState() || __PortState.IsErrorStatus())
      {
        RestartCommandEngine();
        Helper.ThreadSleep(100);
      }
      result = super.IdentifyDevice(location, timeout);
      if (result.Status() != ATAIdentifyStatus.idsDiskDetected)
      {
        Helper.ThreadSleep(500);
        result = super.IdentifyDevice(location, timeout);
      }
    }

    // Interrupts are forced on at the end, whatever state the identify commands left behind.
    SwitchPortInterrupts(true);
    return result;
  }

  public void StopCommandEngine()
  {
    Native.StopCommandEngine(__Index);
    // Pauses 100 ms after stopping the engine.
    Helper.ThreadSleep(100);
  }

  synchronized public void OnPowerChange(boolean enabled)
  {
    // Power-off is ignored. Power-on records the time, marks the next identify as the first after
    // power-on, and hard-resets the port.
    if (enabled)
    {
      __IsFirstIdentifyAfterPowerOn = true;
      __LastPowerOnTime = System.currentTimeMillis();
      HardReset();
      SwitchPortInterrupts(true);
    }
  }

  public PortState State()
  {
    return __PortState;
  }

  public int GPIOIndex()
  {
    return __GPIOIndex;
  }

  @Override
  public synchronized void AbortCurrentOperation()
  {
    // The base abort flag is raised before the native abort; cancelling reverses this order.
    super.AbortCurrentOperation();
    Native.AbortCurrentOperation(__Index);
  }

  @Override
  public synchronized void CancelAbortCurrentOperation()
  {
    Native.CancelAbortCurrentOperation(__Index);
    super.CancelAbortCurrentOperation();
  }

  public boolean IsWriteProtectionBlock(RegisterHost2DeviceFis fis, DataDirection direction)
  {
    // Only the non-target channel is checked, and only while the GPIO mediator reports a
    // write-protected source.
    if (!IsTarget() && GPIOMediator.Instance().IsWriteProtectedSource())
    {
      checkNotNull(fis);
      checkNotNull(direction);
      return IsWriteProtectionBlock(fis.Command(), fis.Feature(), direction, fis.LBA(),
          fis.SectorCount());
    }

    return false;
  }

  synchronized public void SwitchPortInterrupts(boolean enable)
  {
    // A call that requests the current state skips both the native call and the 5 ms settle pause.
    if (enable == __InterruptsEnabled)
    {
      return;
    }

    Native.SwitchPortInterrupts(__Index, enable);
    __InterruptsEnabled = enable;
    Helper.ThreadSleep(5);
  }

  @Override
  public boolean IsCommandRunning()
  {
    // Refreshes the state so that busy reflects the port at the moment of the call.
    __PortState.Update();
    return IsDeviceAttached() && __PortState.IsBusyStatus();
  }
}

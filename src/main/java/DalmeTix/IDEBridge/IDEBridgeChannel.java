/*
 * Drives an IDE/ATA device through a USB mass-storage bridge. Register accesses, task-file
 * commands, sector transfers, firmware reads and writes, and pin reads and writes are each packed
 * into a 16-byte CBW array. They are sent through RunBotCommand, which serializes them on
 * __BotCommandLock before handing them to the owned MSCBOTDevice. Sector reads build ATARegisters
 * and call ProcessATACommand, which follows each transfer with ReadStatusImmediate to decide the
 * result. Status reads update shared real and monitor copies of the status and error registers,
 * which GetStatusForMonitor serves from cache while the bridge is busy or within 50 ms of the last
 * read. Device identification ends in ConfigureBridge, which negotiates transfer modes and then
 * pushes LUN data to the bridge.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATACommands;
import DalmeTix.ATAConstants;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;

import Communication.BinaryDataFormatter;

public class IDEBridgeChannel extends HDDChannel
{
    /**
     * Single-bit flags from 0x01 to 0x80, one bit each; the last is declared short because 0x80 is
     * outside the signed byte range without a cast.
     */
    private static final byte ATACB_TaskFileRead = 0x01;
    private static final byte ATACB_DeviceSelectionOverride = 0x02;
    private static final byte ATACB_PollAltStatOverride = 0x04;
    private static final byte ATACB_PErrorOverride = 0x08;
    private static final byte ATACB_DErrorOverride = 0x10;
    private static final byte ATACB_DEVOverride = 0x20;
    private static final byte ATACB_UDMACommand = 0x40;
    private static final short ATACB_IdentifyPacketDevice = 0x80;
    /**
     * Passed to RunBotCommand as write and read timeouts, in the same units as the 1000 that
     * ReadStatusImmediate passes for its one-second read.
     */
    private static final int IDENTIFY_DEVICE_TIMEOUT = 20000;
    public static final int READ_COMMAND_TIMEOUT = 40000;
    public static final int WRITE_COMMAND_TIMEOUT = 10000;

    /**
     * The monitor copies differ from the real copies by keeping error bits sticky. Each successful
     * status read ORs the new error byte into __RegMonitorError and preserves bit 0 of
     * __RegMonitorStatus, until GetStatusForMonitor reports them and resets both to the real
     * values.
     */
    private byte __RegMonitorError;
    private byte __RegMonitorStatus;
    /**
     * The last status and error bytes read from the device; both are zeroed when a status read
     * fails.
     */
    private byte __RegRealError;
    private byte __RegRealStatus;
    /**
     * Time in milliseconds of the last status read, 0 until the first one; GetStatusForMonitor
     * answers from cache when it is at most 50 ms old.
     */
    private long __LastATAStatusRetrieved;

    /**
     * Carries all BOT traffic and LUN updates; it is created by the constructor and exposed
     * through MSCBOTDevice().
     */
    private final MSCBOTDevice __MSCBOTDevice;
    /**
     * Held for the whole of each BOT exchange so commands from different threads never interleave.
     * Java monitors are re-entrant, so IsDeviceAttachedInternal and Reset can hold it across
     * several RunBotCommand calls.
     */
    private final Object __BotCommandLock = new Object();
    /**
     * Volatile so IsCommandRunning can read it without taking __BotCommandLock; only commands sent
     * with useOperationLed set it.
     */
    private volatile boolean __IsCommandRunning;

    public IDEBridgeChannel(IDEBridgeController controller)
    {
        super(null, 0, 0, PortCommutation.IDE, (byte) 0);
        __MSCBOTDevice = new MSCBOTDevice();
        // __Controller is inherited from HDDChannel and is assigned only after the base
        // constructor has returned.
        __Controller = controller;
    }

    // Записывает значение в регистр и проверяет, что оно читается обратно
    private boolean CheckRegisterAccess(final IDERegister reg, final byte valueToCheck)
    {
        try
        {
            // Each check costs three BOT commands: write the test value, write 0x02 to irAlt, then
            // read all registers back and compare the tested one. Any transport exception counts
            // as a mismatch.
            WriteAT2LPRegister(reg, valueToCheck);
            WriteAT2LPRegister(IDERegister.irAlt, (byte) 0x02);
            final byte value = ReadAT2LPRegister(reg);
            return value == valueToCheck;
        }
        catch (MSCBOTDeviceException ex)
        {
            AtolaLogger.WriteError(ex);
            return false;
        }
    }

    private boolean IsDeviceAttachedInternal(final boolean selectMaster)
    {
        // ir2 is the test register. The patterns 0xff, 0x00, 0x55 (01010101) and 0xaa (10101010)
        // drive every bit to both 1 and 0 and to a value opposite its neighbour, and the first
        // mismatch ends the test with false.
        final IDERegister reg = IDERegister.ir2;
        // The lock keeps other threads' commands from changing the selection or the register
        // between the select and the four checks; the nested RunBotCommand calls re-enter it.
        synchronized (__BotCommandLock)
        {
            if (selectMaster)
            {
                SelectMaster();
            }
            else
            {
                SelectSlave();
            }
            if (!CheckRegisterAccess(reg, (byte) 0xff))
            {
                return false;
            }
            if (!CheckRegisterAccess(reg, (byte) 0x00))
            {
                return false;
            }
            if (!CheckRegisterAccess(reg, (byte) 0x55))
            {
                return false;
            }
            return CheckRegisterAccess(reg, (byte) 0xaa);
        }
    }

    private ATAResult ConvertBotResult(final BotCommandResult botResult)
    {
        // Maps the four known transport outcomes to ATA results, with bcTimeout becoming
        // ataRDYTimeout. Any other value throws UnsupportedOperationException, which
        // ReadSectorDirect does not catch.
        ATAResult result;
        if (botResult == BotCommandResult.bcOk)
        {
            result = ATAResult.ataOk;
        }
        else if (botResult == BotCommandResult.bcError)
        {
            result = ATAResult.ataERR;
        }
        else if (botResult == BotCommandResult.bcAborted)
        {
            result = ATAResult.ataUserAborted;
        }
        else
        {
            if (botResult != BotCommandResult.bcTimeout)
            {
                throw new UnsupportedOperationException("ConvertBotResult(): BotCommandResult - " + botResult.name());
            }
            result = ATAResult.ataRDYTimeout;
        }
        return result;
    }

    private void WriteAT2LPRegister(IDERegister Reg, final byte value) throws MSCBOTDeviceException
    {
        // ir0 is refused here; word access to it goes through WriteW and ReadW.
        if (Reg == IDERegister.ir0)
        {
            throw new IllegalArgumentException("Register 0 not supported");
        }
        // Bytes 0 and 1 are the fixed header, byte 2 the opcode and byte 3 a one-bit-per-register
        // mask. Values follow from byte 5 in the same layout ProcessATACommand uses.
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x3E;
        CBW[4] = 0;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        // irAlt uses mask bit 0 and slot CBW[5], the slot ProcessATACommand fills from irAlt. Any
        // other register puts its value at CBW[ordinal + 5] under mask 1 << ordinal: an ordinal of
        // 2 gives mask 0x04 and CBW[7].
        if (Reg == IDERegister.irAlt)
        {
            CBW[3] = (byte) 0x01;
            CBW[5] = value;
        }
        else
        {
            CBW[3] = (byte) (0x01 << Reg.ordinal());
            CBW[Reg.ordinal() + 5] = value;
        }
        // Regs is only a scratch buffer: transfer size 0 asks for no data, and the returned result
        // is not examined.
        byte[] Regs = new byte[512];
        RunBotCommand(true, CBW, (byte) 0x00, (byte) 0x00, 0, WRITE_COMMAND_TIMEOUT, 2000, Regs);
    }

    private byte ReadAT2LPRegister(final IDERegister Reg) throws MSCBOTDeviceException
    {
        if (Reg == null)
        {
            throw new IllegalArgumentException("Reg");
        }
        if (Reg == IDERegister.ir0)
        {
            throw new IllegalArgumentException("Register 0 not supported");
        }
        // One read command returns all eight register bytes into Regs, using transfer size 8 and
        // flag 0x80 like the other reads. The requested byte is then picked out by ordinal.
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 7;
        CBW[3] = (byte) 0xff;
        CBW[4] = 0;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;

        byte[] Regs = new byte[512];

        RunBotCommand(false, CBW, (byte) 0x80, (byte) 0x00, 8, WRITE_COMMAND_TIMEOUT, 2000, Regs);
        // irAlt is served from index 0, the byte ReadStatus treats as the status register.
        if (Reg != IDERegister.irAlt)
        {
            return Regs[Reg.ordinal()];
        }
        return Regs[0];
    }
    
    private void SyncReset(final ATADeviceLocation location) throws MSCBOTDeviceException
    {
        // Order matters: the mass-storage reset comes first, then the abort raised by Reset is
        // cleared, then irAlt is held at 4 for 400 ms and set back to 0 with a 600 ms settle. If
        // MassStorageReset throws, CancelAbortCurrentOperation is not reached, and InitChannel
        // runs its base part only while IsAborted() is false.
        __MSCBOTDevice.MassStorageReset(this, location);
        CancelAbortCurrentOperation();
        WriteB(IDERegister.irAlt, (byte)4);
        Helper.ThreadSleep(400);
        WriteB(IDERegister.irAlt, (byte)0);
        Helper.ThreadSleep(600);
    }

    @Override
    public void WriteB(final IDERegister reg, final byte value)
    {
        // Transport failures are logged and swallowed, so the caller gets no sign that the write
        // failed.
        try
        {
            WriteAT2LPRegister(reg, value);
        }
        catch (MSCBOTDeviceException ex)
        {
            AtolaLogger.WriteError(ex);
        }
    }

    @Override
    public void WriteW(final IDERegister reg, final short value)  
    {
        if (reg != IDERegister.ir0)
        {
            throw new IllegalArgumentException("Cannot write word to register > 0");
        }
        // BinaryDataFormatter turns the short into the two bytes sent, in whatever byte order it
        // uses.
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        byte[] Data = formatter.Serialize(value);
        byte[] CBW = new byte[16];    
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        // Opcode 0x16 with mask 0x40 is the data-register transfer shared by WriteDataDirect,
        // WriteSectorDirect, ReadSectorDirect and ReadW. Only the flag byte (0 outbound, 0x80
        // inbound), the lun and the buffer differ between them.
        CBW[2] = 0x16;
        CBW[3] = 0x40;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        // Any exception, not only transport ones, is logged as a warning and dropped.
        try
        {
            RunBotCommand(true, CBW, (byte) 0, (byte) 0, 2, WRITE_COMMAND_TIMEOUT, 2000, Data);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteWarning(e);
        }
    }

    // Посылает блок данных в регистр данных устройства
    private int WriteDataDirect(final byte[] data)
    {
        // Sends data.length bytes in one BOT command and returns the transfer's integer result; a
        // null array throws NullPointerException at data.length.
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x16;
        CBW[3] = 0x40;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0, (byte) 0, data.length, WRITE_COMMAND_TIMEOUT, READ_COMMAND_TIMEOUT, data);
        return res.IntResult();
    }

    @Override
    public int WriteSectorDirect(byte[] sector)
    {
        if (sector == null)
        {
            throw new IllegalArgumentException("sector");
        }
        // Same transfer as WriteDataDirect once the null check passes; the array is sent at
        // whatever length it has, not only 512 bytes.
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x16;
        CBW[3] = 0x40;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0, (byte) 0, sector.length, WRITE_COMMAND_TIMEOUT, READ_COMMAND_TIMEOUT, sector);
        return res.IntResult();
    }

    /** 
    * Чтение прошивки в первый параметр начиная с адреса start_addr.
    * Длина определяется размером массива.
    */
    public int ReadFirmware(byte[] firmware, int start_addr)
    {
        // Only the low 16 bits of start_addr reach the device, with the high byte in CBW[1] and
        // the low byte in CBW[2]. For example, 0x1234 gives 0x12 and 0x34, while 0x12345 gives
        // 0x23 and 0x45. The length is firmware.length and flag 0x80 makes it an inbound transfer.
        byte[] CBW = new byte[16];
        CBW[0] = (byte) 0xfb;
        CBW[1] = (byte) ((start_addr >> 8) & 0xff);
        CBW[2] = (byte) (start_addr & 0xff);
        CBW[3] = (byte) 0x00;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = (byte) 0x00;
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0x80, (byte) 0x00, firmware.length, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, firmware);
        return res.IntResult();
    }

    @Override
    public void AbortCurrentOperation()
    {
        super.AbortCurrentOperation();
    }

    @Override
    public void CancelAbortCurrentOperation()
    {
        super.CancelAbortCurrentOperation();
    }

    /**
    * Запись прошивки из первого параметра. Начальный адрес принимает
    * из второго параметра. Длину получает из третьего параметра.
    */
   public int WriteFirmware(byte[] firmware, int start_addr, int len)
   {
       // Uses the same 0xfb header and address encoding as ReadFirmware, but with flag 0 for an
       // outbound transfer, len bytes instead of the array length, and IDENTIFY_DEVICE_TIMEOUT for
       // both phases.
       byte[] CBW = new byte[16];
       CBW[0] = (byte) 0xfb;
       CBW[1] = (byte) ((start_addr >> 8) & 0xff);
       CBW[2] = (byte) (start_addr & 0xff);
       CBW[3] = (byte) 0x00;
       CBW[4] = 0x00;
       CBW[5] = 0x00;
       CBW[6] = 0x00;
       CBW[7] = 0x00;
       CBW[8] = 0x00;
       CBW[9] = 0x00;
       CBW[10] = 0x00;
       CBW[11] = 0x00;
       CBW[12] = 0x00;
       CBW[13] = 0x00;
       CBW[14] = 0x00;
       CBW[15] = (byte) 0x00;
       BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0, (byte) 0, len, IDENTIFY_DEVICE_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, firmware);
       return res.IntResult();
   }

   /**
    * Чтение прошивки. Читает в первый параметр. 
    * Смещение приходит во второй.
    * Длина читаемых данных в третьем.
    */
    public void ReadFirmware(final byte[] rom, final int Offset, final int Length)
    {
        // Offset is split into two bytes the same way; Length bytes are read into rom and the BOT
        // result is not returned.
        byte[] CBW = new byte[16];
        CBW[0] = (byte) 0xfb;
        CBW[1] = (byte) ((Offset & 0xff00) >> 8);
        CBW[2] = (byte) (Offset & 0xff);
        CBW[3] = (byte) 0x00;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = (byte) 0x00;
        RunBotCommand(true, CBW,(byte) 0x80, (byte) 0x00, Length, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT,rom);
    }

    /**
     * Чтение 4 байт состояния выводов.
     */
    public int ReadPins(byte[] pins)
    {
        // Pins are read and written with the same CBW. Direction comes only from the flag byte,
        // 0x80 here and 0 in WritePins, and the transfer size is 4 bytes in both.
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x27;
        CBW[2] = 0x00;
        CBW[3] = 0x00;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0x80, (byte) 0, 4, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, pins);
        return res.IntResult();
    }

    public int WritePins(byte[] pins)
    {
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x27;
        CBW[2] = 0x00;
        CBW[3] = 0x00;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0, (byte) 0, 4, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, pins);
        return res.IntResult();
    }

    @Override
    public byte ReadB(final IDERegister reg)
    {
        try
        {
            // On a transport exception the error is logged and -1 is returned, which as a byte is
            // 0xff.
            return ReadAT2LPRegister(reg);
        }
        catch (MSCBOTDeviceException ex)
        {
            AtolaLogger.WriteError(ex);
            return -1;
        }
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        byte[] sector = new byte[512];
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x16;
        CBW[3] = 0x40;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        // Reads one 512-byte block with a 2000 read timeout. ConvertBotResult maps the outcome,
        // and the sector buffer is returned with any result.
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0x80, (byte) 0, sector.length, WRITE_COMMAND_TIMEOUT, 2000, sector);
        ATAResult ataResult = ConvertBotResult(res.Result());
        return new ATAResultWithData(ataResult, res.IntResult(), sector);
    }

    @Override
    public short ReadW(final IDERegister reg, final ATADeviceLocation location)
    {
        if (reg != IDERegister.ir0)
        {
            throw new IllegalArgumentException("The method or operation is not implemented for registers other the Reg0.");
        }
        byte[] Data = new byte[2];
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x16;
        CBW[3] = 0x40;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        // Unlike WriteW, this passes the location ordinal as lun. A non-OK result returns 0;
        // otherwise Helper.ConvertToShort combines the two bytes.
        BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0x80, (byte) location.ordinal(), Data.length, WRITE_COMMAND_TIMEOUT, 2000, Data);
        if (!res.IsOk())
        {
            return 0;
        }
        return Helper.ConvertToShort(Data);
    }

    // Таймаут не используется
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        // Rejects a null location here; every call ends in IdentifyDevice(location, true), so a
        // detected disk also configures the bridge.
        if(location == null) throw new IllegalArgumentException("location");
        return IdentifyDevice(location, true);
    }

    public ATAIdentifyStatusWithData IdentifyDevice(final ATADeviceLocation Location)
    {
        // Passes IDENTIFY_DEVICE_TIMEOUT to the overload above.
        return IdentifyDevice(Location, IDENTIFY_DEVICE_TIMEOUT);
    }

    public ATAIdentifyStatusWithData IdentifyDevice(final ATADeviceLocation location, boolean configureBridge)
    {
        byte[] Data = new byte[512];
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        // Opcode 0x30 is the task-file command ProcessATACommand also sends. Mask 0xc0 has bits 6
        // and 7 set, matching the only two values filled in: CBW[11] gets the device selection
        // code and CBW[12] the IDENTIFY DEVICE opcode, the ir6 and ir7 slots in ProcessATACommand.
        CBW[2] = 0x30;
        CBW[3] = (byte) 0xc0;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = GetDeviceSelectionCode(location);
        CBW[12] = ATACommands.IDENTIFY_DEVICE;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        ATAIdentifyStatus idStatus = ATAIdentifyStatus.idsNotDetected;
        try
        {
            // Update lun info
            __MSCBOTDevice.UpdateLunInfo((byte) 2, (byte) location.ordinal(), LUNData.NoDevice(location));
            // The LUN entry for this location has just been set to NoDevice, so any outcome below
            // that skips ConfigureBridge leaves that entry in place.
            BotCommandResultWithData res = RunBotCommand(true, CBW, (byte) 0x80, (byte) location.ordinal(),
                    Data.length, WRITE_COMMAND_TIMEOUT, IDENTIFY_DEVICE_TIMEOUT, Data, location);
            // Timeout and abort are reported as idsTimeoutOrAbort, apart from a plain error, which
            // counts as no device.
            if (res.Result() == BotCommandResult.bcTimeout || res.Result() == BotCommandResult.bcAborted)
            {
                idStatus = ATAIdentifyStatus.idsTimeoutOrAbort;
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, Data);
            }
            if (res.Result() == BotCommandResult.bcError)
            {
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, Data);
            }
            // Status is read right after the command because the not-detected test below needs its
            // DRQ and write-fault bits.
            ATAStatus status = ReadStatusImmediate(location);
            // && binds tighter than ||, so the device counts as absent in two cases: when nothing
            // was transferred, or when a full 512 bytes came back with both DRQ and write fault
            // set.
            if (res.IntResult() == 0 || res.IntResult() == 512 && status.Dreq && status.Wrflt)
            {
                idStatus = ATAIdentifyStatus.idsNotDetected;
                return new ATAIdentifyStatusWithData(idStatus, Data);
            }
            if (configureBridge)
            {
                // Builds an IDEBridgeDisk from the identify data and negotiates transfer modes
                // before the LUN entry is replaced. With configureBridge false, the entry stays
                // NoDevice.
                ConfigureBridge(location, new IDEBridgeDisk(this, location, 0, Data, false));
            }
            idStatus = ATAIdentifyStatus.idsDiskDetected;
            return new ATAIdentifyStatusWithData(idStatus, Data);
        }
        catch (Exception ex)
        {
            // Any exception, including one from ConfigureBridge, is logged and reported as not
            // detected.
            AtolaLogger.Write(ex);
            idStatus = ATAIdentifyStatus.idsNotDetected;
            return new ATAIdentifyStatusWithData(idStatus, Data);
        }
        finally
        {
            return new ATAIdentifyStatusWithData(idStatus, Data);
        }
    }
    
    public void ConfigureBridge(ATADeviceLocation location, ATADevice device) throws MSCBOTDeviceException
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        // Modes are negotiated before UpdateLunInfo, so the bridge receives LUN data in which any
        // mode the device rejected is cleared to 0.
        LUNData lunData = LUNData.FromIdSector(location, device);
        SetMaxTransferMode(location, device, lunData);
        __MSCBOTDevice.UpdateLunInfo((byte) 2, (byte) location.ordinal(), lunData);
    }
    
    private void SetMaxTransferMode(ATADeviceLocation location, ATADevice device, LUNData lunData)
    {
        // UDMA is tried only when the LUN data names a UDMA mode and the high byte of
        // device.UltraDMA() is 0. Success returns at once and skips PIO. On failure
        // UdmaTransferMode is cleared and PIO setup follows, as it also does when UDMA is not
        // tried.
        if (lunData.UdmaTransferMode != 0 && device.UltraDMA() >> 8 == 0)
        {
            if (SetFeature(location, (byte) ATACommands.FEATURE_SET_MAX_TRANSFER_MODE, lunData.UdmaTransferMode)== ATAResult.ataOk)
            {
                return;
            }
            lunData.UdmaTransferMode = 0;
        }
        // PIO4 is preferred: if it is supported but rejected, MaxPIO is cleared and PIO3 is not
        // tried. PIO3 is tried only when PIO4 is not supported, and its rejection also clears
        // MaxPIO.
        if ((lunData.MaxPIO & ATAConstants.PIO4_SUPPORTED) != 0)
        {
            if (SetFeature(location, (byte) ATACommands.FEATURE_SET_MAX_TRANSFER_MODE, (byte) LUNData.TRANSFER_MODE_PIO4) != ATAResult.ataOk)
            {
                lunData.MaxPIO = 0;
            }
        }
        else if ((lunData.MaxPIO & ATAConstants.PIO3_SUPPORTED) != 0 && SetFeature(location, (byte) ATACommands.FEATURE_SET_MAX_TRANSFER_MODE, (byte) LUNData.TRANSFER_MODE_PIO3) != ATAResult.ataOk)
        {
            lunData.MaxPIO = 0;
        }
    }

    public ATAStatus ReadStatus(final ATADeviceLocation location, final int Timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 33; // Read 8 registers.
        CBW[3] = 0x43;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;
        // The timestamp is set before the command, even when the command then fails, so
        // GetStatusForMonitor may serve cached values for 50 ms after a failed read.
        __LastATAStatusRetrieved = System.currentTimeMillis();
        byte[] Regs = new byte[512];
        // useOperationLed is false, so status polls never set __IsCommandRunning. The lun here is
        // 0, whereas ReadStatusImmediate passes the location ordinal.
        BotCommandResultWithData res = RunBotCommand(false, CBW, (byte) 0x80, (byte) 0, 8, WRITE_COMMAND_TIMEOUT, Timeout, Regs, location);
        // Under the channel's own monitor, index 0 becomes the status and index 1 the error. The
        // error is ORed into the monitor copy, and bit 0 of the monitor status survives. For
        // example, a monitor status of 0x51 with a new real status of 0x50 stays 0x51, and a
        // monitor error of 0x04 with a real error of 0x10 becomes 0x14.
        if (res.IsOk()) synchronized (this)
        {
            __RegRealStatus = Regs[0];
            __RegRealError = Regs[1];
            __RegMonitorError |= __RegRealError;
            byte err_bit = (byte) (__RegMonitorStatus & 0x01);
            __RegMonitorStatus = __RegRealStatus;
            if (err_bit != 0)
            {
                __RegMonitorStatus |= 0x01;
            }
            return ATAStatus.Create(__RegRealStatus, __RegRealError);
        }
        // On failure the real copies are zeroed and ReadStatusImmediate takes over, using its own
        // one-second timeouts instead of Timeout.
        __RegRealStatus = 0;
        __RegRealError = 0;
        return ReadStatusImmediate(location);
    }

    @Override
    public ATAStatus ReadStatusImmediate(final ATADeviceLocation location)
    {
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x27; // Read 8 registers with timeout 1s.
        CBW[3] = 0x43;
        CBW[4] = 0x00;
        CBW[5] = 0x00;
        CBW[6] = 0x00;
        CBW[7] = 0x00;
        CBW[8] = 0x00;
        CBW[9] = 0x00;
        CBW[10] = 0x00;
        CBW[11] = 0x00;
        CBW[12] = 0x00;
        CBW[13] = 0x00;
        CBW[14] = 0x00;
        CBW[15] = 0x00;       
        final byte[] Regs = new byte[512];
        // Makes up to ten attempts, each with a one-second read timeout and a one-second pause
        // after a failure, so a silent device costs about twenty seconds plus write time. An abort
        // seen before or after an attempt is cleared and ends the loop, so this method consumes a
        // pending abort.
        for (int i = 0; i < 10; i++)
        {
            if (IsAborted())
            {
                CancelAbortCurrentOperation();
                break;
            }
            BotCommandResultWithData res = RunBotCommand(false, CBW, (byte) 0x80, (byte) location.ordinal(), 8, WRITE_COMMAND_TIMEOUT, 1000, Regs, location);
            // Updates the real and monitor copies the same way ReadStatus does, but here the
            // timestamp is set only on success.
            if (res.IsOk()) synchronized (this)
            {
                __RegRealStatus = Regs[0];
                __RegRealError = Regs[1];
                __RegMonitorError |= __RegRealError;
                byte err_bit = (byte) (__RegMonitorStatus & 0x01);
                __RegMonitorStatus = __RegRealStatus;
                if (err_bit != 0)
                {
                    __RegMonitorStatus |= 0x01;
                }
                __LastATAStatusRetrieved = System.currentTimeMillis();
                return ATAStatus.Create(__RegRealStatus, __RegRealError);
            }
            if (IsAborted())
            {
                CancelAbortCurrentOperation();
                break;
            }
            Helper.ThreadSleep(1000);
        }
        // After failure or abort, the real copies are zeroed and the returned ATAStatus is built
        // from those zero bytes.
        __RegRealStatus = 0;
        __RegRealError = 0;
        return ATAStatus.Create(__RegRealStatus, __RegRealError);
    }

    @Override
    public ATAStatus ReadStatus(final ATADeviceLocation location)
    {
        // Uses a timeout of 10000; on failure it falls back to ReadStatusImmediate as well.
        return ReadStatus(location, 10000);
    }

    @Override
    public ATAResultWithData ProcessATACommand(final ATARegisters regs, byte[] data,
            final DataDirection direction, int readyTimeout, int transferSize)
    {
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }
        if (direction == null)
        {
            throw new IllegalArgumentException("direction");
        }
        if (direction.equals(DataDirection.ddOut) && data == null)
        {
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && data == null");
        }
        // For an inbound transfer without a buffer, one of transferSize bytes is allocated and
        // returned in the result. ddOut always needs the caller's buffer, and any buffer shorter
        // than transferSize is rejected.
        if (direction.equals(DataDirection.ddIn) && data == null && transferSize > 0)
        {
            data = new byte[transferSize];
        }
        if (data != null && data.length < transferSize)
        {
            throw new IllegalArgumentException("data.length < transferSize");
        }
        // The location comes from the ir6 value. The write-protection check can refuse the command
        // with ataERR and count 0 before anything is sent.
        ATADeviceLocation location = GetLocationBySelectionCode(regs.Get(IDERegister.ir6));
        if (IsWriteProtectionBlock(regs, direction))
        {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }
        // Task-file layout: opcode 0x30, mask from DriveMateCompatibleRegMask, irAlt in CBW[5] and
        // ir1 to ir7 in CBW[6] to CBW[12].
        byte[] CBW = new byte[16];
        CBW[0] = 0x24;
        CBW[1] = 0x24;
        CBW[2] = 0x30;
        CBW[3] = regs.DriveMateCompatibleRegMask();
        CBW[4] = 0x00;
        CBW[5] = regs.Get(IDERegister.irAlt);

        CBW[6] = regs.Get(IDERegister.ir1);
        CBW[7] = regs.Get(IDERegister.ir2);
        CBW[8] = regs.Get(IDERegister.ir3);
        CBW[9] = regs.Get(IDERegister.ir4);
        CBW[10] = regs.Get(IDERegister.ir5);
        CBW[11] = regs.Get(IDERegister.ir6);
        CBW[12] = regs.Get(IDERegister.ir7);

        CBW[13] = (byte) 0x00;
        CBW[14] = (byte) 0x00;
        CBW[15] = (byte) 0x00;
        try
        {
            BotCommandResultWithData result;
            // Direction picks the flag byte and the buffer: 0x80 with data for ddIn, 0 with data
            // for ddOut, and no buffer for any other direction.
            if (direction == DataDirection.ddIn)
            {
                result = RunBotCommand(true, CBW, (byte) 0x80, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT, readyTimeout, data, location);
            }
            else if (direction == DataDirection.ddOut)
            {
                result = RunBotCommand(true, CBW, (byte) 0, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT, readyTimeout, data, location);
            }
            else
            {
                result = RunBotCommand(true, CBW, (byte) 0, (byte) 0, transferSize, WRITE_COMMAND_TIMEOUT, readyTimeout, (byte[])null, location);
            }
            // Timeout and abort return before any status read, so a stalled command is not
            // followed by another command.
            if (result.Result() == BotCommandResult.bcTimeout)
            {                
                return new ATAResultWithData(ATAResult.ataRDYTimeout, result.IntResult());
            }
            if (result.Result() == BotCommandResult.bcAborted)
            {
                return new ATAResultWithData(ATAResult.ataUserAborted, result.IntResult());
            }
            // For any other outcome the status is read. An error bit or bcError gives ataERR with
            // the transfer count, where a count of 0 becomes -1, and only a clean result carries
            // the data buffer.
            ATAStatus status = ReadStatusImmediate(location);
            if (status.Error || result.Result() == BotCommandResult.bcError)
            {
                return new ATAResultWithData(ATAResult.ataERR, result.IntResult() == 0 ? -1 : result.IntResult());
            }
            return new ATAResultWithData(ATAResult.ataOk, result.IntResult(), data);
        }
        catch (Exception ex)
        {
            // Exceptions from the transfer or the status read are logged and reported as ataERR
            // with -1.
            AtolaLogger.WriteError(ex);
            return new ATAResultWithData(ATAResult.ataERR, -1);
        }
    }

    @Override
    public void Reset(final ATADeviceLocation location)
    {
        // The abort is raised before waiting for __BotCommandLock, and SyncReset clears it once
        // the lock is held. InitChannel runs under the same lock even when SyncReset failed.
        AbortCurrentOperation();
        synchronized (__BotCommandLock)
        {
            try
            {
                SyncReset(location);
            }
            catch (MSCBOTDeviceException ex)
            {
                AtolaLogger.WriteWarning(ex);
            }
            InitChannel(location);
        }
    }

    @Override
    public ATAStatus GetStatusForMonitor(final ATADeviceLocation Location)
    {
        long currentTime = System.currentTimeMillis();
        // Operator precedence makes the test "a status read within 50 ms, or the bridge busy"; a
        // read 30 ms ago returns cached values without touching the device. While the bridge is
        // busy, bit 7 (the ATA BSY bit) is forced on.
        if (__LastATAStatusRetrieved != 0 && (currentTime - __LastATAStatusRetrieved) <= 50 || __MSCBOTDevice.IsBusy()) synchronized (this)
        {
            if (__MSCBOTDevice.IsBusy())
            {
                __RegMonitorStatus = (byte) (__RegMonitorStatus | 0x80);
            }
            // Reporting resets the monitor copies to the real ones, so sticky bits are reported
            // once: after an error of 0x14 is reported with a real error of 0, the next cached
            // answer shows 0.
            ATAStatus st = ATAStatus.Create(__RegMonitorStatus, __RegMonitorError);
            __RegMonitorStatus = __RegRealStatus;
            __RegMonitorError = __RegRealError;
            return st;
        }
        // Otherwise a fresh immediate read both answers the call and refreshes the copies.
        return ReadStatusImmediate(Location);
    }

    public MSCBOTDevice MSCBOTDevice()
    {
        return __MSCBOTDevice;
    }

    public ATAResultWithData ReadSectors(IDEBridgeDisk disk,
            long start_sector, int sectors_count, byte[] bytes, int timeout)
    {
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }
        // A drive with LBA48 support is read in one LBA48 call. Otherwise up to 256 sectors go in
        // one LBA28 call, and larger counts are split into 256-sector blocks staged through
        // curReadBlock.
        int blockSize = 256;
        if (disk.LBA48Supported())
        {
            return ReadSectorsLBA48(disk, start_sector, sectors_count, bytes, timeout);
        }
        if (sectors_count <= blockSize)
        {
            return ReadSectorsLBA28(disk, start_sector, sectors_count, bytes, timeout);
        }
        ATAResultWithData res = new ATAResultWithData(ATAResult.ataERR, 0);
        byte[] curReadBlock = new byte[blockSize * 512];
        // Полные блоки; остаток дочитывается ниже
        for (long i = 0; i < (sectors_count / blockSize) * blockSize; i += blockSize)
        {
            // For 600 sectors the loop reads 256 at start_sector and 256 at start_sector + 256,
            // copying them to byte offsets 0 and 131072. The first non-OK block stops the loop and
            // its result is returned; bytes must hold sectors_count * 512 bytes.
            res = ReadSectorsLBA28(disk, start_sector + i, blockSize, curReadBlock, timeout);
            if (res.Result() != ATAResult.ataOk)
            {
                break;
            }
            System.arraycopy(curReadBlock, 0, bytes, (int)i * 512, blockSize * 512);
        }
        // Runs only if every full block succeeded. The remaining 600 % 256 = 88 sectors are read
        // from start_sector + 512 and copied to offset 512 * 512.
        if (res.Result() == ATAResult.ataOk && (sectors_count % blockSize) != 0)
        {
            res = ReadSectorsLBA28(disk, start_sector + (sectors_count / blockSize) * blockSize,
                    sectors_count % blockSize, curReadBlock, timeout);
            System.arraycopy(curReadBlock, 0, bytes, (sectors_count / blockSize) * blockSize * 512, (sectors_count % blockSize) * 512);
        }
        return res;
    }

    public ATAResultWithData ReadSectorsLBA28(IDEBridgeDisk disk,
            final long start_sector, int sectors_count, byte[] bytes, int timeout)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }
        ATARegisters Regs = new ATARegisters();
        // Counts above the LBA28 limit fail with ataERR and 0. Counts the buffer cannot hold are
        // cut to the whole sectors that fit, so 4 requested into 1024 bytes becomes 2.
        if (sectors_count > ATAConstants.MAX_LBA28_SECTOR_COUNT)
        {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }
        if (sectors_count * 512 > bytes.length)
        {
            sectors_count = bytes.length / 512;
        }
        // LBA bits 0 to 23 go to ir3, ir4 and ir5, and bits 24 to 27 to the low nibble of ir6.
        // 0xe0 sets the top three bits as ATA LBA addressing expects, and the location ordinal is
        // shifted to bit 4. So 0x0ABCDEF1 at ordinal 0 yields 0xF1, 0xDE, 0xBC and 0xEA.
        Regs.Set(IDERegister.ir3, (byte) (start_sector & 0xff));
        Regs.Set(IDERegister.ir4, (byte) ((start_sector >> 8) & 0xff));
        Regs.Set(IDERegister.ir5, (byte) ((start_sector >> 16) & 0xff));
        Regs.Set(IDERegister.ir6, (byte) (((start_sector >> 24) & 0x0f) | (disk.Location().ordinal() << 4) | 0xe0));
        // At the limit the count register gets 0 instead of a truncated byte; in 28-bit ATA
        // commands a zero count means 256 sectors.
        if (sectors_count < ATAConstants.MAX_LBA28_SECTOR_COUNT)
        {
            Regs.Set(IDERegister.ir2, (byte) sectors_count);
        }
        else
        {
            Regs.Set(IDERegister.ir2, (byte) 0);
        }
        Regs.Set(IDERegister.ir7, ATACommands.READ_SECTORS);
        return ProcessATACommand(Regs, bytes, DataDirection.ddIn, timeout, sectors_count * 512);
    }

    public ATAResultWithData ReadSectorsLBA48(IDEBridgeDisk disk, long LBA, int SectorCount, byte[] bytes, int Timeout)
    {
        ATARegisters Regs = new ATARegisters();
        // 65536 is the largest count: its high and low bytes both cast to 0, which 48-bit ATA
        // commands read as 65536. Counts the buffer cannot hold are cut as in ReadSectorsLBA28.
        if (SectorCount > 65536)
        {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }
        if (SectorCount * 512 > bytes.length)
        {
            SectorCount = bytes.length / 512;
        }
        // The 48-bit registers take the high-order bytes first. For LBA 0x123456789ABC and 300
        // sectors, this pass writes count 0x01 and LBA bytes 0x56, 0x34, 0x12, and the second pass
        // writes 0x2C, 0xBC, 0x9A, 0x78.
        Regs.Set(IDERegister.ir2, (byte) (SectorCount >> 8));
        Regs.Set(IDERegister.ir3, (byte) ((LBA >> 24) & 0xff));
        Regs.Set(IDERegister.ir4, (byte) ((LBA >> 32) & 0xff));
        Regs.Set(IDERegister.ir5, (byte) ((LBA >> 40) & 0xff));
        Regs.Set(IDERegister.ir6, (byte) ((disk.Location().ordinal() << 4) | 0xe0));
        // Выполняет первый цикл команды установка старших регистров входных
        // параметров.
        ProcessATACommand(Regs, bytes, DataDirection.ddNone, Timeout, 0);
        // Установка младших регистров входных параметров.
        Regs.Set(IDERegister.ir2, (byte) (SectorCount & 0xff));
        Regs.Set(IDERegister.ir3, (byte) (LBA & 0xff));
        Regs.Set(IDERegister.ir4, (byte) ((LBA >> 8) & 0xff));
        Regs.Set(IDERegister.ir5, (byte) ((LBA >> 16) & 0xff));
        Regs.Set(IDERegister.ir6, (byte) (disk.Location().ordinal() << 4 | 0xe0));
        // Only the second pass sets ir7 to READ_SECTORS_EXT and asks for data; the result of the
        // first pass is not checked.
        Regs.Set(IDERegister.ir7, ATACommands.READ_SECTORS_EXT);
        // Выполнение основного цикла команды.
        return ProcessATACommand(Regs, bytes, DataDirection.ddIn, Timeout, SectorCount * 512);
    }
    
    @Override
    public void InitChannel(ATADeviceLocation location)
    {
        // Base initialization is skipped while an abort is pending, for example when SyncReset
        // threw before clearing the abort raised by Reset.
        if(!IsAborted()) {
            super.InitChannel(location);
        }
    }
        
    @Override
    public void HardReset()
    {
        // Аппаратный сброс не поддерживается, метод пустой
    }
    
    /**
     * Выполняет команду Mass Storage BOT без дополнительного параметра.
     */
    public BotCommandResultWithData RunBotCommand(final boolean enableLEDPort, 
            final byte[] CBW, final byte Flags, final byte lun, final int TransferSize, 
            final int WriteTimeout, final int ReadTimeout, final byte[] Seg)
    {
        // Delegates with a null extra parameter; the calls tied to a device location pass that
        // location instead.
        return RunBotCommand(enableLEDPort, CBW, Flags, lun, TransferSize, WriteTimeout, ReadTimeout, Seg, null);
    }
    
    // Выполняет команду Mass Storage BOT под блокировкой канала
    public BotCommandResultWithData RunBotCommand(final boolean useOperationLed,
            final byte[] CBW, final byte Flags, final byte lun, final int TransferSize, 
            final int WriteTimeout, final int ReadTimeout, final Object Seg, final Object param)
    {
        // The flag is cleared in finally, so a throwing BotCommand cannot leave IsCommandRunning
        // reporting true. The lock is released only after the whole exchange returns.
        synchronized (__BotCommandLock)
        {
            if (useOperationLed)
            {
                __IsCommandRunning = true;
            }
            try
            {
                return __MSCBOTDevice.BotCommand(this, useOperationLed, CBW, Flags, lun, TransferSize, WriteTimeout, ReadTimeout, Seg, param);
            }
            finally
            {
                if (useOperationLed)
                {
                    __IsCommandRunning = false;
                }
            }
        }        
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // A register that reads back on either master or slave proves a device. Otherwise up to
        // ten rounds read both locations' status 50 ms apart, and any Busy bit counts as attached.
        // Each ReadStatusImmediate may itself retry ten times with one-second pauses, so ruling
        // out a device can take a long time.
        if (IsDeviceAttachedInternal(true))
        {
            return true;
        }
        if (IsDeviceAttachedInternal(false))
        {
            return true;
        }
        for (int i = 0; i < 10; i++)
        {
            ATAStatus masterStatus = ReadStatusImmediate(ATADeviceLocation.dlMaster);
            ATAStatus slaveStatus = ReadStatusImmediate(ATADeviceLocation.dlSlave);
            if (masterStatus.Busy || slaveStatus.Busy)
            {
                return true;
            }
            Helper.ThreadSleep(50);
        }
        return false;
    }

    @Override
    public boolean IsCommandRunning()
    {
        return __IsCommandRunning;
    }
}

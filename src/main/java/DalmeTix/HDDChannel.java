package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

/**
 * Канал накопителя (HDD): общая часть каналов SATA (AHCI), моста USB-IDE и каналов SCSI (USB, SAS, PCIe).
 */
public abstract class HDDChannel extends ATAChannel
{
    /** Биты статус-регистра, накопленные со времени последнего чтения монитором. */
    protected byte __LastStatus = (byte)0x50;

    /** Биты регистра ошибок, накопленные со времени последнего чтения монитором. */
    protected byte __LastError;

    /** Последнее прочитанное значение статус-регистра. */
    protected byte __LastRealStatus = (byte)0x50;

    /** Последнее прочитанное значение регистра ошибок. */
    protected byte __LastRealError;

    /** Время последнего чтения статуса (System.currentTimeMillis()). */
    protected long __LastMonitorStatusUpdateTime;

    public HDDChannel(ATAController controller, PortCommutation port, byte index)
    {
        super(controller, index);

        this.__Port = port;
    }

    /**
     * Конструктор канала IDE с доступом через порты ввода-вывода (базовый и альтернативный порты не используются).
     */
    public HDDChannel(ATAController controller, int basePort, int altPort, PortCommutation port, byte index)
    {
        this(controller, port, index);
    }

    /**
     * Записывает адрес LBA28 и код выбора устройства в регистры ir3..ir6.
     */
    public static void PutLBA28ToRegisters(ATARegisters regs, long lba, ATADeviceLocation location)
    {
        // Bits above 27 are dropped. For example, LBA 0x0ABCDEF1 on the slave gives ir3=F1,
        // ir4=DE, ir5=BC and ir6=E0|10|0A=FA.
        regs.Set(IDERegister.ir3, (byte)(lba & 0xFF));
        regs.Set(IDERegister.ir4, (byte)((lba >> 8) & 0xFF));
        regs.Set(IDERegister.ir5, (byte)((lba >> 16) & 0xFF));
        regs.Set(IDERegister.ir6, (byte)(0xE0 | (location == ATADeviceLocation.dlSlave ? 0x10 : 0) | ((lba >> 24) & 0x0F)));
    }

    /**
     * Возвращает адрес LBA28 из регистров ir3..ir6.
     */
    public static long GetLBA28FromRegisters(ATARegisters regs)
    {
        // Each byte is read unsigned so sign extension cannot set high bits. From ir6 only the low
        // 4 bits are kept, which drops the selection bits that PutLBA28ToRegisters adds.
        return Helper.ToUByte(regs.Get(IDERegister.ir3))
                | ((long)Helper.ToUByte(regs.Get(IDERegister.ir4)) << 8)
                | ((long)Helper.ToUByte(regs.Get(IDERegister.ir5)) << 16)
                | ((long)(regs.Get(IDERegister.ir6) & 0x0F) << 24);
    }

    /**
     * Возвращает адрес LBA48: младшие регистры ir3..ir5 - биты 0-23, старшие - биты 24-47.
     */
    public static long GetLBA48FromRegisters(ATARegisters low, ATARegisters high)
    {
        // For example, low 01 00 00 and high 02 00 00 give 0x02000001.
        return Helper.ToUByte(low.Get(IDERegister.ir3))
                | ((long)Helper.ToUByte(low.Get(IDERegister.ir4)) << 8)
                | ((long)Helper.ToUByte(low.Get(IDERegister.ir5)) << 16)
                | ((long)Helper.ToUByte(high.Get(IDERegister.ir3)) << 24)
                | ((long)Helper.ToUByte(high.Get(IDERegister.ir4)) << 32)
                | ((long)Helper.ToUByte(high.Get(IDERegister.ir5)) << 40);
    }

    /**
     * Возвращает true, если команда не является командой чтения и блокируется защитой от записи.
     */
    public boolean IsWriteProtectionBlock(byte command, int feature, DataDirection direction, long lba, int sectorCount)
    {
        // This overload ignores the write-protect switch and the target role, and blocks every
        // command that is not a read.
        return !this.IsAnyReadCommand(command, feature, direction, lba, sectorCount);
    }

    /**
     * Возвращает true, если команда в регистрах записывает на источник при включенной защите от записи.
     */
    public boolean IsWriteProtectionBlock(ATARegisters regs, DataDirection direction)
    {
        // A target is never blocked; a source is blocked only while write protection is on. The
        // LBA is read as LBA28 and the count as the ir2 byte.
        return !this.IsTarget()
                && GPIOMediator.Instance().IsWriteProtectedSource()
                && !this.IsAnyReadCommand(regs.Get(IDERegister.ir7), Helper.ToUByte(regs.Get(IDERegister.ir1)), direction,
                        GetLBA28FromRegisters(regs), Helper.ToUByte(regs.Get(IDERegister.ir2)));
    }

    /**
     * Посылает команду SET FEATURES.
     */
    public ATAResult SetFeature(ATADeviceLocation location, byte feature, byte value)
    {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, feature);
        regs.Set(IDERegister.ir2, value);
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, ATACommands.SET_FEATURES);

        // In this class ProcessATACommand always returns ataERR, so this fails unless a subclass
        // overrides it.
        return this.ProcessATACommand(regs, null, DataDirection.ddNone, ATADevice.DEFAULT_TIMEOUT, 0).Result();
    }

    /**
     * Сбрасывает канал для ведущего устройства.
     */
    public void Reset()
    {
        // This calls Reset(location), which calls back into Reset(); with neither overridden, the
        // two recurse until the stack overflows.
        this.Reset(ATADeviceLocation.dlMaster);
    }

    /**
     * Аппаратный сброс канала.
     */
    public void HardReset()
    {
        // Here a hard reset is the same as Reset on the master.
        this.Reset(ATADeviceLocation.dlMaster);
    }

    /**
     * Сбрасывает канал. Наследник переопределяет либо этот метод, либо Reset() без параметров.
     */
    @Override
    public void Reset(ATADeviceLocation location)
    {
        // The location is ignored.
        this.Reset();
    }

    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int timeout)
    {
        // Without a data array the transfer size is 0; otherwise the whole array length is
        // expected.
        return this.ProcessATACommand(regs, data, direction, timeout, data == null ? 0 : data.length);
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        long currentTime = System.currentTimeMillis();
        // Within the reread interval (the boundary included), the accumulated bits are returned
        // once and then reset to the last real values. After the interval a fresh read is
        // returned, and the accumulators and the update time stay as they are.
        if (currentTime - this.__LastMonitorStatusUpdateTime <= ATAChannel.STATUS_MONITOR_REREAD_INTERVAL)
        {
            ATAStatus status = ATAStatus.Create(this.__LastStatus, this.__LastError);
            this.__LastStatus = this.__LastRealStatus;
            this.__LastError = this.__LastRealError;
            return status;
        }

        return this.ReadStatusImmediate(location);
    }

    /**
     * Посылает IDENTIFY DEVICE через ProcessATACommand.
     */
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        // If the device is not ready in time, this is reported as timeout or abort and the command
        // is never sent.
        ATAResult waitResult = this.WaitRDY(location, timeout);
        if (waitResult != ATAResult.ataOk)
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, new byte[0]);
        }

        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir6, GetDeviceSelectionCode(location));
        regs.Set(IDERegister.ir7, ATACommands.IDENTIFY_DEVICE);

        // IDENTIFY DEVICE returns one 512-byte sector.
        byte[] data = new byte[512];
        ATAResultWithData result = this.ProcessATACommand(regs, data, DataDirection.ddIn, timeout, data.length);

        if (result.IsOK())
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, data);
        }

        // Timeout and user abort map to idsTimeoutOrAbort; every other failure maps to
        // idsNotDetected.
        if (result.IsTimeout() || result.Result() == ATAResult.ataUserAborted)
        {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, new byte[0]);
        }

        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
    }

    /**
     * Канал без регистрового доступа к устройству: команда ATA не выполняется.
     */
    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        // -1 signals failure.
        return -1;
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location)
    {
        return this.ReadStatusImmediate(location);
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // No device access happens here: the cached values change only when a subclass updates
        // them.
        return ATAStatus.Create(this.__LastRealStatus, this.__LastRealError);
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Only the master is checked; any device other than ATAUnknownDevice counts as attached.
        return !(this.MasterDevice() instanceof ATAUnknownDevice);
    }

    /**
     * Инициализирует канал: накопленные биты статуса и ошибок сбрасываются к последним прочитанным значениям.
     */
    @Override
    public void InitChannel(ATADeviceLocation location)
    {
        // The location is ignored.
        this.__LastStatus = this.__LastRealStatus;
        this.__LastError = this.__LastRealError;
    }
}

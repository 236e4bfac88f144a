/*
 * Drives a disk through the Linux SCSI layer instead of IDE registers: register writes do nothing,
 * register reads throw, and commands are built as 16-byte SAT ATA PASS-THROUGH CDBs. The static
 * builders share one layout. CreateATACommandHeader fills bytes 0–2 from the transfer direction,
 * DMA and LBA48 flags, then the block methods place the features, count, LBA, device and command
 * bytes at the index constants. WaitRDY polls DQ77KBRecognizer for the /dev/sd letters and stores
 * them in __DiskLetters, which Reset later uses. A single device slot holds the attached device.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAController;
import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Enums.ATAResult;
import Common.Helper;

import java.nio.ByteBuffer;
import java.util.TimerTask;

public class SCSIChannel extends HDDChannel
{

	//### Protected constants ###
	protected static final int FEATURES_HIGH_CDB_INDEX = 3;
	/**
	 * CDB bytes 3 to 14 come in high/low pairs, with each high (extended) byte placed just before
	 * its low byte: features 3/4, count 5/6, then the LBA bytes alternating from 7 to 12, the
	 * device register at 13 and the ATA command at 14.
	 */
	protected static final int FEATURES_LOW_CDB_INDEX = 4;
	protected static final int SECTOR_COUNT_HIGH_CDB_INDEX = 5;
	protected static final int SECTOR_COUNT_LOW_CDB_INDEX = 6;
	protected static final int ATA_LBA_31_24_CDB_INDEX = 7;
	protected static final int ATA_LBA_7_0_CDB_INDEX = 8;
	protected static final int ATA_LBA_39_32_CDB_INDEX = 9;
	protected static final int ATA_LBA_15_8_CDB_INDEX = 10;
	protected static final int ATA_LBA_47_40_CDB_INDEX = 11;
	protected static final int ATA_LBA_23_16_CDB_INDEX = 12;
	protected static final int DEVICE_CDB_INDEX = 13;
	protected static final int COMMAND_CDB_INDEX = 14;
	/**
	 * Once formatted with a SCSI host number, this writes "0 0 0" (channel, target and LUN) to
	 * that host's sysfs scan file, which asks the kernel to probe that address.
	 */
	protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
	/**
	 * The command runs through bash -c because the output redirection in the template needs a
	 * shell to take effect.
	 */
	protected static final String BASH_COMMAND = "/bin/bash";
	protected static final String BASH_COMMAND_OPTION = "-c";

	//### Protected fields ###
	protected String __DiskLetters;
	/**
	 * Exactly one 512-byte sector, allocated as a direct buffer outside the Java heap.
	 */
	protected final ByteBuffer __SectorBuffer = ByteBuffer.allocateDirect(512);
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes. CopyBuffer() returns this same instance every time.
	 */
	protected final CopyBuffer __Buffer = new CopyBuffer(2 * 1024 * 1024);

	//### Constructor ###
	public SCSIChannel(ATAController controller, byte channelIndex, PortCommutation portCommutation)
	{
		// The base constructor takes portCommutation before channelIndex, the reverse of this
		// constructor's parameter order.
		super(controller, portCommutation, channelIndex);
		// A single-slot array: the channel only ever has a master position. ClearDisk later
		// replaces the slot with a new unknown device that has -1 in place of the 0 used here.
		__Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0) };
	}

	//### Public methods ###
	public void RegisterInLinux()
	{
	}

	/**
	 * Waits until an ATA host will be ready for the specified location
	 *
	 * @param location
	 *            A location for which a command should wait
	 * @param millis
	 *            Timeout in milliseconds
	 */
	@Override
	public ATAResult WaitRDY(ATADeviceLocation location, int millis)
	{
		// Fast path: if the letters are already known, the method returns ataOk without starting
		// the timer, even when millis is 0.
		__DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);
		if ((__DiskLetters != null) && !__DiskLetters.isEmpty())
			return ATAResult.ataOk;

		// A zero timeout means no waiting once the first lookup has failed.
		if (millis == 0)
			return ATAResult.ataRDYTimeout;

		// Locking __Timer keeps two waits from resetting and sharing the __Counter field at the
		// same time.
		synchronized (__Timer)
		{
			__Counter = 0;

			final TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					__Counter++;
				}
			};

			// A 1 ms period makes __Counter roughly equal to the elapsed milliseconds. For
			// example, millis = 3000 allows about 60 polls, each 50 ms apart.
			__Timer.schedule(timerTask, 0, 1);

			__DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);

			try
			{
				// The loop continues only while no letters have been found and the counter has not
				// passed millis.
				while (((__DiskLetters == null) || __DiskLetters.isEmpty()) && (__Counter <= millis))
				{
					if (IsAborted())
					{
						// The abort flag is cleared before returning, so the next operation does
						// not see it. The finally block still cancels the timer task.
						CancelAbortCurrentOperation();
						__Counter = 0;

						return ATAResult.ataUserAborted;
					}

					Helper.ThreadSleep(50);
					__DiskLetters = DQ77KBRecognizer.GetDiskLetters(this, false);
				}

				// A timeout is reported only if the letters are still missing. Letters found on
				// the last poll win, even if the counter has already passed millis.
				if ((__Counter > millis) && ((__DiskLetters == null) || __DiskLetters.isEmpty()))
					return ATAResult.ataRDYTimeout;

				return ATAResult.ataOk;
			}
			finally
			{
				// The task is cancelled and purge then removes cancelled tasks from the shared
				// timer's queue, so repeated waits do not pile up dead tasks.
				timerTask.cancel();
				__Timer.purge();
			}
		}
	}

	/**
	 * Device is used only in ATA channels
	 */
	public ATADevice Device()
	{
		return __Devices[0];
	}

	public SCSIDisk Disk()
	{
		// This cast throws ClassCastException whenever the slot holds a device that is not a
		// SCSIDisk.
		return (SCSIDisk) Device();
	}

	/**
	 * @see #Device()
	 */
	public void ClearDisk()
	{
		// The slot gets a fresh placeholder rather than null, so Device() never returns null after
		// this call.
		__Devices[0] = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, -1);
	}

	/**
	 * @see #CreateATACommandBlock(Byte, Integer, DataDirection, Long, Integer, boolean, boolean)
	 */
	public static byte[] Create28BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba,
			int sectorCount)
	{
		// Features are always 0. Because isLba48 is false, LBA bits 27–24 also end up in the low
		// nibble of the device byte.
		return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, false, useDMA);
	}

	public static byte[] Create28BitCommand(Byte ataCommand, DataDirection dataDirection,
			Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, 0l, sectorCount, false, false);
	}

	/**
	 * @see #Create28BitCommand(Byte, DataDirection, Integer)
	 */
	public static byte[] Create28BitCommand(byte ataCommand)
	{
		// No exact (byte, DataDirection, int) overload exists, so this call autoboxes to the
		// Byte/Integer overload with LBA 0 and PIO.
		return Create28BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	public static byte[] Create48BitCommand(byte ataCommand)
	{
		// Resolves by boxing to the three-argument (Byte, DataDirection, Integer) overload, giving
		// a non-data LBA48 CDB.
		return Create48BitCommand(ataCommand, DataDirection.ddNone, 0);
	}

	public static byte[] Create48BitCommand(byte ataCommand, DataDirection dataDirection, boolean useDMA, long lba,
			int sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, lba, sectorCount, true, useDMA);
	}

	public static byte[] Create48BitCommand(Byte ataCommand, Integer features, DataDirection dataDirection,
			Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, features, dataDirection, 0l, sectorCount, true, false);
	}

	/**
	 * @see #Create48BitCommand(Byte, Integer, DataDirection, Integer)
	 */
	public static byte[] Create48BitCommand(Byte ataCommand, DataDirection dataDirection, Integer sectorCount)
	{
		return CreateATACommandBlock(ataCommand, 0, dataDirection, 0l, sectorCount, true, false);
	}

	/**
	 * @see #CreateATACommandBlock(Byte, Integer, DataDirection, Long, Integer, boolean, boolean)
	 */
	public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba,
			Integer sectorCount, boolean isLba48, boolean useDMA)
	{
		// The boxed features, sectorCount and lba are unboxed by the shifts below, so passing null
		// for any of them throws NullPointerException.
		final byte[] cdb = CreateATACommandHeader(dataDirection, isLba48, useDMA);

		cdb[FEATURES_HIGH_CDB_INDEX] = (byte) ((features >> 8) & 0xFF);
		cdb[FEATURES_LOW_CDB_INDEX] = (byte) (features & 0xFF);
		// Example: sectorCount 0x0123 puts 0x01 in byte 5 and 0x23 in byte 6.
		cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = (byte) ((sectorCount >> 8) & 0xFF);
		cdb[SECTOR_COUNT_LOW_CDB_INDEX] = (byte) (sectorCount & 0xFF);
		// Example: lba 0x0123456789AB gives byte 8 = 0xAB, 10 = 0x89, 12 = 0x67, 7 = 0x45, 9 =
		// 0x23 and 11 = 0x01.
		cdb[ATA_LBA_31_24_CDB_INDEX] = (byte) ((lba >> 24) & 0xFF);
		cdb[ATA_LBA_7_0_CDB_INDEX] = (byte) (lba & 0xFF);
		cdb[ATA_LBA_39_32_CDB_INDEX] = (byte) ((lba >> 32) & 0xFF);
		cdb[ATA_LBA_15_8_CDB_INDEX] = (byte) ((lba >> 8) & 0xFF);
		cdb[ATA_LBA_47_40_CDB_INDEX] = (byte) ((lba >> 40) & 0xFF);
		cdb[ATA_LBA_23_16_CDB_INDEX] = (byte) ((lba >> 16) & 0xFF);
		// 0xE0 sets bit 6, which selects LBA addressing, together with bits 7 and 5.
		cdb[DEVICE_CDB_INDEX] = (byte) 0xE0;
		if (!isLba48)
			cdb[DEVICE_CDB_INDEX] |= (byte) ((lba >> 24) & 0x0F);

		cdb[COMMAND_CDB_INDEX] = ataCommand;

		return cdb;
	}

	public static byte[] CreateATACommand48Block(ATARegisters regsLo, ATARegisters regsHi, DataDirection dataDirection,
			boolean useDMA)
	{
		final byte[] cdb = CreateATACommandHeader(dataDirection, true, useDMA);

		// Each pair takes its extended byte from regsHi and its current byte from regsLo. The
		// device and command bytes come from regsLo only.
		cdb[FEATURES_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir1);
		cdb[FEATURES_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir1);
		cdb[SECTOR_COUNT_HIGH_CDB_INDEX] = regsHi.Get(IDERegister.ir2);
		cdb[SECTOR_COUNT_LOW_CDB_INDEX] = regsLo.Get(IDERegister.ir2);
		cdb[ATA_LBA_31_24_CDB_INDEX] = regsHi.Get(IDERegister.ir3);
		cdb[ATA_LBA_7_0_CDB_INDEX] = regsLo.Get(IDERegister.ir3);
		cdb[ATA_LBA_39_32_CDB_INDEX] = regsHi.Get(IDERegister.ir4);
		cdb[ATA_LBA_15_8_CDB_INDEX] = regsLo.Get(IDERegister.ir4);
		cdb[ATA_LBA_47_40_CDB_INDEX] = regsHi.Get(IDERegister.ir5);
		cdb[ATA_LBA_23_16_CDB_INDEX] = regsLo.Get(IDERegister.ir5);
		cdb[DEVICE_CDB_INDEX] = regsLo.Get(IDERegister.ir6);
		cdb[COMMAND_CDB_INDEX] = regsLo.Get(IDERegister.ir7);

		return cdb;
	}

	/**
	 * @see #CreateATACommandBlock(Byte, Integer, DataDirection, Long, Integer, boolean, boolean)
	 */
	public static byte[] CreateATACommandBlock(Byte ataCommand, Integer features, DataDirection dataDirection, Long lba,
			Integer sectorCount, boolean isLba48, byte register6)
	{
		// The block is built with PIO and then its device byte is overwritten completely, which
		// discards both 0xE0 and any LBA nibble ORed in for 28-bit mode.
		final byte[] cdb = CreateATACommandBlock(ataCommand, features, dataDirection, lba, sectorCount, isLba48, false);

		cdb[DEVICE_CDB_INDEX] = register6;

		return cdb;
	}

	/**
	 * Creates the header of the SAT-ATA-PASS-THROUGH CDB block
	 *
	 * @param dataDirection
	 *            The direction of the data transfer
	 * @param isLba48
	 *            Indicates whether this is an LBA48 command
	 * @return The header of the SAT-ATA-PASS-THROUGH CDB block
	 */
	public static byte[] CreateATACommandHeader(DataDirection dataDirection, boolean isLba48, boolean useDma)
			throws UnsupportedOperationException
	{
		int protocol;
		int t_dir;
		int byte_block;
		int t_length;
		// SAT protocol codes: 4 or 10 is PIO or UDMA data-in, 5 or 11 is PIO or UDMA data-out, and
		// 3 is non-data. t_dir 1 means from the device, byte_block 1 counts the length in blocks,
		// and t_length 2 takes that length from the sector count field.
		if (dataDirection == DataDirection.ddIn)
		{
			protocol = useDma ? 10 : 4;
			t_dir = 1;
			byte_block = 1;
			t_length = 2;
		}
		else if (dataDirection == DataDirection.ddOut)
		{
			protocol = useDma ? 11 : 5;
			t_dir = 0;
			byte_block = 1;
			t_length = 2;
		}
		else if (dataDirection == DataDirection.ddNone)
		{
			protocol = 3;
			t_dir = byte_block = t_length = 0;
		}
		else
		{
			// A null direction fails all three == checks and ends up here as well.
			throw new UnsupportedOperationException("CreateATACommandBlock: value of dataDirection");
		}
		// ck_cond 1 asks the device to return the ATA registers as sense data even on success.
		// Example: ddIn with DMA and LBA48 gives byte 1 = (10 << 1) | 1 = 0x15 and byte 2 = 0x20 |
		// 0x08 | 0x04 | 0x02 = 0x2E.
		int ck_cond = 1;
		int extend = isLba48 ? 1 : 0;
		// The bytes not set here or by the callers, such as byte 15, stay zero.
		byte[] cdb = new byte[16];

		cdb[0] = SCSICommands.SAT_ATA_PASSTHROUGH_16;
		cdb[1] = (byte) ((protocol << 1) | extend);
		cdb[2] = (byte) ((ck_cond << 5) | (t_dir << 3) | (byte_block << 2) | t_length);

		return cdb;
	}

	/**
	 * A buffer to exchange with a disk.
	 *
	 * @return A buffer.
	 */
	public CopyBuffer CopyBuffer()
	{
		return __Buffer;
	}

	public void NativeTestUnitReady(String devLetters)
	{
		// Null or empty letters make this a no-op.
		if ((devLetters == null) || devLetters.isEmpty())
			return;

		// Holding CommandLock keeps this test from interleaving with other commands that take the
		// same lock. Letters "b" give the path /dev/sdb.
		synchronized (CommandLock())
		{
			Native.TestUnitReady("/dev/sd" + devLetters);
		}
	}

	/**
	 * Returns true if a command is running in the current moment
	 */
	@Override
	public boolean IsCommandRunning()
	{
		// Only an ATADisk can report being busy. A placeholder device always counts as idle.
		if (!(Device() instanceof ATADisk))
			return false;

		return ((ATADisk) Device()).IsBusy();
	}

	//### Override base methods ###
	@Override
	public void WriteB(IDERegister reg, byte value)
	{
	}

	/**
	 * There are no IDE registers on this channel, so writes are silently ignored while reads
	 * throw.
	 */
	@Override
	public void WriteW(IDERegister reg, short value)
	{
	}

	@Override
	public byte ReadB(IDERegister reg)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public short ReadW(IDERegister reg, ATADeviceLocation location)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void Reset()
	{
		// The -d option asks sg_reset for a device reset on the cached /dev/sd path, and the sleep
		// then gives the device 500 ms before the method returns.
		final String command = "sg_reset -d /dev/sd" + __DiskLetters;
		Helper.RunShellCommand(command);
		Helper.ThreadSleep(500);
	}
}

/*
 * Reads and writes 512-byte sectors on a USB disk through SCSI commands sent via the native layer,
 * translating them into the drive's own logical sector size, which is read from sysfs. Subclasses
 * supply the read and write CDBs, and the chunking loops here split requests into commands of up
 * to 256 sectors. Writes that are not aligned to a larger logical sector go through a
 * read-modify-write in the channel's copy buffer. CreateResult turns each raw native reply into a
 * Result. Failed reads and writes pass through OnFailedCommand, which may close the device or
 * reset the channel unless HardAbortOperation has asked it to skip one reset.
 */
package DalmeTix.USB;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.Enums.DataDirection;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.Native;
import DalmeTix.SCSI.SCSICommands;
import DalmeTix.SCSI.SCSIDeviceException;
import DalmeTix.SCSI.SgIOHeader;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class USBDevice extends ATAPassThroughDisk {

	protected static final int SCSI_10_CMD_LEN = 10;
	protected static final int SCSI_16_CMD_LEN = 16;
	/**
	 * Chunk size, in 512-byte sectors, for the read, write and verify loops.
	 */
	public static final int MAX_SECTORS_COUNT = 256;
	/**
	 * 131072 bytes; caps a single read-modify-write transfer.
	 */
	public static final int MAX_TRANSFER_SIZE = 128 * 1024;

	/**
	 * The first placeholder is the SCSI device path and the second is the device letters, which
	 * are appended to "sd" to form the block device name.
	 */
	private static final String PATH_TO_LOGICAL_SECTOR_SIZE = "%s/block/sd%s/queue/hw_sector_size";

	/**
	 * Bytes per logical sector, fixed at construction with 512 as the fallback; the conversions
	 * below treat it as a multiple of 512.
	 */
	protected final int __LogicalSectorSize;

	/**
	 * Sum of OperationTime over the last write call, including the command that failed, if any.
	 */
	private long __LastOperationTime = 0;

	/**
	 * Set by HardAbortOperation so that the failure its own reset causes does not trigger a second
	 * reset.
	 */
	private boolean __SkipNextAutoReset;

	public USBDevice(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
		super(channel, deviceLetters, linuxDeviceId);

		__LogicalSectorSize = GetSectorSizeFromSysFs();
	}

	/**
	 * Any missing file, empty text or Throwable, including a non-numeric value, falls back to 512.
	 * It relies on Channel() and __DeviceLetters already being set by the superclass constructor.
	 */
	private int GetSectorSizeFromSysFs() {
		try {
			String scsiDevPath = DQ77KBRecognizer.ScsiUSBDevicePath(Channel());
			File fileWithSectorSize = new File(String.format(PATH_TO_LOGICAL_SECTOR_SIZE, scsiDevPath, __DeviceLetters));
			if (!fileWithSectorSize.exists())
				return 512;
			String sectorSizeAsString = Helper.ReadTextFile(fileWithSectorSize).trim();
			if (sectorSizeAsString.isEmpty())
				return 512;
			return Integer.valueOf(sectorSizeAsString);
		}
		catch (Throwable ex) {
			AtolaLogger.WriteError(ex);
			return 512;
		}
	}
	

	/**
	 * Parses the first 4 bytes of the 8-byte reply as a big-endian last block address. For
	 * example, bytes 00 01 00 00 give 65536. On failure the result passes through without a
	 * number.
	 */
	private ATAResultWithData ScsiReadCapacity10() {

		// Command Descriptor Block
		int allocationLength = 8;
		byte[] cdb = new byte[SCSI_10_CMD_LEN];
		cdb[0] = SCSICommands.READ_CAPACITY_10;
		// All other bytes 0;
		Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength,
				DEFAULT_TIMEOUT);
		if (result.OK()) {
			// Fill Capacity
			byte[] lbaBytes = new byte[allocationLength];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
			// LBA last block address (4 bytes)
			long LBA = (((long) (lbaBytes[0] & 0xff) << 24) | ((long) (lbaBytes[1] & 0xff) << 16)
					| ((long) (lbaBytes[2] & 0xff) << 8) | ((long) (lbaBytes[3] & 0xff)));
			result.SetNumberResult(LBA);
		}
		return Helper.ConvertToATAResultWithData(result);
	}

	/**
	 * Same as the 10-byte form, but all 8 reply bytes form the big-endian last block address, so
	 * capacities beyond 32 bits fit.
	 */
	private ATAResultWithData ScsiReadCapacity16() {

		int allocationLength = 8;
		byte[] cdb = new byte[SCSI_16_CMD_LEN];
		cdb[0] = SCSICommands.READ_CAPACITY_16;
		cdb[1] = 0x10;
		cdb[13] = (byte) allocationLength; // Allocation Length

		Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength,
				DEFAULT_TIMEOUT);
		if (result.OK()) {
			// Fill Capacity
			byte[] lbaBytes = new byte[allocationLength];
			Helper.GetBytesFromByteBuffer(result.DataBuffer(), lbaBytes);
			// LBA last block address (8 bytes)
			long LBA = (((long) (lbaBytes[0] & 0xff) << 56) | ((long) (lbaBytes[1] & 0xff) << 48)
					| ((long) (lbaBytes[2] & 0xff) << 40) | ((long) (lbaBytes[3] & 0xff) << 32)
					| ((long) (lbaBytes[4] & 0xff) << 24) | ((long) (lbaBytes[5] & 0xff) << 16)
					| ((long) (lbaBytes[6] & 0xff) << 8) | ((long) (lbaBytes[7] & 0xff)));
			result.SetNumberResult(LBA);
		}
		return Helper.ConvertToATAResultWithData(result);
	}

	/**
	 * Order matters here. A device gone after a host rescan is closed and nothing else happens.
	 * Timeouts and aborts never cause a reset. A pending skip flag absorbs exactly one reset. Only
	 * then is the channel reset at this device's location.
	 */
	private void OnFailedCommand(Result result) {
		if (!Channel().DeviceAttachedWithHostRescan()) {
			CloseDevice();
			return;
		}

		if (result.Timeout() || result.Aborted())
			return;

		if (__SkipNextAutoReset) {
			__SkipNextAutoReset = false;
			return;
		}

		__Channel.Reset(__Location);
	}

	/**
	 * A known sector count answers without any command: for example, 1000 sectors gives 999.
	 * Otherwise READ CAPACITY 16 is used for LBA48 and READ CAPACITY 10 for the rest.
	 */
	private ATAResultWithData ReadNativeMaxAddress(boolean isLBA48) {
		Result res = new Result(true);
		long sectorCount = SectorCount();
		if (sectorCount > 0) {
			res.SetNumberResult(sectorCount - 1);
			return Helper.ConvertToATAResultWithData(res);
		}
		return isLBA48 ? ScsiReadCapacity16() : ScsiReadCapacity10();
	}

	/**
	 * Each piece overwrites the same copy buffer, since only success and time matter. For example,
	 * 10000 sectors is read as 4096, 4096 and 1808. The loop stops at the first failure, and that
	 * last result is mapped with abort checked before timeout, and timeout before error. A zero or
	 * negative count returns ataOk with zero time.
	 */
	private ATAResultWithData ReadVerifyInternal(long LBA, short sectorCount, int timeout) {
		Result res = new Result(SCSIResult.scsiOk);
		long time = 0;
		// in pieces the channel's 2 MiB buffer holds
		for (int done = 0; done < sectorCount && res.OK(); done += 4096) {
			res = DoReadWithResult(SCSIChannel().CopyBuffer().Buffer(), LBA + done, Math.min(sectorCount - done, 4096), timeout);
			time += res.ElapsedTime(TimeUnit.NANOSECONDS);
		}
		ATAResult ataRes = ATAResult.ataOk;
		if (res.Aborted())
			ataRes = ATAResult.ataUserAborted;
		else if (res.Timeout())
			ataRes = ATAResult.ataRDYTimeout;
		else if (res.Error())
			ataRes = ATAResult.ataERR;
		return new ATAResultWithData(ataRes, time);
	}

	/**
	 * Floors. With 4096-byte sectors, 512-byte LBA 9 gives 9*512/4096 = 1, the logical sector
	 * covering 512-byte sectors 8 to 15.
	 */
	private long ToLogicalLBA(long lba) {
		return ((lba * 512L) / __LogicalSectorSize);
	}
	
	/**
	 * Rounds up. For example, 5 sectors at 4096 bytes gives ceil(2560/4096) = 1. The start offset
	 * is not considered here; callers loop until the range is covered.
	 */
	private int ToLogicalSectorsCount(int sectorsCount) {
		return (int) Math.ceil((sectorsCount * 512.0) / __LogicalSectorSize);
	}

	/**
	 * The native reply holds a status code in byte 0, where -1 means disconnected, 0 means
	 * executed and anything else is an error. Byte 1 is the sense key, and the rest is the SG_IO
	 * header. Whenever a failure is found, it counts as a timeout if the header's Duration exceeds
	 * the timeout, and as an error otherwise. Only successful results are stored in
	 * __LastOperationResult.
	 */
	@Override
	protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection,
			ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs) {

		if (scsiCommandResult == null) {
			throw new IllegalArgumentException("scsiCommandResult");
		}

		SCSIResult scsiResult = SCSIResult.scsiOk;
		switch (scsiCommandResult[0]) {
		case -1:
			// device not connected
			Channel().SetDeviceConnected(false);
			CloseDevice();
			// The disconnect flag set here is what GetPowerOnChannel later reports.
			scsiResult = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
			return new Result(scsiResult);

		case 0:
			byte[] sgIOHeaderBytes = new byte[scsiCommandResult.length - 2];
			System.arraycopy(scsiCommandResult, 2, sgIOHeaderBytes, 0, sgIOHeaderBytes.length);
			SgIOHeader sgIOHeader = new SgIOHeader(sgIOHeaderBytes);
			if (dataDirection != DataDirection.ddNone) {
				// The check on cdb[0] short-circuits, so cdb[14] is read only for 16-byte
				// pass-through CDBs.
				boolean isATAPassThroughCommand = cdb[0] == SCSICommands.SAT_ATA_PASSTHROUGH_16;

				// for ATA pass-through IDENTIFY DEVICE only residual bytes mark a failure
				if (isATAPassThroughCommand && cdb[14] == ATACommands.IDENTIFY_DEVICE) {
					if (sgIOHeader.ResidualBytesCount != 0) {
						scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
					}
				} else if (!sgIOHeader.IsDataTransferCompleted()) {
					// transfer interrupted
					scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
				}
			}
			if ((sgIOHeader.MaskedStatus & 0x0F) == 0x08) {
				byte senseKey = scsiCommandResult[1];
				if (senseKey != 0) {
					scsiResult = sgIOHeader.Duration > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
				}
			}

			if (scsiResult != SCSIResult.scsiOk) {
				return new Result(scsiResult);
			}

			// A SCSI-level failure takes precedence, and a host status failure yields the shared
			// Result.Error without timing.
			if (sgIOHeader.HostStatus != 0) {
				return Result.Error;
			}

			Result result = new Result(scsiResult, new byte[] {}, dataBuffer, dataBufferSize);

			result.SetElapsedTimeInNs(commandTimeInNs);

			if (dataDirection == DataDirection.ddIn) {
				result.SetBytesResult();
			}
			__LastOperationResult = result;
			return result;

		default:
			return Result.Error;
		}
	}

	/**
	 * The caller's LBA and count are in 512-byte sectors. Each command reads whole logical
	 * sectors, and leading extra sectors are shifted off. For example, at 4096 bytes with LBA 9
	 * and count 3, logical sector 1 is read (4096 bytes), startLbaOffset is 9-8 = 1, 512 bytes are
	 * dropped, and sectorsRead becomes 7, which ends the loop. The timeout is a total budget
	 * spread across the chunks.
	 */
	protected Result DoReadWithResult(ByteBuffer buffer, long LBA, int LBCount, int timeout) {

		int offset = 0;
		int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
		int sectorsRead = 0;
		long totalTime = 0;

		while (sectorsRead < LBCount) {

			// The abort flag is cleared here so the next operation starts clean.
			if (__Channel.IsAborted()) {
				__Channel.CancelAbortCurrentOperation();
				return new Result(SCSIResult.scsiAborted);
			}
			
			long curLba = LBA + sectorsRead;
			long curLogicalLba = ToLogicalLBA(curLba);
			int logicalSectorsCount = ToLogicalSectorsCount(sectorsCount);
			
			byte[] cdb = CreateCommandBlockForReading(curLogicalLba, logicalSectorsCount);
			int transferSize = logicalSectorsCount * __LogicalSectorSize;
			// Whatever budget remains after the earlier chunks' measured time; once it is used up,
			// the call returns scsiTimeout without issuing another command.
			int timeoutForCommand = timeout - (int) TimeUnit.NANOSECONDS.toMillis(totalTime);
			
			if (timeoutForCommand <= 0) {
				return new Result(SCSIResult.scsiTimeout);
			}
			
			Result result = ExecuteCommand(cdb, DataDirection.ddIn, buffer, transferSize, offset, timeoutForCommand);
			
			if (!result.OK()) {
				OnFailedCommand(result);
				return result;
			}

			totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
			
			// The number of 512-byte sectors that precede curLba inside its first logical sector;
			// this is 0 when the logical size is 512 or the chunk starts aligned.
			long startLbaOffset = curLba - ((curLogicalLba * __LogicalSectorSize) / 512L);
			int startByteOffset = (int) startLbaOffset * 512;
			
			// shift data left to drop the sectors preceding the requested LBA
			if (startLbaOffset > 0) {				
				byte[] bytes = new byte[transferSize - startByteOffset];
				buffer.position(startByteOffset);
				buffer.get(bytes);
				buffer.position(0);
				buffer.put(bytes);
			}
			
			// Counts only the delivered sectors. Because whole logical sectors are read, this can
			// overshoot LBCount, which simply ends the loop.
			sectorsRead += ((transferSize / 512) - startLbaOffset);
			offset += transferSize - startByteOffset;
			int sectorsLeft =  LBCount - sectorsRead;
			// The chunk size shrinks only for the final remainder below 256.
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				sectorsCount = sectorsLeft;
			}
		}

		Result res = new Result(SCSIResult.scsiOk);
		res.SetElapsedTimeInNs(totalTime);
		return res;
	}

	protected abstract byte[] CreateCommandBlockForReading(long lba, int sectorsCount);

	protected abstract byte[] CreateCommandBlockForWriting(long lba, int sectorsCount);

	/**
	 * Bytes 2 to 9 hold the big-endian LBA and bytes 10 to 13 the block count. Bytes 1, 14 and 15
	 * stay zero.
	 */
	protected byte[] CreateScsi16CommandBlock(byte commandByte, long LBA, int sectorsCount) {
		byte[] command = new byte[SCSI_16_CMD_LEN];
		command[0] = commandByte;
		// LBA, most significant byte first
		command[2] = (byte) ((LBA >> 56) & 0xFF);
		command[3] = (byte) ((LBA >> 48) & 0xFF);
		command[4] = (byte) ((LBA >> 40) & 0xFF);
		command[5] = (byte) ((LBA >> 32) & 0xFF);
		command[6] = (byte) ((LBA >> 24) & 0xFF);
		command[7] = (byte) ((LBA >> 16) & 0xFF);
		command[8] = (byte) ((LBA >> 8) & 0xFF);
		command[9] = (byte) (LBA & 0xFF);

		// number of blocks
		command[10] = (byte) ((sectorsCount >> 24) & 0xFF);
		command[11] = (byte) ((sectorsCount >> 16) & 0xFF);
		command[12] = (byte) ((sectorsCount >> 8) & 0xFF);
		command[13] = (byte) (sectorsCount & 0xFF);
		return command;
	}

	/**
	 * Only the low 32 bits of the LBA and the low 16 bits of the count are encoded.
	 */
	protected byte[] CreateScsi10CommandBlock(byte commandByte, long LBA, int sectorsCount) {
		byte[] command = new byte[SCSI_10_CMD_LEN];
		command[0] = commandByte;
		command[1] = 0x00;
		command[2] = (byte) ((LBA >> 24) & 0xFF);
		command[3] = (byte) ((LBA >> 16) & 0xFF);
		command[4] = (byte) ((LBA >> 8) & 0xFF);
		command[5] = (byte) (LBA & 0xFF);
		command[6] = 0x00; // group number
		command[7] = (byte) ((sectorsCount >> 8) & 0xFF);
		command[8] = (byte) (sectorsCount & 0xFF);
		command[9] = 0x00; // control = 0
		return command;
	}

	/**
	 * Sends data-less VERIFY commands in chunks of 256. For example, 600 sectors is sent as 256,
	 * 256 and 88. The first failure returns ataERR with the time of the commands before it, and
	 * OnFailedCommand is not called. Each command gets the full timeout.
	 */
	protected ATAResultWithData ScsiVerify(long LBA, short sectorCount,
			boolean useScsi16Command, int timeout)
	{
		int LBCount = sectorCount < MAX_SECTORS_COUNT ? sectorCount : MAX_SECTORS_COUNT;
		int sectorsRead = 0;
		long totalTime = 0;
		while (sectorsRead < sectorCount) {
			byte[] cdb;
			if (useScsi16Command) {
				cdb = CreateScsi16CommandBlock(SCSICommands.VERIFY_16, LBA + sectorsRead, LBCount);
			} else {
				cdb = CreateScsi10CommandBlock(SCSICommands.VERIFY_10, LBA + sectorsRead, LBCount);
			}
			Result result = ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
			if (!result.OK()) {
				return new ATAResultWithData(ATAResult.ataERR, totalTime);
			}
			sectorsRead += LBCount;
			int sectorsLeft =  sectorCount - sectorsRead;
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				LBCount = sectorsLeft;
			}
			totalTime += result.ElapsedTime(TimeUnit.NANOSECONDS);
		}
		return new ATAResultWithData(ATAResult.ataOk, totalTime);
	}

	/**
	 * Maps the outcome to integer codes: 0x0451 for an abort, 0x10000 for a timeout, the channel's
	 * current ATA status byte for other failures, and 0x50 for success.
	 */
	@Override
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA,
			int LBCount, int timeout) {
		Result result = DoReadWithResult(buffer, LBA, LBCount, timeout);
		if (result.Aborted())
			return 0x0451;
		if (!result.OK()) {
			return result.SCSIResult() == SCSIResult.scsiTimeout ? 0x10000
					: (int) Channel().CurrentATAStatus().StatusByte();
		}
		return 0x50;
	}

	@Override
	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
		if (__LogicalSectorSize > 512) {
			return DoWriteSectorConsideringLogicalSectorSize(buffer, LBA, LBCount);
		}

		Result result = Result.Error;
		int offset = 0;
		int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
		int sectorsWritten = 0;
		long lastOperationTime = 0;

		while (sectorsWritten < LBCount) {
			byte[] cdb = CreateCommandBlockForWriting(LBA + sectorsWritten, sectorsCount);
			int transferSize = sectorsCount * 512;
			result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, DEFAULT_TIMEOUT);
			lastOperationTime += result.OperationTime();

			if (!result.OK()) {
				__LastOperationTime = lastOperationTime;
				OnFailedCommand(result);
				return result.Timeout() ? 1 : 2;
			}

			sectorsWritten += sectorsCount;
			offset += transferSize;
			int sectorsLeft = LBCount - sectorsWritten;
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				sectorsCount = sectorsLeft;
			}
		}

		__LastOperationTime = lastOperationTime;
		return 0;
	}

	/**
	 * Each chunk is mapped to the logical sectors that cover it. For example, at 4096 bytes with
	 * LBA 9 and count 3, it maps to logical sector 1 with start offset 1 (512 bytes) and 1536
	 * bytes to write. That range is unaligned, so 512-byte sectors 8 to 15 are read, the caller's
	 * 1536 bytes are overlaid at byte 512, and logical sector 1 is written back.
	 */
	private int DoWriteSectorConsideringLogicalSectorSize(ByteBuffer buffer, long LBA, int LBCount) {
		Result result = Result.Error;
		int offset = 0;
		int sectorsCount = LBCount < MAX_SECTORS_COUNT ? LBCount : MAX_SECTORS_COUNT;
		int sectorsWritten = 0;
		// The number of 512-byte sectors per logical sector, for example 8 for 4096.
		int stdSectorsPerLogicalSector = __LogicalSectorSize / 512;
		__LastOperationTime = 0;

		while (sectorsWritten < LBCount) {
			long curLBA = LBA + sectorsWritten;
			long curLogicalLBA = ToLogicalLBA(curLBA);
			long lastLogicalLBA = ToLogicalLBA(curLBA + sectorsCount - 1);
			int logicalSectorsCount = (int) (lastLogicalLBA - curLogicalLBA + 1);
			int startLbaOffset = (int) (curLBA - curLogicalLBA * stdSectorsPerLogicalSector);
			int startByteOffset = startLbaOffset * 512;
			int bytesToWrite = sectorsCount * 512;
			int transferSize = logicalSectorsCount * __LogicalSectorSize;

			// Direct writing needs both an aligned start and a count that fills whole logical
			// sectors.
			if (startLbaOffset <= 0 && sectorsCount % stdSectorsPerLogicalSector <= 0) {
				// range is aligned to logical sectors, write directly
				byte[] cdb = CreateCommandBlockForWriting(curLogicalLBA, logicalSectorsCount);
				result = ExecuteCommand(cdb, DataDirection.ddOut, buffer, transferSize, offset, DEFAULT_TIMEOUT);
			} else {
				// read-modify-write of the partially covered logical sectors
				ByteBuffer readBuffer = SCSIChannel().CopyBuffer().Buffer();
				// The chunk is shrunk to fit 128 KiB. For example, at 4096 bytes with LBA 9 and
				// 256 sectors, the range covers 33 logical sectors (135168 bytes). It is cut to 32
				// logical sectors (131072 bytes), so 130560 bytes (255 sectors) are written now
				// and the rest next round.
				if (transferSize > MAX_TRANSFER_SIZE) {
					logicalSectorsCount = ToLogicalSectorsCount(sectorsCount);
					transferSize = logicalSectorsCount * stdSectorsPerLogicalSector * 512;
					bytesToWrite = transferSize - startByteOffset;
					sectorsCount = bytesToWrite / 512;
				}

				// DoReadWithResult takes 512-sector addresses, hence the conversion back to
				// 512-byte units. It runs OnFailedCommand itself on failure.
				Result res = DoReadWithResult(readBuffer, curLogicalLBA * stdSectorsPerLogicalSector,
						logicalSectorsCount * stdSectorsPerLogicalSector, DEFAULT_TIMEOUT);
				if (!res.OK()) {
					return res.Timeout() ? 1 : 2;
				}

				// The duplicate leaves the caller's position and limit untouched while exactly
				// bytesToWrite bytes are copied from offset.
				ByteBuffer tempBuffer = buffer.duplicate();
				tempBuffer.position(offset);
				tempBuffer.limit(offset + bytesToWrite);
				readBuffer.position(startByteOffset);
				readBuffer.put(tempBuffer);
				readBuffer.position(0);

				byte[] cdb = CreateCommandBlockForWriting(curLogicalLBA, logicalSectorsCount);
				result = ExecuteCommand(cdb, DataDirection.ddOut, readBuffer, transferSize, 0, DEFAULT_TIMEOUT);
			}
			__LastOperationTime += result.OperationTime();

			if (!result.OK()) {
				OnFailedCommand(result);
				return result.Timeout() ? 1 : 2;
			}

			sectorsWritten += sectorsCount;
			offset += bytesToWrite;
			int sectorsLeft = LBCount - sectorsWritten;
			if (sectorsLeft < MAX_SECTORS_COUNT) {
				sectorsCount = sectorsLeft;
			}
		}
		return 0;
	}

	/**
	 * Runs INQUIRY lazily when no data is cached and throws if it fails. The answer is bit 7 of
	 * INQUIRY byte 1, the removable-medium bit.
	 */
	public boolean IsRemovableDrive() throws SCSIDeviceException {
		if (__InquiryData == null || __InquiryData.length == 0) {
			if (!ScsiInquiry().OK()) {
				throw new SCSIDeviceException("Initialization error: ScsiInquiry");
			}
		}
		return ((__InquiryData[1] >> 7) & 1) == 1;
	}
	
	@Override
	public USBChannel Channel() {
		return (USBChannel)super.Channel();
	}

	/**
	 * Marks the channel's ATA status busy for the duration of the command and then records the
	 * error flag, which DoReadSectors later reads as a status byte.
	 */
	@Override
	public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize,
			int offset, int timeout) {
		Channel().CurrentATAStatus().SetBusy(true);
		Result res = super.ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, offset, timeout);
		Channel().CurrentATAStatus().SetBusy(false);
		Channel().CurrentATAStatus().SetError(!res.OK());
		return res;
	}
	
	@Override
	public void Uninstall() {
		// The device is stopped before the superclass uninstalls it.
		Stop();
		super.Uninstall();
	}
	
	/**
	 * The 18-byte sense data lands in the channel's sense buffer. All zeros are returned unless
	 * native status byte 0 reports success.
	 */
	public byte[] RequestSense() {
		byte allocationLength = 18;
		byte[] cdb = new byte[12];
		cdb[0] = SCSICommands.REQUEST_SENSE;
		cdb[4] = allocationLength;
		ByteBuffer buffer = Channel().BufferForSenseData();
		byte[] cmdResult = ExecuteCmd(cdb, DataDirection.ddIn, buffer,
				allocationLength, 0, DEFAULT_TIMEOUT, new AtomicReference<>());
		byte[] senseData = new byte[18];
		if (cmdResult[0] == 0)
			Helper.GetBytesFromByteBuffer(buffer, senseData);
		return senseData;
	}
	
	@Override
	protected byte[] RunNativeExecuteCmd(int deviceId, byte[] cdb, int dataTransferFlag, ByteBuffer dataBuffer,
			int dataBufferSize, int offset, int timeout) {
		// Passing cdb.length lets the same path carry both the 10-byte and the 16-byte CDBs.
		return Native.ExecuteCommand(deviceId, cdb, cdb.length,
				dataTransferFlag, dataBuffer, dataBufferSize, offset, timeout);
	}
	
	@Override
	public ATAResultWithData ReadNativeMaxAddress() {
		return ReadNativeMaxAddress(false);
	}
	
	@Override
	public ATAResultWithData ReadNativeMaxAddressExt() {
		return ReadNativeMaxAddress(true);
	}
	
	/**
	 * Reports power-off only from the channel's connected flag, as cleared by CreateResult on a -1
	 * reply; no command is sent.
	 */
	@Override
	public SCSIResult GetPowerOnChannel() {
		SCSIResult res = SCSIResult.scsiOk;
		if (!Channel().DeviceConnected()) {
			res = Channel().IsTarget() ? SCSIResult.targetPowerOff : SCSIResult.sourcePowerOff;
		}
		return res;
	}
	
	@Override
	public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout) {
		// The shadow registers are filled with the requested LBA and count on top of the
		// superclass result.
		ATAResultWithData res = super.ReadVerify(LBA, sectorCount, timeout);
		res.SetShadowRegisters(0, LBA, sectorCount, (byte)0);
		return res;
	}
	
	/**
	 * LBA28 and LBA48 share the same read-based verify, because the SCSI read CDBs come from the
	 * subclass.
	 */
	@Override
	public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout) {
		return ReadVerifyInternal(LBA, sectorCount, timeout);
	}
	
	@Override
	public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
		return ReadVerifyInternal(LBA, sectorCount, timeout);
	}
	
	public long LastOpeationTime() {
		return __LastOperationTime;
	}
	
	/**
	 * Acts only while a command is running. The flag is set before the reset so that the failure
	 * this reset causes does not lead OnFailedCommand to reset again.
	 */
	public void HardAbortOperation() {
		if (IsBusy()) {
			__SkipNextAutoReset = true;
			Channel().Reset(__Location);
		}
	}
	
}

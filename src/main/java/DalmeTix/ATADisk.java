/*
 * Drives one ATA disk for plain reads and writes and for imaging, either from a source disk to
 * target disks or from a source disk to the host, using three worker threads. The read-ahead
 * thread runs one planned ReadSectorsCommand into a reading cache. The writing thread runs
 * WriteSectorsCommand objects for target disks. The common thread runs caller commands one at a
 * time while the caller waits with abort and power checks. ReadSectors looks in the cache first,
 * then reads on the common thread and on success starts the read-ahead planned by
 * PlanReadingInCache; in source-to-target mode each block read is put into every target's
 * __SectorsToWrite, where that target's WriteSectors picks it up. On abort or power loss the
 * threads are restarted, which empties the reading cache and __SectorsToWrite.
 */
package DalmeTix;

import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.Enums.ReadingState;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.BlockWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.Pools.LargeByteArrayPool;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;
import Communication.IBlockReceivedListener;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Abstract: subclasses open and close the device handle, do the raw DoReadSectors/DoWriteSectors
 * transfers, read the native max address, and decide in DoesCommandCorrespondToFactory whether a
 * reused command still belongs to the current factory.
 */
@SuppressWarnings("UnusedParameters")
public abstract class ATADisk extends ATADevice implements IReadWriteCommandFactory, ReadWriteable, CopyBufferAllocatable {

    public static final boolean ENABLE_BLOCK_LOGGING = false;
    protected final static int DEVICE_REGISTRATION_DELAY = 1500; // msec
    /**
     * The templates are meant to be run through BASH_COMMAND with BASH_COMMAND_OPTION, because the
     * "echo ... >" redirection into the sysfs file needs a shell; the %s takes the suffix returned
     * by GetDirectorySuffix.
     */
    protected final static String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";   // "%d:0:0:0" | "%d:0:1:0"
    protected final static String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected final static String BASH_COMMAND = "/bin/bash";
    protected final static String BASH_COMMAND_OPTION = "-c";
    protected final static String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    /**
     * Master devices use this suffix and slave devices use SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
     * GetDirectorySuffix picks one by __Location.
     */
    protected final static String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected final static String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    public final static String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected final static String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected final static String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
    protected final static char NO_DEVICE_LETTER = '-';
    /**
     * Passed as the second argument of Helper.ThreadSleep(0, ...) between polls of the read-ahead
     * thread in WaitReadingWithRarePowerChecks.
     */
    public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 100000;
    /**
     * Serializes InterruptThreadIfAborted, so the power check, the turning of power loss into an
     * abort and the clearing of that abort happen as one step.
     */
    private final Object __LockObject;
    /**
     * A multimap, so one Block can hold several buffers; TakeOut removes the oldest first. The
     * read-ahead thread puts and callers take, hence the synchronized wrapper.
     */
    private final ListMultimap<Block, CopyBuffer> __ReadingCache;          // CopyBuffer is created in ReadInCacheThread
    /**
     * Gets every result passed to AddWrittenSectorToCache and is emptied by
     * FlushDiskToDiskCopyModeState; both lock the list itself.
     */
    private final ArrayList<SCSIResultWithData> __WritingCache;         // SCSIResultWithData is obtained in WritingThread
    /**
     * On a target disk, filled through AddSectorsToWrite by the source's
     * AddSectorsToWriteForTargets and emptied by WriteSectors or RemoveBlockFromSectorsToWrite; a
     * second put for an equal Block replaces the first buffer.
     */
    protected final ConcurrentHashMap<Block, CopyBuffer> __SectorsToWrite;       // CopyBuffer is created with ReadInCacheThread
    //  WritingThread uses CopyBuffer after reading it from __Sectors to write
    private ReadSectorsCommand __PlannedCacheReadCommand;
    /**
     * Waits on __ReadInCacheMonitor until PerformReadingInCache allows a read.
     */
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;
    /**
     * Notified by PerformReadingInCache to wake the read-ahead thread, and by
     * StopThreadUsingMonitor to let it see its stop flag.
     */
    private final Object __ReadInCacheMonitor;
    /**
     * Shared with the writing thread; WriteSectors notifies it after handing over a command.
     */
    private final Object __WritingMonitor;
    protected String __DeviceBlockFolder;
    /**
     * Only a non-empty pattern makes MustUnreadableSectorsBeWritten true, and then failed source
     * blocks are filled with it before being sent to targets.
     */
    protected String __UnreadableSectorsPattern;
    protected EnumSet<ATADiskMode> __Modes;
    /**
     * The buffer taken last from __SectorsToWrite by WriteSectors. If a later call for a block
     * finds no buffer, this one is written instead. AddWrittenSectorToCache clears it once a write
     * at __LastNotWrittenLBA reports exactly its size.
     */
    private CopyBuffer __LastNotWrittenData;   // CopyBuffer is created in ReadInCacheThread
    // used in WriteSectors
    private long __LastNotWrittenLBA;
    /**
     * Reused for every imaging write; see SetWritingCommand.
     */
    private WriteSectorsCommand __WritingCommand;
    /**
     * Stays -1 from Initialize until a subclass stores a handle; Stop passes it to Close.
     */
    protected int __DeviceHandle;
    protected IReadWriteCommandFactory __Factory;
    /**
     * Set while a read runs on the common thread, so IsDiskReading also reports reads the
     * read-ahead thread does not know about.
     */
    private volatile boolean __IsReadingUsingCommonThread;
    /**
     * The write-side counterpart of __IsReadingUsingCommonThread; SetWritingMode can also set it
     * from outside.
     */
    protected volatile boolean __IsWritingUsingOtherThreads;
    protected boolean __IsInByteBufferUsageMode;
    private IBlockReceivedListener __BlockReadInCacheListener;
    /**
     * Gates read-ahead: planning and running it need this to be scsiOk, so before the first read
     * (null) no read-ahead happens. ProcessReadingResult also stores the LBA in LongResult and the
     * count in IntegerSubresult for IsAlreadyReadBlock.
     */
    private SCSIResultWithData __LastReadResult;
    private SCSIResultWithData __LastWriteResult;
    /**
     * Used only in host-only imaging. PlanReadingInCache adds a block as false when it announces
     * it to the listener as Postponed. The read-ahead thread sets it to true when it delivers the
     * block, and ReadSectors removes the entry.
     */
    private final ConcurrentHashMap<Block, Boolean> __PostponedReadBlocks;      // specifies whether block was read in __ReadInCacheThread or not
    private CommonThread __CommonThread;
    private final Object __CommonActionMonitor;
    private final Object __CommonResultMonitor;
    /**
     * Bits 0 to 5 pick target disks; see GetTargetDisks for the bit-to-channel map.
     */
    private byte __ImagingTargetMask;
    /**
     * Each calculator past the first adds one to ImagingTotalAllocationCount.
     */
    private int __ImagingCalculatorsCount = 0;
    private ATAController[] __Controllers;
    /**
     * At most one 512-byte sector copy, refreshed by RefreshHexViewerSector and throttled by
     * __LastReadSectorUpdateTimer.
     */
    private BlockWithData __LastReadSectorForHexViewer;
    private Stopwatch __LastReadSectorUpdateTimer;

    /**
     * Field order matters: each map and monitor is created before the thread that clears or waits
     * on it is started, and Initialize installs this disk as its own command factory before any
     * thread can create commands.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);

        __SectorsToWrite = new ConcurrentHashMap<Block, CopyBuffer>(2, 2, 2);

        __Modes = EnumSet.of(ATADiskMode.Standard);

        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();

        __IsReadingUsingCommonThread = false;
        __IsWritingUsingOtherThreads = false;

        Initialize();

        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.<Block, CopyBuffer>create());
        __ReadInCacheMonitor = new Object();
        // The thread starts idle and waits on __ReadInCacheMonitor until PerformReadingInCache
        // allows a read.
        StartReadInCacheThread();

        __WritingCache = new ArrayList<SCSIResultWithData>();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new ConcurrentHashMap<Block, Boolean>();
        StartWritingThread();

        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        StartCommonThread();

        // Created unstarted, so RefreshHexViewerSector treats the first successful imaging read as
        // due at once.
        __LastReadSectorUpdateTimer = Stopwatch.createUnstarted();
    }

    /**
     * Constructor that does not start the reading, writing and common threads
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData);
        __Modes = EnumSet.of(ATADiskMode.Standard);
        __SectorsToWrite = new ConcurrentHashMap<Block, CopyBuffer>(1, 1, 1);
        __IsInByteBufferUsageMode = false;
        __LockObject = new Object();
        __ReadingCache = Multimaps.synchronizedListMultimap(ArrayListMultimap.<Block, CopyBuffer>create());
        __WritingCache = new ArrayList<SCSIResultWithData>();
        __ReadInCacheMonitor = new Object();
        __WritingMonitor = new Object();
        __PostponedReadBlocks = new ConcurrentHashMap<Block, Boolean>();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();

        // The common thread is created and named but not started; __ReadInCacheThread and
        // __WritingThread stay null here. IsDiskReading, IsDiskWriting, StopAllThreads,
        // ClearAllCaches and the signature finder methods check for null, while the read and write
        // paths use the threads directly.
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName("CommonThread - " + GetInformationId());

        Initialize();
    }

    /**
     * False before any read result exists, so read-ahead stays off until a read succeeds or
     * SetLastReadResult(scsiOk) is called.
     */
    private boolean IsLastReadSuccessful() {
        return __LastReadResult != null && __LastReadResult.SCSIResult() == SCSIResult.scsiOk;
    }

    private void Initialize() {
        SetFedoraDeviceBlockFolder();
        __UnreadableSectorsPattern = "0";
        __DeviceHandle = -1;
        SetCommandFactory(this);
    }

    /**
     * Matches only when __LastReadResult holds the block's LBA and count, as the object built in
     * ProcessReadingResult does. For example, after the common thread reads LBA 1000 with count
     * 256, a planned read-ahead of that same block is skipped in imaging modes.
     */
    private boolean IsAlreadyReadBlock(long lba, int lbCount) {
        return __LastReadResult != null && __LastReadResult.LongResult() == lba &&
                __LastReadResult.IntegerSubresult() == lbCount;
    }

    /**
     * True when a write at the held LBA processed exactly as many bytes as the held buffer's
     * Size(); a partial write leaves the buffer held for reuse.
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result) {
        return __LastNotWrittenData != null && __LastNotWrittenLBA == LBA
                && result.BytesProcessed() == __LastNotWrittenData.Size();
    }

    private void StartReadInCacheThread() {
        // Emptied before the new thread starts, so after a restart no block from the old thread
        // can be taken.
        __ReadingCache.clear();
        __ReadInCacheThread = new ReadInCacheThread();
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }

    /**
     * Thread name is the channel index; priority is two above normal, below the read-ahead and
     * writing threads.
     */
    private void StartCommonThread() {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName(GetInformationId());
        __CommonThread.setPriority(Thread.NORM_PRIORITY + 2);
        __CommonThread.start();
    }

    /**
     * Returns SCSIResult.scsiOk in case of common thread ran successfully
     * SCSIResult.scsiAborted in case of the operation was aborted
     * the power check result in case of the device lost power
     */
    private SCSIResult WaitCommonThreadResult() {
        // Waits for the command in 1-second slices on __CommonResultMonitor and leaves once the
        // thread no longer allows an action or has stopped. A pending abort is checked before each
        // wait and power after each wake. An interrupt while waiting returns the scsiOk set here.
        SCSIResult result = SCSIResult.scsiOk;

        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {
            // check thread for abort state
            if (IsAborted()) {
                // The abort flag is cleared so the next operation is not refused too, and the
                // threads are restarted so the common thread that may still be inside the command
                // is dropped.
                CancelAbortCurrentOperation();
                result = SCSIResult.scsiAborted;
                RestartThreads();
                break;
            }

            // use common result monitor
            synchronized (__CommonResultMonitor) {
                try {
                    __CommonResultMonitor.wait(1000);
                } catch (InterruptedException e) {
                    return result;
                }
            }

            if (!__CommonThread.IsActionAllowed() || __CommonThread.Stopped()) {
                break;
            }

            // Power loss is turned into an abort and the threads are restarted; sourcePowerOff or
            // targetPowerOff is returned instead of scsiAborted.
            SCSIResult scsiResult = GetPowerOnChannel();
            if (scsiResult != SCSIResult.scsiOk) {
                AbortCurrentOperation();
                result = scsiResult;
                RestartThreads();
                break;
            }
        }
        return result;
    }

    /**
     * Keeps one command object: it is reset with Set while the factory still recognizes it, and a
     * new one with a 10000 timeout is created after SetCommandFactory installs a factory that does
     * not.
     */
    private void SetWritingCommand(CopyBuffer copyBuffer, long LBA, int LBCount) {
        if (!(__WritingCommand != null && __Factory.DoesCommandCorrespondToFactory(__WritingCommand))) {
            __WritingCommand = __Factory.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, 10000);
        } else {
            __WritingCommand.Set(copyBuffer, LBA, LBCount);
        }
    }

    private void StartWritingThread() {
        // Blocks queued for the old writing thread are dropped before the new one starts.
        __SectorsToWrite.clear();
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * For example, __OSDeviceId 2 on a master gives "/sys/class/scsi_device/2:0:0:0/device/block";
     * a location other than master or slave makes GetDirectorySuffix throw.
     */
    protected void SetFedoraDeviceBlockFolder() {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix() + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * Only drops references; the buffers go back to CopyBufferManager in FreeAllCopyBuffers or
     * RemoveBlockFromSectorsToWrite.
     */
    private void ClearAllCaches() {
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        __WritingCache.clear();
        if (__WritingThread != null) {
            __WritingThread.Clear();
        }
        __PostponedReadBlocks.clear();
    }

    protected void InitializeFields() {
        // With the planned command gone, the next SetPlannedReadingCommand builds a new one from
        // the factory.
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }

    /**
     * The caller sets the thread's stop flag first. The notify wakes it from its monitor wait, 200
     * ms lets it exit by itself, and only a thread still alive after that is interrupted.
     */
    private void StopThreadUsingMonitor(Thread thread, Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notify();
            }
            Thread.sleep(200);
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Copies the first 512 bytes of a good imaging read at most once per 245 ms; a failed read or
     * non-imaging mode clears the copy. For reads at 0, 100, 200 and 300 ms, the copy is made at 0
     * and 300.
     */
    private void RefreshHexViewerSector(CopyBuffer result, long LBA) {
        if (result.Result().SCSIResult() == SCSIResult.scsiOk && IsInAnyImagingMode()) {
            // use stopwatch to save processor time
            if (!__LastReadSectorUpdateTimer.isRunning() ||
                    __LastReadSectorUpdateTimer.elapsed(TimeUnit.MILLISECONDS) >= 245) {

                byte[] bytes = Helper.GetBytesFromByteBuffer(result.Buffer(), 512);
                __LastReadSectorForHexViewer = new BlockWithData(LBA, 1, bytes);
                __LastReadSectorUpdateTimer.reset();
                __LastReadSectorUpdateTimer.start();
            }
        } else {
            __LastReadSectorForHexViewer = null;
        }
    }

    /**
     * All three threads are stopped before any new one starts; starting them also empties the
     * reading cache and __SectorsToWrite.
     */
    protected void RestartThreads() {
        StopAllThreads();
        StartReadInCacheThread();
        StartWritingThread();
        StartCommonThread();
    }

    protected void StopAllThreads() {
        if (__ReadInCacheThread != null) {
            // The stop flag is set before the buffers held by the thread's commands are removed
            // and before the thread is woken, so the woken thread exits rather than reading again.
            __ReadInCacheThread.Stop();
            ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
            StopThreadUsingMonitor(__ReadInCacheThread, __ReadInCacheMonitor);
        }
        if (__WritingThread != null) {
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);
            StopThreadUsingMonitor(__WritingThread, __WritingMonitor);
        }
        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }

    /**
     * Only master and slave map to a sysfs suffix; any other location throws
     * UnsupportedOperationException.
     */
    protected String GetDirectorySuffix() {
        String directorySuffix;  // ":0:X:0"
        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave)) {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else {
            throw new UnsupportedOperationException(__Location.toString());
        }
        return directorySuffix;
    }

    /**
     * Same path as __DeviceBlockFolder, but ending in "/device" instead of "/device/block".
     */
    protected String GetCentOsDeviceBlockPath() {
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix() + SCSI_DEVICE_SUBDIRECTORY;
    }

    /**
     * Polls every 1 ms at most 400 times and returns whether the writing thread is still busy, so
     * the caller can check power before waiting again.
     */
    private boolean WaitWritingThreadOptimized() {
        // do up to 400 milliseconds
        boolean isWriting = __WritingThread.IsWritingNow();

        int waitCount = 0;
        while (isWriting && waitCount < 400) {
            Helper.ThreadSleep(1);
            isWriting = __WritingThread.IsWritingNow();
            waitCount++;
        }
        return isWriting;
    }

    /**
     * Same as WaitWritingThreadOptimized but for the read-ahead thread, with at most 200 polls of
     * 1 ms.
     */
    private boolean WaitReadInCacheThreadOptimized() {
        boolean isReading = __ReadInCacheThread.IsReadingNow();

        int waitCount = 0;
        while (isReading && waitCount < 200) {
            Helper.ThreadSleep(1);
            isReading = __ReadInCacheThread.IsReadingNow();
            waitCount++;
        }
        return isReading;
    }

    /**
     * Returns the first controller whose first channel is SATA, or null; SetControllers must have
     * been called before, as __Controllers is used directly.
     */
    private ATAController SATAController() {
        for (ATAController controller : __Controllers) {
            if (controller.Channels().size() > 0
                    && controller.Channels().get(0).Port() == PortCommutation.SATA) {
                return controller;
            }
        }
        return null;
    }

    private ATAController USBController() {
        for (ATAController controller : __Controllers) {
            if (controller.Channels().size() > 0
                    && controller.Channels().get(0).Port() == PortCommutation.USB) {
                return controller;
            }
        }
        return null;
    }

    /**
     * On an IDE port, device interrupts are turned off around the command, and the finally block
     * turns them back on even if the command throws. One sector is requested with a 520-byte
     * transfer.
     */
    private ATAResultWithData ReadLongLBA28(long lba, int timeout) {
        if (__Channel.Port() == PortCommutation.IDE) {
            __Channel.WriteB(IDERegister.irAlt, (byte) 2);  // set Device/Control Register: 000 0 1 0 0 (nIEN = 1)
        }

        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, lba, __Location);
        regs.Set(IDERegister.ir2, (byte) 1); // Sector count
        regs.Set(IDERegister.ir7, ATACommands.READ_LONG_WITHOUT_RETRY); // ATA disk Command Register: read long

        ATAResultWithData result;

        try {
            result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 520);
        } finally {
            if (__Channel.Port() == PortCommutation.IDE) {
                __Channel.WriteB(IDERegister.irAlt, (byte) 0);  // set Device/Control Register: 000 0 0 0 0 (nIEN = 0)
            }
        }

        return result;
    }

    /**
     * Reads one 512-byte sector of log 0xE0 through SMART READ LOG; PrepareForSCT calls it first
     * and stops on failure.
     */
    private ATAResultWithData SCTReadStatus_SMART(int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, ATACommands.FEATURE_SMART_READ_LOG); // features
        regs.Set(IDERegister.ir2, (byte) 0x01); // Sector Count Register
        // log address at Sector Number Register, SMART signature at Cylinder Low and Cylinder High Registers
        regs.Set(IDERegister.ir3, (byte) 0xE0);     // [Sector Number Register] log address 0xE0
        regs.Set(IDERegister.ir4, (byte) 0x4F);     // [Cylinder Low Register]
        regs.Set(IDERegister.ir5, (byte) 0xC2);     // [Cylinder High Register]
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND); // ATA disk Command Register: SMART

        return __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 512);
    }

    /**
     * Writes the 512-byte SCT command sector to log 0xE0. Only this command also sets the device
     * selection register.
     */
    private ATAResultWithData SCTIssueCommand_SMART(byte[] commandSector, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, ATACommands.FEATURE_SMART_WRITE_LOG); // features
        regs.Set(IDERegister.ir2, (byte) 0x01); // Sector Count Register
        // log address at Sector Number Register, SMART signature at Cylinder Low and Cylinder High Registers
        regs.Set(IDERegister.ir3, (byte) 0xE0);     // [Sector Number Register] log address 0xE0
        regs.Set(IDERegister.ir4, (byte) 0x4F);     // [Cylinder Low Register]
        regs.Set(IDERegister.ir5, (byte) 0xC2);     // [Cylinder High Register]
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND); // ATA disk Command Register: SMART

        return __Channel.ProcessATACommand(regs, commandSector, DataDirection.ddOut, timeout, 512);
    }

    /**
     * Transfers sectors × 512 bytes of log 0xE1; for example, the 2 sectors asked for by
     * ReadLongSCT give 1024 bytes.
     */
    private ATAResultWithData SCTReadData_SMART(byte sectors, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, ATACommands.FEATURE_SMART_READ_LOG); // features
        regs.Set(IDERegister.ir2, sectors);     // sectors
        // log address at Sector Number Register, SMART signature at Cylinder Low and Cylinder High Registers
        regs.Set(IDERegister.ir3, (byte) 0xE1);     // [Sector Number Register] log address 0xE1
        regs.Set(IDERegister.ir4, (byte) 0x4F);     // [Cylinder Low Register]
        regs.Set(IDERegister.ir5, (byte) 0xC2);     // [Cylinder High Register]
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND); // ATA disk Command Register: SMART

        return __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, sectors * 512);
    }

    /**
     * Sends data to log 0xE1 with sectors × 512 as the transfer size, so data must be at least
     * that long.
     */
    private ATAResultWithData SCTWriteData_SMART(byte sectors, byte[] data, int timeout) {
        ATARegisters regs = new ATARegisters();
        regs.Set(IDERegister.ir1, ATACommands.FEATURE_SMART_WRITE_LOG); // features
        regs.Set(IDERegister.ir2, sectors);     // sectors
        // log address at Sector Number Register, SMART signature at Cylinder Low and Cylinder High Registers
        regs.Set(IDERegister.ir3, (byte) 0xE1);     // [Sector Number Register] log address 0xE1
        regs.Set(IDERegister.ir4, (byte) 0x4F);     // [Cylinder Low Register]
        regs.Set(IDERegister.ir5, (byte) 0xC2);     // [Cylinder High Register]
        regs.Set(IDERegister.ir7, ATACommands.SMART_COMMAND); // ATA disk Command Register: SMART

        ATAResultWithData result = __Channel.ProcessATACommand(regs, data, DataDirection.ddOut, timeout, sectors * 512);

        if (result.Result() != ATAResult.ataOk) {
            int error = Channel().ReadB(IDERegister.ir1);
            int extendedStatus1 = Channel().ReadB(IDERegister.ir2);
            int extendedStatus2 = Channel().ReadB(IDERegister.ir3);
            int dataAvailable1 = Channel().ReadB(IDERegister.ir4);
            int dataAvailable2 = Channel().ReadB(IDERegister.ir5);
        }

        return result;
    }

    /**
     * Issues the long-sector command with function code 1, reads 2 data sectors, and returns only
     * the first 512 bytes. On failure it returns the status, time and sector info without data.
     */
    private ATAResultWithData ReadLongSCT(long lba, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba, (short) 1);
        if (!res.IsOK()) {
            return res;
        }

        res = SCTReadData_SMART((byte) 0x02, timeout);
        if (res.IsOK()) {
            byte[] sector = new byte[512];
            System.arraycopy(res.Data(), 0, sector, 0, sector.length);
            return new ATAResultWithData(ATAResult.ataOk, res.SectorInfo(), sector);
        }
        return new ATAResultWithData(res.Result(), res.Time(), res.SectorInfo());
    }

    /**
     * Issues the long-sector command with function code 2, then writes sectorsCount sectors of
     * data; the count is cast to a byte.
     */
    private ATAResult WriteLongSCT(long lba, byte[] data, int sectorsCount, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba, (short) 2);
        if (!res.IsOK()) {
            return res.Result();
        }

        res = SCTWriteData_SMART((byte) sectorsCount, data, timeout);
        return res.Result();
    }

    /**
     * Fails early if the SCT status read fails. Otherwise it packs the action code, function code
     * and LBA into a 512-byte command sector with BinaryDataFormatter and issues it. The four
     * registers after the command are read and their values are not kept.
     */
    private ATAResultWithData PrepareForSCT(int timeout, long lba, short functionCode) {
        ATAResultWithData sctStatus = SCTReadStatus_SMART(timeout);

        // check current device features
        if (!sctStatus.IsOK()) {
            return sctStatus;
        }

        byte[] bytes = new byte[512];
        short actionCode = SCTActionCodes.LONG_SECTORS;
        new BinaryDataFormatter().SerializeToArray(bytes, new Object[]{actionCode, functionCode, lba});

        ATAResultWithData res = SCTIssueCommand_SMART(bytes, timeout);
        if (!res.IsOK()) {
            return res;
        }
        __Channel.ReadB(IDERegister.ir2);
        __Channel.ReadB(IDERegister.ir3);
        __Channel.ReadB(IDERegister.ir4);
        __Channel.ReadB(IDERegister.ir5);

        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    /**
     * Each factory method returns a new command bound to this disk; subclasses replace the factory
     * through SetCommandFactory.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, byteBuffer, LBA, LBCount, timeout);
    }

    /**
     * allocationCount is passed on to the command's Set; ReadSectors uses 1 in most overloads.
     */
    public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode,
                                                       long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(this, useAtaDiskMode);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    /**
     * Covers both reads on the common thread and a read-ahead pass still in progress.
     */
    protected boolean IsDiskReading() {
        return __IsReadingUsingCommonThread ||
                (__ReadInCacheThread != null && __ReadInCacheThread.IsReadingNow());
    }

    protected boolean IsDiskWriting() {
        return __IsWritingUsingOtherThreads ||
                (__WritingThread != null && __WritingThread.IsWritingNow());
    }

    /**
     * Each pass polls for up to about 200 ms and then checks power while the read-ahead thread is
     * still busy. An abort or power loss restarts the threads and returns false. Normally it
     * returns false once the thread is idle.
     */
    boolean WaitReading() {
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();

        while (__ReadInCacheThread.IsReadingNow()) {

            // check thread for abort state
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                RestartThreads();
                isReadingNow = false;
                break;
            }

            isReadingNow = WaitReadInCacheThreadOptimized();

            if (!isReadingNow) {
                continue;
            }

            SCSIResult scsiResult = GetPowerOnChannel();
            if (scsiResult != SCSIResult.scsiOk) {
                RestartThreads();
                isReadingNow = false;
                break;
            }

            isReadingNow = __ReadInCacheThread.IsReadingNow();
        }
        return isReadingNow;
    }

    /**
     * Power is checked on iterations 0, 1000, 2000 and so on. sourcePowerOff maps to
     * SourcePoweredOff and any other non-OK result to TargetPoweredOff. An abort restarts the
     * threads and gives Finished.
     */
    public ReadingState WaitReadingWithRarePowerChecks() {
        boolean isReadingNow = __ReadInCacheThread.IsReadingNow();

        int iteration = 0;
        while (isReadingNow) {

            // check thread for abort state
            if (IsAborted()) {
                CancelAbortCurrentOperation();
                RestartThreads();
                isReadingNow = false;
                break;
            }

            // check power state only on every 1000th iteration
            if (iteration % 1000 == 0) {
                SCSIResult scsiResult = GetPowerOnChannel();
                if (scsiResult != SCSIResult.scsiOk) {
                    RestartThreads();
                    return scsiResult == SCSIResult.sourcePowerOff ? ReadingState.SourcePoweredOff : ReadingState.TargetPoweredOff;
                }
            }
            Helper.ThreadSleep(0, READ_WRITE_SLEEP_TIME_FOR_GPIO);

            isReadingNow = __ReadInCacheThread.IsReadingNow();

            iteration++;
        }

        return isReadingNow ? ReadingState.IsReading : ReadingState.Finished;
    }

    /**
     * Passes the command to the common thread as an invoker that returns command.Result(), then
     * wakes the thread and waits. Read commands return a CopyBuffer, whose status is used, with no
     * result counting as scsiError. Write commands return SCSIResultWithData. Any other value,
     * including null, becomes scsiAborted.
     */
    protected SCSIResult RunInCommonThread(final ATADiskCommand command) {
        SCSIResult result = SCSIResult.scsiOk;

        __CommonThread.SetAction(new IMethodInvoker() {
            @Override
            public Object Run(Object... params) {
                command.run();
                return command.Result();
            }
        }, new Object[]{});
        __CommonThread.Notify(new Object[]{});

        SCSIResult threadRes = WaitCommonThreadResult();

        if (threadRes == SCSIResult.scsiOk) {

            if (__CommonThread.Result() instanceof CopyBuffer) {
                CopyBuffer buffer = (CopyBuffer) __CommonThread.Result();
                result = buffer.Result() == null ? SCSIResult.scsiError : buffer.Result().SCSIResult();
            } else if (__CommonThread.Result() instanceof SCSIResultWithData) {
                SCSIResultWithData resWithData = (SCSIResultWithData) __CommonThread.Result();
                result = resWithData.SCSIResult();
            } else {
                result = SCSIResult.scsiAborted;
            }
        } else {
            result = threadRes;
        }
        return result;
    }

    /**
     * A command without a result yields a new scsiAborted buffer. Otherwise the status is stored
     * with LBA and count for IsAlreadyReadBlock, the hex copy is refreshed, and in ATA disk mode
     * the buffer is also forwarded to targets.
     */
    protected CopyBuffer ProcessReadingResult(ReadSectorsCommand command, long LBA, int LBCount, boolean useAtaDiskMode) {
        CopyBuffer result = command.Result();

        if (result == null) {
            return new CopyBuffer(SCSIResultWithData.Create(SCSIResult.scsiAborted, 0));
        }
        __LastReadResult = new SCSIResultWithData(result.Result().SCSIResult(), 0, LBA, LBCount);

        RefreshHexViewerSector(result, LBA);

        if (useAtaDiskMode) {
            ProcessReadResultDependingOnMode(result, LBA, LBCount);
        }
        return result;
    }

    /**
     * Removes and returns the oldest buffer for the block, or null; the multimap returns an empty
     * list, not null, for an unknown key.
     */
    private CopyBuffer TakeOut(Block block) {
        CopyBuffer result = null;
        List<CopyBuffer> list = __ReadingCache.get(block);
        if (!list.isEmpty()) {
            result = list.get(0);
            __ReadingCache.remove(block, result);
        }
        return result;
    }

    /**
     * Takes a block from the cache. On a miss it keeps polling, without sleeping, while the
     * read-ahead thread is busy, for up to timeout milliseconds. A hit in source-to-target mode is
     * forwarded to targets here, as ProcessReadingResult would do.
     */
    private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int timeout) {
        Block block = new Block(LBA, LBCount, 0);
        CopyBuffer result = TakeOut(block);

        if (result == null) {
            long startTime = System.currentTimeMillis();
            do {
                if (result != null) {
                    break;
                }
                if (!__ReadInCacheThread.IsReadingNow()) {
                    break;
                }
                result = TakeOut(block);

            } while (System.currentTimeMillis() - startTime <= timeout);
        }

        if (result != null) {
            ProcessReadResultDependingOnMode(result, LBA, LBCount);
        }

        return result;
    }

    /**
     * New commands start with DEFAULT_TIMEOUT and an allocation count of 1; PerformReadingInCache
     * later sets the caller's timeout through SetTimeout.
     */
    private void SetPlannedReadingCommand(long LBA, int LBCount, IOMode mode, boolean useReadLong) {
        if (!(__PlannedCacheReadCommand != null && __Factory.DoesCommandCorrespondToFactory(__PlannedCacheReadCommand))) {
            __PlannedCacheReadCommand = __Factory.CreateReadSectorsCommand(true, LBA, LBCount, mode, DEFAULT_TIMEOUT, useReadLong, 1);
        } else {
            __PlannedCacheReadCommand.Set(LBA, LBCount, mode, DEFAULT_TIMEOUT, useReadLong);
        }
    }

    /**
     * Bit number target picks a disk: targets 0 to 2 come from the SATA controller and 3 to 5 from
     * the USB controller, always device 0 of channelIndex. Returns the next free index, unchanged
     * when the bit is clear.
     */
    private int TryAddTargetDisk(ATADisk[] diskArray, byte imagingTargetMask, int target, int index,
                                 int channelIndex, int deviceIndex) {
        int bit = 1 << target;
        if ((imagingTargetMask & bit) == bit) {
            if (target < 3) {
                diskArray[index] = (ATADisk) SATAController().Channels().get(channelIndex).Devices()[deviceIndex];
            } else {
                diskArray[index] = (ATADisk) USBController().Channels().get(channelIndex).Devices()[deviceIndex];
            }
            index++;
        }
        return index;
    }

    private void ProcessReadResultDependingOnMode(CopyBuffer result, long LBA, int LBCount) {

        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            AddSectorsToWriteForTargets(result, LBA, LBCount);
        }
    }

    /**
     * A buffer already freed is skipped. The result is replaced by a copy without data, keeping
     * the byte count. A failed read with a non-empty pattern is filled with the pattern and sized
     * LBCount × 512 (256 sectors give 131072 bytes). One buffer object is then shared by all
     * targets.
     */
    public void AddSectorsToWriteForTargets(CopyBuffer copyBuffer, long LBA, int LBCount) {

        if (copyBuffer.IsFree()) {
            return;
        }

        SCSIResultWithData scsiResultWithData = copyBuffer.Result().CloneWithoutData();
        copyBuffer.SetResultAndSize(scsiResultWithData, copyBuffer.Result().BytesProcessed());

        if (!copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk) && MustUnreadableSectorsBeWritten()) {
            Helper.FillByteDataWithPattern(copyBuffer.Buffer(), __UnreadableSectorsPattern, LBCount);
            copyBuffer.SetSize(LBCount * 512);
        }

        Block blockOfSectors = new Block(LBA, LBCount, 0);
        ATADisk[] targetDisks = GetTargetDisks(__ImagingTargetMask);
        for (ATADisk disk : targetDisks) {
            disk.AddSectorsToWrite(blockOfSectors, copyBuffer);
        }
    }

    /**
     * The array has one slot per set bit, filled in bit order. For example, mask 5 (bits 0 and 2)
     * gives SATA channel 1 then SATA channel 3, and mask 8 gives USB channel 1.
     */
    public ATADisk[] GetTargetDisks(byte imagingTargetMask) {

        ATADisk[] result = new ATADisk[Integer.bitCount(imagingTargetMask)];

        int index = TryAddTargetDisk(result, imagingTargetMask, 0, 0, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 1, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 2, index, 3, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 3, index, 1, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 4, index, 2, 0);
        index = TryAddTargetDisk(result, imagingTargetMask, 5, index, 3, 0);

        return result;
    }

    /**
     * Power loss first turns into an abort. A pending abort is then cleared, the given thread is
     * interrupted and scsiAborted is returned, so after power loss the caller sees scsiAborted,
     * not the power status.
     */
    SCSIResult InterruptThreadIfAborted(Thread thread) {
        SCSIResult scsiResult = SCSIResult.scsiOk;
        synchronized (__LockObject) {

            scsiResult = GetPowerOnChannel();

            if (scsiResult != SCSIResult.scsiOk) {
                AbortCurrentOperation();
            }

            // check thread for abort state
            if (IsAborted()) {
                scsiResult = SCSIResult.scsiAborted;
                CancelAbortCurrentOperation();
                thread.interrupt();
            }
        }
        return scsiResult;
    }

    /**
     * Also true for a thread that has not been started yet.
     */
    boolean IsThreadRunning(Thread thread) {
        return !thread.getState().equals(Thread.State.TERMINATED);
    }

    public int DeviceHandle() {
        return __DeviceHandle;
    }

    /**
     * An allocation count of 0 keeps the planned command's current count.
     */
    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location,
                                      long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong) {
        return PlanReadingInCache(runImmediately, location, LBA, LBCount, mode, timeout, useReadLong, 0);
    }

    /**
     * Waits for the previous read-ahead and refuses (false) if the last read failed. It then sets
     * up the planned command. With runImmediately it starts the read-ahead at once; otherwise in
     * host-only imaging it tells the listener the block is Postponed and records it as not yet
     * read. Returns WaitReading's result.
     */
    public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location,
                                      long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {

        boolean result = WaitReading();

        if (!IsLastReadSuccessful()) {
            return false;
        }

        SetPlannedReadingCommand(LBA, LBCount, mode, useReadLong);

        if (allocationCount > 0) {
            __PlannedCacheReadCommand.SetAllocationCount(allocationCount);
        }

        if (runImmediately && __LastReadResult.SCSIResult() == SCSIResult.scsiOk) {
            PerformReadingInCache(timeout);
        } else {
            if (__Modes.contains(ATADiskMode.ImagingSourceToHost) && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                // The listener gets the Postponed marker now and the real data later from the
                // read-ahead thread; the false entry lets ReadSectors know whether that delivery
                // happened.
                Block block = new Block(LBA, LBCount);
                CopyBuffer cb = new CopyBuffer(SCSIResultWithData.Create(SCSIResult.Postponed, 0));
                __BlockReadInCacheListener.Received(cb, block);
                __PostponedReadBlocks.put(block, false);
            }
        }
        return result;
    }

    /**
     * Source-to-target mode needs at least one target bit, and a non-empty hashTypes list is
     * required even when calculateHash is false. Mask and mode are stored before the caches are
     * cleared; calculators are created only when calculateHash is true.
     */
    public void InitializeImagingParameters(EnumSet<ATADiskMode> modeSet, byte targetIndexMask,
                                            String unreadableSectorsPattern,
                                            boolean calculateHash, byte calculatorsCount, ArrayList<HashType> hashTypes) {
        if (modeSet == null) {
            throw new IllegalArgumentException("modeSet");
        }
        if (unreadableSectorsPattern == null) {
            throw new IllegalArgumentException("unreadableSectorsPattern");
        }
        if (hashTypes == null || hashTypes.size() < 1) {
            throw new IllegalArgumentException("hashType");
        }
        if (targetIndexMask < 0) {
            throw new IllegalArgumentException("targetIndexMask < 0");
        }
        if (targetIndexMask < 1 && modeSet.contains(ATADiskMode.ImagingSourceToTarget)) {
            throw new IllegalArgumentException("targetIndexMask < 1 && modeSet.contains(ATADiskMode.ImagingSourceToTarget)");
        }
        __ImagingTargetMask = targetIndexMask;
        ChangeDiskMode(modeSet);
        __UnreadableSectorsPattern = unreadableSectorsPattern;
        ClearAllCaches();
        __ImagingCalculatorsCount = calculatorsCount;
        if (calculateHash) {
            __WritingThread.CreateCalculators(hashTypes);
        }
    }

    public void SetImagingTargetMask(byte targetMask) {
        __ImagingTargetMask = targetMask;
    }

    /**
     * Logs a warning when the block is missing. A found buffer is freed once per checksum
     * calculator of the writing thread, or once if there are none.
     */
    public void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) {

        Block blockOfSectors = new Block(LBA, LBCount, 0);

        CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);

        if (copyBuffer == null) {
            AtolaLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");
        }

        __SectorsToWrite.remove(blockOfSectors);

        if (copyBuffer != null) {

            if (__WritingThread.GetCalculatorsCount() > 0) {
                for (int i = 0; i < __WritingThread.GetCalculatorsCount(); i++) {
                    CopyBufferManager.Instance().Free(copyBuffer);
                }
            } else {
                CopyBufferManager.Instance().Free(copyBuffer);
            }
        }
    }

    public void UpdateChecksumCalculationState(byte[][] checksumStates) {
        if (checksumStates == null) {
            throw new IllegalArgumentException("checksumState");
        }
        __WritingThread.UpdateChecksumCalculationState(checksumStates);
    }

    public ChecksumCollection GetChecksumCalculationState() {
        return __WritingThread.GetChecksum();
    }

    /**
     * The checksum is read before the calculator is stopped. The disk then goes back to Standard
     * mode, with no targets, empty caches and freed buffers, and any pending abort is cleared so
     * the next operation can run.
     */
    @Override
    public ChecksumCollection GetHashSetStandardMode() {
        __ImagingTargetMask = 0;
        ChecksumCollection result = __WritingThread.GetChecksum();
        __WritingThread.StopChecksumCalculator();
        ChangeDiskMode(EnumSet.of(ATADiskMode.Standard));
        ClearAllCaches();
        FreeAllCopyBuffers();
        CancelAbortCurrentOperation();
        return result;
    }

    /**
     * The given EnumSet object itself is kept, so later changes the caller makes to it change this
     * disk's modes.
     */
    public void ChangeDiskMode(EnumSet<ATADiskMode> modes) {
        if (modes == null) {
            throw new IllegalArgumentException("modes");
        }
        __Modes = modes;
    }

    @Override
    public void Uninstall() {
        if (__ReadInCacheThread != null) {
            __ReadInCacheThread.Stop();
        }
        ClearAllCaches();
    }

    /**
     * Clears the held __LastNotWrittenData once a write of its LBA shows its full size, then adds
     * the result for FlushDiskToDiskCopyModeState.
     */
    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        synchronized (__WritingCache) {
            if (IsLastNotWrittenBlockWasWritten(LBA, result)) {
                __LastNotWrittenLBA = -1;
                __LastNotWrittenData = null;
            }
            __WritingCache.add(result);
        }
    }

    /**
     * Returns the results gathered since the last call, together with whether the writing thread
     * is busy, and empties the list under the same lock so no result is returned twice.
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
        SCSIWritingResultSet result = null;
        synchronized (__WritingCache) {
            SCSIResultWithData[] resultsWithData =
                    Helper.ConvertToArray(__WritingCache, SCSIResultWithData.class);
            result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
            __WritingCache.clear();
        }
        return result;
    }

    public abstract int OpenDevice(boolean readOnly, boolean exclusive);

    public abstract void Close(int deviceHandle);

    /**
     * In source-to-target mode byteData is only null-checked. The block's buffer comes from
     * __SectorsToWrite: it polls 1 ms up to 3000 times and falls back to __LastNotWrittenData. It
     * then waits for the writing thread with power checks, hands over the command, and returns
     * scsiOk with LBCount × 512 bytes without waiting; real results arrive through
     * AddWrittenSectorToCache.
     */
    public SCSIResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        SCSIResultWithData result;

        if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
            // Get copy buffer of source disk sectors from the cache
            CopyBuffer readingBuffer;
            Block blockOfSectors = new Block(LBA, LBCount, 0);

            readingBuffer = __SectorsToWrite.get(blockOfSectors);

            int patience = 0;
            while (readingBuffer == null && patience < 3000) {
                Helper.ThreadSleep(1);
                readingBuffer = __SectorsToWrite.get(blockOfSectors);
                patience++;
            }

            // Removed even when missing, so a late put for this block is not replaced silently;
            // the buffer now belongs to this write.
            __SectorsToWrite.remove(blockOfSectors);

            if (readingBuffer == null) {
                AtolaLogger.WriteWarning(blockOfSectors.toString() + ". WriteSectors(): readingBuffer is null. " +
                        "It wasn't found in __Sectors to write");

                if (__LastNotWrittenData == null) {
                    AtolaLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + LBCount);
                    return SCSIResultWithData.Create(SCSIResult.scsiTimeout, 0);
                } else {
                    readingBuffer = __LastNotWrittenData;
                    __LastNotWrittenData = null;
                    __LastNotWrittenLBA = -1;
                }
            } else {
                __LastNotWrittenData = readingBuffer;
                __LastNotWrittenLBA = LBA;
            }

            // Only one command is held by the writing thread, so the previous write must finish
            // before SetCommand replaces it; a power loss here restarts the threads.
            while (__WritingThread.IsWritingNow()) {
                boolean isWritingNow = WaitWritingThreadOptimized();

                if (isWritingNow) {
                    SCSIResult scsiResult = GetPowerOnChannel();
                    if (scsiResult != SCSIResult.scsiOk) {
                        RestartThreads();
                        return SCSIResultWithData.Create(scsiResult, 0);
                    }
                }
            }

            SetWritingCommand(readingBuffer, LBA, LBCount);

            __WritingThread.SetCommand(__WritingCommand);
            __WritingThread.SetWritingNow();

            synchronized (__WritingMonitor) {
                __WritingMonitor.notify();
            }

            // For example, LBCount 256 reports 131072 bytes processed before the writing thread
            // has written them.
            result = SCSIResultWithData.Create(SCSIResult.scsiOk, __WritingCommand.LBCount() * 512);

        } else {
            // Outside source-to-target mode the write runs on the common thread and this call
            // waits for it; power loss returns at once with no bytes processed.
            WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(byteData, LBA, LBCount, 10000);
            SCSIResult scsiResult = SCSIResult.scsiError;
            try {
                __IsWritingUsingOtherThreads = true;
                scsiResult = RunInCommonThread(command);
            } finally {
                __IsWritingUsingOtherThreads = false;
            }

            if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff) {
                return SCSIResultWithData.Create(scsiResult, 0);
            }

            result = command.Result();

            if (__WritingThread.IsChecksumBeingCalculated()) {
                __WritingThread.UpdateHashCalculation(command);
            }
            // byteData is returned to LargeByteArrayPool here, so the caller must not use the
            // array after this call.
            LargeByteArrayPool.Free(byteData);
        }

        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    @Override
    public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }
        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);

        try {
            __IsWritingUsingOtherThreads = true;
            RunInCommonThread(command);
        } finally {
            __IsWritingUsingOtherThreads = false;
        }

        SCSIResultWithData result = command.Result();

        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    /**
     * With useAtaDiskMode false the cache, the postponed-block bookkeeping and forwarding to
     * targets are all skipped; a good read still starts any planned read-ahead.
     */
    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadSectors(1, LBA, LBCount, mode, timeOut, false, false);
    }

    public CopyBuffer ReadSectorsIgnoringDiskMode(long LBA, int LBCount, IOMode mode, int timeOut, int allocationCount) throws ATADeviceException {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, false, false);
    }

    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadSectors(1, LBA, LBCount, mode, timeOut, true, false);
    }

    @Override
    public CopyBuffer ReadSectors(Block block, IOMode mode, int timeOut, boolean useReadLong) throws ATADeviceException {
        return ReadSectors(1, block.LBA(), block.LBCountAsInt(), mode, timeOut, true, useReadLong);
    }

    /**
     * A pending abort is cleared and reported as scsiAborted. In ATA disk mode the cache is tried
     * first, where a freed buffer counts as Postponed, and in host-only imaging a block the
     * listener already got is Postponed too. Otherwise the read runs on the common thread; success
     * starts the planned read-ahead, and any exception in the result is thrown as
     * ATADeviceException.
     */
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut,
                                  boolean useAtaDiskMode, boolean useReadLong) throws ATADeviceException {

        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }
        CopyBuffer copyBuffer;

        if (IsAborted()) {
            CancelAbortCurrentOperation();
            return new CopyBuffer(SCSIResultWithData.Create(SCSIResult.scsiAborted, 0));
        }

        if (useAtaDiskMode) {
            copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);

            if (copyBuffer != null) {
                if (copyBuffer.IsFree()) {
                    return new CopyBuffer(SCSIResultWithData.Create(SCSIResult.Postponed, 0));
                } else {
                    return copyBuffer;
                }
            }

            if (__Modes.contains(ATADiskMode.ImagingSourceToHost) && !__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {

                Block block = new Block(LBA, LBCount);
                Boolean wasBlockRead = __PostponedReadBlocks.get(block);
                __PostponedReadBlocks.remove(block);

                if (wasBlockRead != null && wasBlockRead) {
                    return new CopyBuffer(SCSIResultWithData.Create(SCSIResult.Postponed, 0));
                }
            }
        }

        ReadSectorsCommand command = __Factory.CreateReadSectorsCommand(useAtaDiskMode, LBA, LBCount, mode, timeOut, useReadLong, allocationCount);

        try {
            // The read-ahead thread holds this same lock while it runs its command, so the two
            // reads never overlap. The cache is checked again inside in case the read-ahead just
            // stored the block.
            synchronized (__ReadInCacheThread.Lock()) {
                if (useAtaDiskMode) {
                    copyBuffer = TryGetSectorsFromCache(LBA, LBCount, timeOut);
                    if (copyBuffer != null) {
                        return copyBuffer;
                    }
                }
                __IsReadingUsingCommonThread = true;
                SCSIResult scsiResult = RunInCommonThread(command);
                copyBuffer = ProcessReadingResult(command, LBA, LBCount, useAtaDiskMode);

                // On power loss or abort the read buffer goes back to CopyBufferManager and only a
                // status buffer is returned.
                if (scsiResult == SCSIResult.sourcePowerOff ||
                        scsiResult == SCSIResult.targetPowerOff ||
                        scsiResult == SCSIResult.scsiAborted) {
                    if (copyBuffer != null) {
                        CopyBufferManager.Instance().Free(copyBuffer);
                    }
                    return new CopyBuffer(SCSIResultWithData.Create(scsiResult, 0));
                }
            }
        } finally {
            __IsReadingUsingCommonThread = false;
        }

        if (copyBuffer.Result() != null) {
            if (copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk) {
                PerformReadingInCache(timeOut);
            }
            if (copyBuffer.Result().Exception() != null) {
                throw new ATADeviceException(copyBuffer.Result().Exception());
            }
        }

        return copyBuffer;
    }

    public abstract boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    public abstract boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);

    public void SetCommandFactory(IReadWriteCommandFactory factory) {
        __Factory = factory;
    }

    public IReadWriteCommandFactory GetCommandFactory() {
        return __Factory;
    }

    /**
     * Without a writing thread an empty map is returned.
     */
    public Map<Long, Integer> FlushSignatureFinderResults() {
        if (__WritingThread != null) {
            return __WritingThread.FlushSignatureFinderResults();
        }
        return new HashMap<Long, Integer>();
    }

    public void SetBlockReadInCacheListener(IBlockReceivedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        __BlockReadInCacheListener = listener;
    }

    public IBlockReceivedListener BlockReadInCacheListener() {
        return __BlockReadInCacheListener;
    }

    public void SetWritingMode(boolean value) {
        __IsWritingUsingOtherThreads = value;
    }

    @Override
    public void Stop() {
        StopAllThreads();
        Close(__DeviceHandle);
    }

    public void SetByteBufferUsageMode() {
        __IsInByteBufferUsageMode = true;
    }

    public void ClearByteBufferUsageMode() {
        __IsInByteBufferUsageMode = false;
    }

    public boolean IsInByteBufferUsageMode() {
        return __IsInByteBufferUsageMode;
    }

    public boolean IsInAnyImagingMode() {
        return __Modes.contains(ATADiskMode.ImagingSourceToTarget) ||
                __Modes.contains(ATADiskMode.ImagingSourceToHost);
    }

    public boolean IsInImagingSourceToTargetMode() {
        return __Modes != null && __Modes.contains(ATADiskMode.ImagingSourceToTarget);
    }

    public boolean IsInImagingSourceToHostMode() {
        return __Modes != null && __Modes.contains(ATADiskMode.ImagingSourceToHost);
    }

    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
        // following methods will stop their monitors by itself: WriteSetors and ReadSectors
    }

    /**
     * If method fails it's because there is no source or target
     */
    public SCSIResult GetPowerOnChannel() {
        // Target channels check their own channel's power and the source checks source power. A
        // false reading is repeated once before power loss is reported. A 1 ms sleep follows while
        // a read or write is in progress.
        boolean hasPower = false;
        if (__Channel.IsTarget()) {
            hasPower = GPIOMediator.Instance().DevicePower(__Channel.Index());

            if (!hasPower) {
                hasPower = GPIOMediator.Instance().DevicePower(__Channel.Index()); // twice
            }

            if (!hasPower) {
                return SCSIResult.targetPowerOff;
            }
        } else {
            hasPower = GPIOMediator.Instance().SourceDevicePower();

            if (!hasPower) {
                hasPower = GPIOMediator.Instance().SourceDevicePower(); // twice
            }

            if (!hasPower) {
                return SCSIResult.sourcePowerOff;
            }
        }

        // pause the previous command
        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(1);
        }
        return SCSIResult.scsiOk;
    }

    /**
     * In IDENTIFY data the serial number is bytes 20–39, the firmware revision 46–53 and the model
     * 54–93; ATA stores two characters per 16-bit word in swapped order, hence SwapWordBytes
     * before decoding with the default charset and trimming the padding.
     */
    public String SerialNumber() {
        byte[] serialNumberBytes = new byte[20];
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
        Helper.SwapWordBytes(serialNumberBytes);

        return new String(serialNumberBytes).trim();
    }

    public String Model() {
        byte[] bytes = new byte[40];
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);

        return new String(bytes).trim();
    }

    public String FirmwareRevision() {
        byte[] bytes = new byte[8];
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
        Helper.SwapWordBytes(bytes);

        return new String(bytes).trim();
    }

    /**
     * Returns an empty string when the model is empty, even if firmware and serial are not.
     */
    public String ToModelString() {
        String model = Model();
        if (model == null || model.isEmpty()) {
            return "";
        } else {
            return model + ", " + FirmwareRevision() + ", " + SerialNumber();
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (!(obj instanceof ATADisk)) {
            return false;
        } else {
            ATADisk other = (ATADisk) obj;

            result = other.Model().equals(Model())
                    && other.FirmwareRevision().equals(FirmwareRevision())
                    && other.SerialNumber().equals(SerialNumber());
        }
        return result;
    }

    public boolean MustUnreadableSectorsBeWritten() {
        return __UnreadableSectorsPattern.length() > 0;
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("pattern");
        }
        __UnreadableSectorsPattern = pattern;
    }

    public void ClearCaches() {
        // Locks the synchronized multimap on itself, as its wrapper does internally. Unlike
        // ClearAllCaches, it leaves __WritingCache and __PostponedReadBlocks as they are.
        synchronized (__ReadingCache) {
            __ReadingCache.clear();
        }

        synchronized (__SectorsToWrite) {
            __SectorsToWrite.clear();
        }

        AtolaLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
    }

    public abstract int DoReadSectors(ByteBuffer buffer, int allocationCount, boolean useAtaDiskMode,
                                      boolean useReadLong, long LBA, int LBCount,
                                      int timeout);

    public abstract int DoWriteSectors(ByteBuffer buffer, int LBCount, boolean useAtaDiskMode,
                                       long LBA, int timeout);

    public void EnableSignatureFinder(byte[] signatureTree) {
        if (signatureTree == null) {
            throw new IllegalArgumentException("signatureTree");
        }
        // Any finder already running is disabled before the new tree is installed.
        DisableSignatureFinder();

        if (__WritingThread != null) {
            __WritingThread.EnableSignatureFinder(signatureTree);
        }
    }

    public void DisableSignatureFinder() {
        if (__WritingThread != null) {
            __WritingThread.DisableSignatureFinder();
        }
    }

    /**
     * Setting scsiOk lets read-ahead run again; the stored result carries no LBA or count for
     * IsAlreadyReadBlock.
     */
    public void SetLastReadResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastReadResult = SCSIResultWithData.Create(result, 0);
    }

    public void SetLastWriteResult(SCSIResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }
        __LastWriteResult = SCSIResultWithData.Create(result, 0);
    }

    public SCSIResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public SCSIResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    @Override
    public void SetPower(boolean value) {
        if (!Channel().IsTarget()) {
            GPIOMediator.Instance().SetSourceDevicePower(value);
        }
    }

    /**
     * Source reads and writes are waited for first, then each target's, each wait capped at about
     * 500 ms. After that, all buffers owned by this disk and its three threads are freed and the
     * caches emptied.
     */
    public void FreeAllCopyBuffers() {
        // reading in cache, writing and common threads and __ReadingCache & __SectorsToWrite are processed here

        // wait operations for source
        WaitWhileReadingOrWriting();

        // wait operations for targets
        if (IsInAnyImagingMode()) {
            ATADisk[] targetDisks = GetTargetDisks(__ImagingTargetMask);
            for (ATADisk targetDisk : targetDisks) {
                targetDisk.WaitWhileReadingOrWriting();
            }
        }

        // unlock and free all buffers (including buffers from __ReadInCache, __SectorsToWrite and Writing thread)
        CopyBufferManager.Instance().FreeAll(this);
        CopyBufferManager.Instance().FreeAll(__ReadInCacheThread);
        CopyBufferManager.Instance().FreeAll(__WritingThread);
        CopyBufferManager.Instance().FreeAll(__CommonThread);
        ClearAllCaches();
    }

    /**
     * Returns after about 500 polls of 1 ms even if the disk is still busy.
     */
    public void WaitWhileReadingOrWriting() {
        // wait about 500 msec if reading/writing for safety
        int waitCount = 0;
        while ((IsDiskReading() || IsDiskWriting()) && waitCount < 500) {
            Helper.ThreadSleep(1);
            waitCount++;
        }
    }

    public byte ImagingTargetMask() {
        return __ImagingTargetMask;
    }

    /**
     * For example, mask 3 (two targets), host mode, and 3 calculators give 2 + 1 + 2 = 5.
     */
    public int ImagingTotalAllocationCount() {
        int targetCount = ImagingUnitTargetCount();
        int hostCount = __Modes.contains(ATADiskMode.ImagingSourceToHost) ? 1 : 0;
        int extraCalculatorCount = __ImagingCalculatorsCount > 0 ? __ImagingCalculatorsCount - 1 : 0;

        return targetCount + hostCount + extraCalculatorCount;
    }

    public int ImagingUnitTargetCount() {
        return Integer.bitCount(__ImagingTargetMask);
    }

    /**
     * A buffer already freed is refused; an equal Block already queued is replaced.
     */
    public void AddSectorsToWrite(Block block, CopyBuffer copyBuffer) {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }

        if (copyBuffer.IsFree()) {
            throw new IllegalArgumentException("copyBuffer.IsFree()");
        }

        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        __SectorsToWrite.put(block, copyBuffer);
    }

    public CopyBuffer TakeBlockFromReadCache(Block block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }

        // An empty cache returns null without the multimap lookup.
        if (__ReadingCache.isEmpty()) {
            return null;
        }

        return TakeOut(block);
    }

    /**
     * Runs only if the planned command has not run yet and the last read succeeded. The timeout
     * and flag are set before the notify, and the read-ahead thread checks the flag before it
     * waits, so the request is not lost.
     */
    public void PerformReadingInCache(int timeOut) {
        if (__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew()) {
            return;
        }

        if (!IsLastReadSuccessful()) {
            return;
        }
        __ReadInCacheThread.SetTimeout(timeOut);
        __ReadInCacheThread.SetReadingAllowed();
        synchronized (__ReadInCacheMonitor) {
            __ReadInCacheMonitor.notify();
        }
    }

    public void SetControllers(ATAController[] controllers) {
        if (controllers == null) {
            throw new IllegalArgumentException("controllers");
        }
        __Controllers = controllers;
    }

    /**
     * Lets code shared with the read-ahead thread tell whether it runs on that thread.
     */
    public boolean IsReadInCacheThread() {
        return Thread.currentThread() instanceof ReadInCacheThread;
    }

    public BlockWithData GetLastSectorForHexViewer() {
        // May be null: cleared after a failed read or outside imaging modes.
        return __LastReadSectorForHexViewer;
    }

    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    public abstract ATAResultWithData ReadNativeMaxAddress();

    @Override
    public String toString() {
        return Model() + " / " + SerialNumber();
    }

    /**
     * The 28-bit long read is tried only when SCT or LBA48 is unsupported and the LBA fits in 28
     * bits. If it fails, or is not tried, the SCT long read is used.
     */
    public ATAResultWithData ReadLong(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        boolean allowOldReadLong = !SCTSupported() || !LBA48Supported();
        if (allowOldReadLong && lba <= ATAConstants.MAX_LBA28) {
            ATAResultWithData res = ReadLongLBA28(lba, timeout);
            if (res.Result() == ATAResult.ataOk) {
                return res;
            }
        }

        return ReadLongSCT(lba, timeout);
    }

    /**
     * Builds 1024 random bytes and writes them as 2 sectors to the given LBA through the SCT
     * long-sector write.
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        Random random = new Random();
        byte[] data = new byte[1024];
        random.nextBytes(data);

        return WriteLongSCT(lba, data, 2, timeout);
    }

    /**
     * Any failure from WaitRDY is reported as ataRDYTimeout.
     */
    public ATAResult WaitBeforeReadWrite() {
        ATAResult waitRes = WaitRDY(5000);
        if (waitRes != ATAResult.ataOk) {
            return ATAResult.ataRDYTimeout;
        }
        return waitRes;
    }

    public String GetInformationId() {
        // The channel index, used in the names of the worker threads.
        return Integer.toString(Channel().Index());
    }

    public boolean IsBusy() {
        return false;
    }

    @Override
    public void Reset() {
        __Channel.Reset(__Location);
    }

    public int NativePortNumber() {
        return -1;
    }

    /**
     * Repeats one cycle: wait until reading is allowed, run the planned command once under
     * __ReadInCacheLock, and hand the result on by mode. IsReadingNow reports the allowed flag, so
     * it stays true from SetReadingAllowed until the end of that pass; the finally block clears it
     * even when the pass is skipped.
     */
    @SuppressWarnings("UnusedParameters")
    protected class ReadInCacheThread extends Thread {

        private volatile boolean __Stopped;
        private volatile boolean __IsReadingAllowed;
        private final Object __ReadInCacheLock;

        private ReadInCacheThread() {
            super("ReadInCache - " + GetInformationId());
            __Stopped = false;
            __IsReadingAllowed = false;
            __ReadInCacheLock = new Object();
        }

        /**
         * ReadSectors locks on this too, so a read on the common thread and a read-ahead never run
         * at the same time.
         */
        private Object Lock() {
            return __ReadInCacheLock;
        }

        /**
         * In source-to-target mode the block goes into the cache, where the source's ReadSectors
         * takes it and forwards it to targets. In host mode the listener gets it directly and its
         * postponed entry, if any, becomes true. Standard mode also caches it. __LastReadResult
         * then takes the command's result.
         */
        private void PutBlockToReadCache(Block block, CopyBuffer result) {
            if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                __ReadingCache.put(block, result);
            } else if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
                if (result == null) {
                    throw new UnsupportedOperationException("CopyBuffer.Result() == null");
                }

                if (__PostponedReadBlocks.containsKey(block)) {
                    __PostponedReadBlocks.put(block, true);
                }

                __BlockReadInCacheListener.Received(result, block);
            }
            if (__Modes.contains(ATADiskMode.Standard)) {
                __ReadingCache.put(block, result);
            }

            __LastReadResult = result.Result();

            RefreshHexViewerSector(result, block.LBA());
        }

        /**
         * The flag is checked before each wait, and the 5-second wait re-checks it. Each pass of
         * the loop also stops the hex viewer timer, so the first read after idle refreshes the
         * copy at once.
         */
        private void WaitReadInCacheMonitor() throws InterruptedException {
            synchronized (__ReadInCacheMonitor) {
                while (!__IsReadingAllowed) {
                    __ReadInCacheMonitor.wait(5000);
                    if (__LastReadSectorUpdateTimer.isRunning()) {
                        __LastReadSectorUpdateTimer.stop();
                    }
                }
            }
        }

        /**
         * Setting the allowed flag too makes WaitReadInCacheMonitor return, so run can see
         * __Stopped and exit.
         */
        public void Stop() {
            __Stopped = true;
            __IsReadingAllowed = true;
        }

        /**
         * Changes the shared planned command, so it must be called after SetPlannedReadingCommand
         * has created it.
         */
        public void SetTimeout(int timeOut) {
            __PlannedCacheReadCommand.SetTimeout(timeOut);
        }

        public void SetReadingAllowed() {
            __IsReadingAllowed = true;
        }

        public boolean IsReadingNow() {
            return __IsReadingAllowed;
        }

        public void run() {
            // Every continue inside the try still goes through the finally block, so a skipped
            // pass also marks the command old and clears the allowed flag.
            while (!__Stopped) {

                try {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex) {
                    return;
                }

                if (__Stopped) {
                    break;
                }

                if (__PlannedCacheReadCommand == null ||
                        !__PlannedCacheReadCommand.IsNew()) {
                    continue;
                }

                Block block = new Block(__PlannedCacheReadCommand.LBA(),
                        __PlannedCacheReadCommand.LBCount());

                try {

                    synchronized (__ReadInCacheLock) {

                        // In imaging modes a block equal to the one last read by ReadSectors is
                        // not read again.
                        if ((IsAlreadyReadBlock(__PlannedCacheReadCommand.LBA(),
                                __PlannedCacheReadCommand.LBCount())) && IsInAnyImagingMode()) {
                            continue;
                        }

                        if (!IsLastReadSuccessful()) {
                            continue;
                        }

                        __PlannedCacheReadCommand.run();

                        // A stop during the read returns without caching; the finally block still
                        // marks the command old.
                        if (__Stopped) {
                            return;
                        }

                        CopyBuffer result = __PlannedCacheReadCommand.Result();

                        PutBlockToReadCache(block, result);
                    }

                } catch (Exception e) {

                    // If the command produced a result, the error is only logged and that result
                    // is not stored. Otherwise a one-unit buffer owned by this thread, marked
                    // scsiLinuxDeviceDisabled, is stored, so a reader waiting on the block gets a
                    // failure rather than a timeout.
                    CopyBuffer operationResult = __PlannedCacheReadCommand.Result();

                    try {
                        if (operationResult != null) {
                            AtolaLogger.WriteError("ReadInCache: " + e.getMessage());

                        } else {
                            CopyBuffer exceptionBuffer =
                                    CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
                            exceptionBuffer.Setup(SCSIResultWithData.Create(
                                    SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
                            PutBlockToReadCache(block, exceptionBuffer);
                        }
                    } catch (CopyBufferAllocationException ex) {
                        AtolaLogger.WriteCritical(ex);
                    }
                } finally {
                    // The command is marked old and the flag cleared on every path, so
                    // IsReadingNow turns false and waiting callers move on.
                    if (__PlannedCacheReadCommand != null) {
                        __PlannedCacheReadCommand.MakeOld();
                    }
                    __IsReadingAllowed = false;
                }
            }
        }
    }
}

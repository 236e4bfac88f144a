/*
 * Runs the port 0 source disk through several scenarios: cached read-ahead, direct writes,
 * disk-to-disk imaging onto ports 1 to 3, imaging to the host, hashing, signature search, and
 * abort and power loss. Wire lays a seeded random source image and three target images. Each image
 * is one block longer than the four imaged blocks. Unwire stops everything and checks that all
 * eight native copy buffers are free again, so a test that leaks a buffer fails there. Image
 * drives the loop that several tests share: read a block on the source, plan the next block, then
 * let each target write it.
 */
package DalmeTix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.AHCI.SataBench;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.ReadingState;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;

import Hashing.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.ExtendedDigest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Imaging jobs of ATADisk on the libAHCI stand-in: source on port 0, targets on the other three ports (mask 0b111).
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ImagingTest
{
    /**
     * Sectors per block. Every read, plan and write in these tests moves one block of 256 sectors,
     * 131072 bytes.
     */
    private static final int N = 256;
    /**
     * Blocks that are imaged and checked. The images hold one block more, because Image always
     * plans a read-ahead of the block after the one it reads, up to block BLOCKS itself.
     */
    private static final int BLOCKS = 4;
    /**
     * The index is the port: 0 is the source, 1 to 3 are the targets.
     */
    private final AHCIDisk[] __Disks = new AHCIDisk[4];
    private AHCIController __Controller;
    private byte[] __Source;

    @BeforeEach
    public void Wire() throws Exception
    {
        // Resets the GPIO input to power=0xF. The abort test later changes it to 0xE and expects
        // the source to report power loss.
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xF");
        for (int port = 1; port < 4; port++)
        {
            SataBench.LayImage(port, (BLOCKS + 1) * N);
        }
        __Source = new byte[(BLOCKS + 1) * N * 512];
        // Seed 5 gives the same source bytes on every run, so a failing comparison can be
        // reproduced.
        new Random(5).nextBytes(__Source);
        Files.write(SataBench.Image(0), __Source);
        __Controller = SataBench.Controller();
        for (int i = 0; i < 4; i++)
        {
            __Disks[i] = SataBench.Disk(__Controller.Channel(i));
        }
        __Disks[0].SetControllers(new ATAController[] { __Controller });
    }

    @AfterEach
    public void Unwire() throws Exception
    {
        for (AHCIDisk disk : __Disks)
        {
            disk.Stop();
        }
        __Controller.Close();
        SataBench.Clear();
        for (int i = 0; i < 8; i++)
        {
            // This runs after the disks are stopped, the controller is closed and the bench is
            // cleared, so it catches any native buffer a test left allocated.
            assertTrue(CopyBufferManager.Instance().NativeBuffer(i).IsFree(), "native buffer " + i);
        }
    }

    private static byte[] Bytes(CopyBuffer buffer)
    {
        return Helper.GetBytesFromByteBuffer(buffer.Buffer(), buffer.Size());
    }

    private byte[] Source(long lba, int count)
    {
        // Byte slice of the seeded source for sectors lba to lba+count-1. For example, Source(N,
        // N) is bytes 131072 to 262143.
        return Arrays.copyOfRange(__Source, (int) lba * 512, (int) (lba + count) * 512);
    }

    private void StartImaging(String pattern, boolean calculateHash, HashType... types)
    {
        for (AHCIDisk disk : __Disks)
        {
            // Every disk, the source included, gets the same mode, target mask, pattern and hash
            // list. Only port 1 computes hashes, so the hash test reads its state from __Disks[1].
            disk.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToTarget), (byte) 0b111, pattern,
                    calculateHash && disk == __Disks[1], (byte) types.length, new ArrayList<HashType>(List.of(types)));
        }
        // The source's last read result must be scsiOk before imaging starts. The abort test sets
        // it again after an abort, before planning another read.
        __Disks[0].SetLastReadResult(SCSIResult.scsiOk);
    }

    private void Image(int fromBlock, int toBlock) throws Exception
    {
        // For example, Image(0, 2) reads lba 0 and 256 and plans lba 256 and 512. The block after
        // the range is therefore already planned when it returns.
        for (long lba = fromBlock * N; lba < toBlock * N; lba += N)
        {
            __Disks[0].ReadSectors(lba, N, IOMode.DMA, 20000);
            // Plans the next block while the targets write this one, so the next ReadSectors can
            // be served from the read cache.
            __Disks[0].PlanReadingInCache(true, ATADeviceLocation.dlMaster, lba + N, N, IOMode.DMA, 20000, false);
            for (int t = 1; t < 4; t++)
            {
                // Targets get an empty array: in ImagingSourceToTarget mode the bytes they write
                // come from the source's read. Each write must still report scsiOk.
                assertEquals(SCSIResult.scsiOk, __Disks[t].WriteSectors(new byte[0], lba, N).SCSIResult());
            }
        }
        for (int t = 1; t < 4; t++)
        {
            // Target writes finish in the background. Polling until each target stops writing
            // makes sure its image file is complete before the caller reads it.
            while (__Disks[t].FlushDiskToDiskCopyModeState().IsWritingNow())
            {
                Thread.sleep(1);
            }
        }
    }

    @Test
    public void ReadAheadServesThePlannedBlockFromTheCache() throws Exception
    {
        AHCIDisk source = __Disks[0];
        // Reads block 0 first so that the block 1 plan below is a read-ahead. The returned buffer
        // is freed at once.
        CopyBufferManager.Instance().Free(source.ReadSectors(0, N, IOMode.DMA, 20000));
        source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, N, N, IOMode.DMA, 20000, false);
        assertEquals(ReadingState.Finished, source.WaitReadingWithRarePowerChecks());
        try (RandomAccessFile image = new RandomAccessFile(SataBench.Image(0).toFile(), "rw"))
        {
            // Zeroes block 1 in the source image after it was cached. The next read still returns
            // the seeded bytes, which shows it came from the cache and not from the disk.
            image.seek(N * 512);
            image.write(new byte[N * 512]);
        }
        CopyBuffer cached = source.ReadSectors(N, N, IOMode.DMA, 20000);
        assertArrayEquals(Source(N, N), Bytes(cached));
        CopyBufferManager.Instance().Free(cached);

        source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, 2 * N, N, IOMode.DMA, 20000, false);
        source.WaitReadingWithRarePowerChecks();
        // Takes the cached block directly instead of going through ReadSectors.
        CopyBuffer taken = source.TakeBlockFromReadCache(new Block(2 * N, N));
        assertArrayEquals(Source(2 * N, N), Bytes(taken));
        CopyBufferManager.Instance().Free(taken);

        source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, 3 * N, N, IOMode.DMA, 20000, false);
        source.WaitReadingWithRarePowerChecks();
        // After ClearCaches the planned block 3 is gone, so taking it gives null.
        source.ClearCaches();
        assertNull(source.TakeBlockFromReadCache(new Block(3 * N, N)));
        source.FreeAllCopyBuffers();
    }

    @Test
    public void WritesFromAByteBufferReachTheDiskAndFailedWritesThrow() throws Exception
    {
        AHCIDisk target = __Disks[1];
        // Direct buffer holding block 0 of the source. The indexed bulk put leaves the buffer's
        // position at 0.
        ByteBuffer data = ByteBuffer.allocateDirect(N * 512).put(0, Source(0, N));
        WriteSectorsCommand command = target.CreateWriteSectorsCommand(data, 0, N, 20000);
        // run() executes the write on the test thread, so its result is ready on the next line.
        command.run();
        assertEquals(SCSIResult.scsiOk, command.Result().SCSIResult());
        // Only the first N sectors of port 1's image are compared; the rest keeps what Wire laid.
        assertArrayEquals(Source(0, N), Arrays.copyOf(Files.readAllBytes(SataBench.Image(1)), N * 512));
        // A 4097-sector write must throw ATADeviceException instead of returning a result.
        assertThrows(ATADeviceException.class, () -> target.WriteSectors(new byte[4097 * 512], 0, 4097));
    }

    @Test
    public void DiskToDiskImagingWritesTheSourceAndTheUnreadablePattern() throws Exception
    {
        // One bad sector inside block 1 (lba 261) and one inside block 2 (lba 517).
        __Disks[0].MakeBadSCT(N + 5, 20000);
        __Disks[0].MakeBadSCT(2 * N + 5, 20000);
        StartImaging("0", false, HashType.MD5);
        Image(0, 2);
        for (AHCIDisk disk : __Disks)
        {
            // Every disk gets the empty pattern before blocks 2 and 3 are imaged.
            disk.ChangeDiskToDiskCopyUnreadablePattern("");
        }
        Image(2, BLOCKS);
        __Disks[0].FreeAllCopyBuffers();

        byte[] expected = Source(0, BLOCKS * N);
        // With pattern "0", all of block 1, not only lba 261, is expected as zero bytes 131072 to
        // 262143.
        Arrays.fill(expected, N * 512, 2 * N * 512, (byte) 0);
        // With the empty pattern, block 2 is expected to hold SataBench.SectorData for each of its
        // sectors, not the source bytes.
        for (int lba = 2 * N; lba < 3 * N; lba++)
        {
            System.arraycopy(SataBench.SectorData(lba), 0, expected, lba * 512, 512);
        }
        for (int port = 1; port < 4; port++)
        {
            byte[] image = Files.readAllBytes(SataBench.Image(port));
            // Every target must match. Bytes past the four blocks are not compared.
            assertArrayEquals(expected, Arrays.copyOf(image, BLOCKS * N * 512), "port " + port);
        }
    }

    @Test
    public void ImagingToTheHostDeliversEveryBlockOnce() throws Exception
    {
        AHCIDisk source = __Disks[0];
        Map<Long, byte[]> streamed = new ConcurrentHashMap<Long, byte[]>();
        // The listener keeps the bytes of each good block, keyed by LBA, and frees every buffer it
        // is handed, good or not.
        source.SetBlockReadInCacheListener((buffer, block) ->
        {
            if (buffer.Result().SCSIResult() == SCSIResult.scsiOk)
            {
                streamed.put(block.LBA(), Bytes(buffer));
            }
            CopyBufferManager.Instance().Free(buffer);
        });
        // Host mode with target mask 0.
        source.InitializeImagingParameters(EnumSet.of(ATADiskMode.ImagingSourceToHost), (byte) 0, "0", false, (byte) 1,
                new ArrayList<HashType>(List.of(HashType.MD5)));
        source.SetLastReadResult(SCSIResult.scsiOk);
        for (long lba = 0; lba < BLOCKS * N; lba += N)
        {
            // The plan comes before the read in each iteration, unlike in Image, and passes false
            // as its first argument.
            source.PlanReadingInCache(false, ATADeviceLocation.dlMaster, lba + N, N, IOMode.DMA, 20000, false);
            CopyBuffer buffer = source.ReadSectors(lba, N, IOMode.DMA, 20000);
            // A Postponed read means the block went to the listener instead, which must already
            // hold the seeded bytes.
            if (buffer.Result().SCSIResult() == SCSIResult.Postponed)
            {
                assertArrayEquals(Source(lba, N), streamed.get(lba));
            }
            else
            {
                // A block returned directly must not also have been streamed, so each block
                // arrives exactly one way.
                assertFalse(streamed.containsKey(lba));
                assertArrayEquals(Source(lba, N), Bytes(buffer));
                CopyBufferManager.Instance().Free(buffer);
            }
        }
        // Blocks 1 and 3 (lba 256 and 768) are expected through the listener, and blocks 0 and 2
        // directly.
        assertEquals(Set.of((long) N, 3L * N), streamed.keySet());
        source.FreeAllCopyBuffers();
    }

    /**
     * Turns a saved checksum state into its final digest. It calls ChecksumCalculator's private
     * static DecodeState through reflection to rebuild a BouncyCastle digest from the state bytes,
     * then doFinal writes getDigestSize() bytes into the result.
     */
    private static byte[] Finish(HashType type, ChecksumCollection states) throws Exception
    {
        Method decode = ChecksumCalculator.class.getDeclaredMethod("DecodeState", HashType.class, byte[].class);
        decode.setAccessible(true);
        ExtendedDigest digest = (ExtendedDigest) decode.invoke(null, type, states.State(type).State());
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }

    @Test
    public void HashingGivesTheDigestOfTheImagedAndOfTheWrittenData() throws Exception
    {
        // All hash types in HashType.values() order. The restored state array below follows the
        // same order.
        ArrayList<HashType> types = new ArrayList<HashType>(List.of(HashType.values()));
        StartImaging("0", true, HashType.values());
        Image(0, 2);
        // Snapshot of port 1's hash state after blocks 0 and 1.
        ChecksumCollection interrupted = __Disks[1].GetChecksumCalculationState();
        // Initializes the job again and then loads the snapshot back, one state per type. Port 1's
        // final hash covers all four blocks only if the restore carries over blocks 0 and 1.
        StartImaging("0", true, HashType.values());
        __Disks[1].UpdateChecksumCalculationState(
                types.stream().map(type -> interrupted.State(type).State()).toArray(byte[][]::new));
        Image(2, BLOCKS);
        ChecksumCollection imaged = __Disks[1].GetHashSetStandardMode();
        __Disks[0].FreeAllCopyBuffers();

        AHCIDisk disk = __Disks[2];
        // Port 2 in Standard mode hashes the data its own WriteSectors calls write.
        disk.InitializeImagingParameters(EnumSet.of(ATADiskMode.Standard), (byte) 0, "0", true, (byte) 1, types);
        disk.WriteSectors(Source(0, N), 0, N);
        disk.WriteSectors(Source(N, N), N, N);
        ChecksumCollection written = disk.GetHashSetStandardMode();
        for (HashType type : types)
        {
            // Inserts a hyphen after SHA to form the JDK algorithm name, leaving MD5 unchanged.
            // digest() resets the instance, so one instance serves both assertions.
            MessageDigest digest = MessageDigest.getInstance(type.name().replace("SHA", "SHA-"));
            // The imaged hash must equal one pass over blocks 0 to 3; the written hash must equal
            // one pass over blocks 0 and 1.
            assertArrayEquals(digest.digest(Source(0, BLOCKS * N)), Finish(type, imaged), type.name());
            assertArrayEquals(digest.digest(Source(0, 2 * N)), Finish(type, written), type.name());
        }
    }

    @Test
    public void SignatureFinderReportsThePlantedSignatures() throws Exception
    {
        // Each entry is a length byte followed by that many bytes. Entry 0 is JPEG at indices 1 to
        // 4, and entry 1 is PDF at indices 6 to 8.
        byte[] tree = { 4, 'J', 'P', 'E', 'G', 3, 'P', 'D', 'F' };
        // Plants PDF at the start of sector 3 and JPEG at the start of sector 519 (2*N+7). The
        // source image is then rewritten so the disk sees them.
        System.arraycopy(tree, 6, __Source, 3 * 512, 3);
        System.arraycopy(tree, 1, __Source, (2 * N + 7) * 512, 4);
        Files.write(SataBench.Image(0), __Source);
        StartImaging("0", false, HashType.MD5);
        __Disks[1].EnableSignatureFinder(tree);
        Image(0, BLOCKS);
        // Results map each hit's LBA to its entry index: 3 to 1 and 519 to 0.
        assertEquals(Map.of(3L, 1, 2L * N + 7, 0), __Disks[1].FlushSignatureFinderResults());
        __Disks[1].DisableSignatureFinder();
        __Disks[0].FreeAllCopyBuffers();
    }

    @Test
    public void AbortAndPowerLossEndTheReadAndFreeTheBuffers() throws Exception
    {
        AHCIDisk source = __Disks[0];
        // the source's reads hold both DMA buffers of port 0: its next read waits for one
        CopyBufferManager.Instance().AllocateNativeBuffer(1, source, 0);
        CopyBufferManager.Instance().AllocateNativeBuffer(1, source, 0);
        // After ThreadSleep(300), another thread aborts the read that is blocked on a buffer, and
        // the read must end as scsiAborted.
        new Thread(() -> { Helper.ThreadSleep(300); source.AbortCurrentOperation(); }).start();
        assertEquals(SCSIResult.scsiAborted, source.ReadSectors(0, N, IOMode.DMA, 20000).Result().SCSIResult());

        StartImaging("0", false, HashType.MD5);
        source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, N, N, IOMode.DMA, 20000, false);
        // The abort comes right after planning. The wait must still report Finished, and the disk
        // must no longer be aborted afterwards.
        source.AbortCurrentOperation();
        assertEquals(ReadingState.Finished, source.WaitReadingWithRarePowerChecks());
        assertFalse(source.IsAborted());

        source.SetLastReadResult(SCSIResult.scsiOk);
        source.PlanReadingInCache(true, ATADeviceLocation.dlMaster, N, N, IOMode.DMA, 20000, false);
        // Changing the power input from 0xF to 0xE while the planned read runs must end the wait
        // with SourcePoweredOff.
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xE");
        assertEquals(ReadingState.SourcePoweredOff, source.WaitReadingWithRarePowerChecks());
        source.FreeAllCopyBuffers();
    }
}

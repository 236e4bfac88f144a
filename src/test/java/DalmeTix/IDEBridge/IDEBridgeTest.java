/*
 * Tests the bridge's disk through IDEBridgeController and IDEBridgeChannel against a disk image
 * file: discovery and identify, DMA and PIO reads, LBA48 addressing above 2^28, writes, verify
 * errors, LUN data, a vanished disk, reset, and abort. SetUp gives each test a freshly laid
 * 4096-sector image and a newly found disk, and TearDown stops that disk and removes the image and
 * GPIO inputs. The package-level IMAGE, LayImage, Laid and Read are shared with
 * IDEBridgeSlaveTest.
 */
package DalmeTix.IDEBridge;

import DalmeTix.AHCI.SataBench;
import DalmeTix.ATAController;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizer;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The USB-to-IDE bridge on the libIDEBridge stand-in with its disk on the master: an LBA28 disk of SECTORS sectors,
 * or a sparse LBA48 disk above 2^28 sectors.
 */
public class IDEBridgeTest
{
    /**
     * Image file named by IDEBRIDGE_IMAGE; package-private so the slave test can use it.
     */
    static final Path IMAGE = Paths.get(System.getenv("IDEBRIDGE_IMAGE"));
    private static final long SECTORS = 4096;
    /**
     * 2^28 = 268435456 plus 4096 gives 268439552 sectors, beyond LBA28 reach.
     */
    private static final long LBA48_SECTORS = 0x10000000L + SECTORS;
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private IDEBridgeController __Controller;
    private IDEBridgeDisk __Disk;

    /** Lays the image: size sectors, of which count from lba hold SataBench.SectorData, the rest zeros (sparse). */
    static void LayImage(long size, long lba, int count) throws Exception
    {
        Files.createDirectories(IMAGE.getParent());
        try (RandomAccessFile file = new RandomAccessFile(IMAGE.toFile(), "rw"))
        {
            // Truncating to zero first drops earlier content, so everything outside
            // lba..lba+count-1 reads as zeros once the file is lengthened.
            file.setLength(0);
            // For the LBA48 disk this is 268439552 × 512 = 137441050624 bytes; lengthening writes
            // no data, so a filesystem with sparse files stores little of it.
            file.setLength(size * 512);
            // lba * 512 is long arithmetic, so offsets beyond 2^31 are reached.
            file.seek(lba * 512);
            file.write(Laid(lba, count));
        }
    }

    /** The laid content of count sectors from lba. */
    static byte[] Laid(long lba, int count)
    {
        ByteBuffer data = ByteBuffer.allocate(count * 512);
        for (int i = 0; i < count; i++)
        {
            data.put(SataBench.SectorData(lba + i));
        }
        return data.array();
    }

    /** Reads count sectors from lba; the data read (null when the read failed) and frees the buffer. */
    static byte[] Read(IDEBridgeDisk disk, long lba, int count, IOMode mode) throws Exception
    {
        CopyBuffer buffer = disk.ReadSectors(lba, count, mode, 20000);
        byte[] data = null;
        // Only a successful read is copied out; any other result gives null, which the tests
        // assert for failures.
        if (buffer.Result().SCSIResult() == SCSIResult.scsiOk)
        {
            data = new byte[count * 512];
            buffer.Buffer().get(0, data);
        }
        // Freed in every case, failed reads included.
        CopyBufferManager.Instance().Free(buffer);
        return data;
    }

    /** The bridge wired as discovery wires it, with the disk it finds installed. */
    private void FindDisk()
    {
        // A new controller each time, so calling FindDisk again after re-laying the image
        // identifies the disk afresh.
        __Controller = new IDEBridgeController();
        __Controller.Channels().add(new IDEBridgeChannel(__Controller));
        __Disk = __Controller.FindSourceDisk();
        __Controller.Channels().get(0).SetMasterDevice(__Disk);
    }

    @BeforeEach
    public void SetUp() throws Exception
    {
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xF");
        LayImage(SECTORS, 0, (int) SECTORS);
        FindDisk();
    }

    @AfterEach
    public void TearDown() throws Exception
    {
        // The disk is stopped before its image goes; deleteIfExists is used because some tests
        // delete the image themselves.
        __Disk.Stop();
        SataBench.Clear();
        Files.deleteIfExists(IMAGE);
    }

    @Test
    public void DiscoveryFindsTheBridgeAndIdentifyGivesTheDisk() throws Exception
    {
        // Discovery runs on a real recognizer, and the first bridge controller it returns is
        // taken; get() fails the test if there is none.
        ATAController bridge = Arrays.stream(new DQ77KBRecognizer().FindDrives())
            .filter(c -> c instanceof IDEBridgeController).findFirst().get();
        IDEBridgeDisk disk = ((IDEBridgeController) bridge).FindSourceDisk();
        assertEquals(MASTER, disk.Location());
        assertEquals("EMU IDE DISK", disk.Model());
        assertEquals("EMU-IDE-MASTER", disk.SerialNumber());
        assertEquals(SECTORS, disk.SectorCount());
        // 4096 sectors fit LBA28, so LBA48 is reported unsupported.
        assertFalse(disk.LBA48Supported());
        // This disk is separate from __Disk and is stopped here.
        disk.Stop();

        // lsusb lists the bridge only while it has a disk image
        Files.delete(IMAGE);
        assertTrue(Arrays.stream(new DQ77KBRecognizer().FindDrives()).noneMatch(c -> c instanceof IDEBridgeController));
    }

    @Test
    public void ReadInDmaAndPioModesAndPastTheEnd() throws Exception
    {
        assertArrayEquals(Laid(10, 300), Read(__Disk, 10, 300, IOMode.DMA));
        assertArrayEquals(Laid(10, 300), Read(__Disk, 10, 300, IOMode.PIO)); // in commands of 256 and 44 sectors
        // 4088 + 16 runs to 4103, past the last LBA 4095, so both modes give null.
        assertNull(Read(__Disk, SECTORS - 8, 16, IOMode.DMA));
        assertNull(Read(__Disk, SECTORS - 8, 16, IOMode.PIO));
    }

    @Test
    public void Lba48DiskIsReadAndVerifiedAbove28Bits() throws Exception
    {
        // 0x10000000 + 100 = 268435556, above the LBA28 maximum of 268435455, so only LBA48
        // commands can address it.
        long lba = 0x10000000L + 100;
        // Only the 300 sectors from lba hold data; the rest of the image is zeros.
        LayImage(LBA48_SECTORS, lba, 300);
        // The disk from SetUp was identified on the 4096-sector image, so it is found again on the
        // new one.
        FindDisk();
        assertTrue(__Disk.LBA48Supported());
        assertEquals(LBA48_SECTORS, __Disk.SectorCount());
        assertArrayEquals(Laid(lba, 300), Read(__Disk, lba, 300, IOMode.DMA));
        assertArrayEquals(Laid(lba, 300), Read(__Disk, lba, 300, IOMode.PIO));
        // Verify with a short count of 300 also works above 2^28.
        assertTrue(__Disk.VerifySectors(MASTER, lba, (short) 300).IsOK());
        // 268439544 + 16 passes the end at 268439552.
        assertFalse(__Disk.VerifySectors(MASTER, LBA48_SECTORS - 8, (short) 16).IsOK());
    }

    @Test
    public void WriteReachesTheImage() throws Exception
    {
        byte[] data = Laid(5000, 16);
        assertEquals(SCSIResult.scsiOk, __Disk.WriteSectors(data.clone(), 100, 16).SCSIResult());
        // Bytes 51200 up to 59392 of the image file are sectors 100–115.
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(IMAGE), 100 * 512, 116 * 512));
    }

    @Test
    public void VerifyFailsPastTheEndWithTheDriveStatus() throws Exception
    {
        // 300 sectors from LBA 0 lie within the 4096.
        assertTrue(__Disk.VerifySectors(MASTER, 0, (short) 300).IsOK());
        ATAResultWithData result = __Disk.VerifySectors(MASTER, SECTORS - 8, (short) 16);
        assertEquals(ATAResult.ataERR, result.Result());
        assertEquals(0x1051, result.Feature()); // error IDNF, status ERR
    }

    @Test
    public void LunDataShowsTheMasterPresentAndTheEmptySlaveAbsent() throws Exception
    {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Disk.Channel();
        // The image supplies only the master, so identify on the slave finds nothing.
        assertEquals(ATAIdentifyStatus.idsNotDetected, channel.IdentifyDevice(ATADeviceLocation.dlSlave, 20000).Status());
        byte[] luns = new byte[24];
        // GetLunInfo fills 24 bytes, with the master's entry from byte 0 and the slave's from byte
        // 12; presence is in bit 0 of each.
        channel.MSCBOTDevice().GetLunInfo(luns);
        assertEquals(1, luns[0] & 0x01);
        assertEquals(0, luns[12] & 0x01);
    }

    @Test
    public void IsDeviceAttachedAndAGoneDiskFailsReadsAndWrites() throws Exception
    {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Disk.Channel();
        assertTrue(channel.IsDeviceAttached());

        // the disk is gone: the bridge starts again without it
        Files.delete(IMAGE);
        // A channel created after the image is gone sees no device. It is not added to the
        // controller's Channels, and __Disk keeps its original channel.
        IDEBridgeChannel restarted = new IDEBridgeChannel(__Controller);
        assertFalse(restarted.IsDeviceAttached());
        // __Disk, found before the deletion, now fails reads (null) and writes alike.
        assertNull(Read(__Disk, 0, 16, IOMode.DMA));
        assertEquals(SCSIResult.scsiError, __Disk.WriteSectors(Laid(0, 16), 0, 16).SCSIResult());
    }

    @Test
    public void ResetAfterAFailedReadLeavesTheDiskReady() throws Exception
    {
        assertNull(Read(__Disk, SECTORS - 8, 16, IOMode.DMA));
        // The failed read past the end leaves the Error bit set in the status.
        assertTrue(__Disk.ReadStatusImmediate().Error);
        // Reset clears it; the drive must then be ready within 20000 and read normally.
        __Disk.Reset();
        assertEquals(ATAResult.ataOk, __Disk.Channel().WaitRDY(MASTER, 20000));
        assertFalse(__Disk.ReadStatusImmediate().Error);
        assertArrayEquals(Laid(0, 16), Read(__Disk, 0, 16, IOMode.DMA));
    }

    @Test
    public void AbortStopsABridgeReadAndLeavesTheBridgeUsable() throws Exception
    {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Disk.Channel();
        byte[] data = new byte[16 * 512];
        // The abort is set before any read starts, so the next read is the one cancelled.
        channel.AbortCurrentOperation();
        assertEquals(ATAResult.ataUserAborted, channel.ReadSectors(__Disk, 0, 16, data, 20000).Result());
        // The aborted read clears the flag, so the following read runs normally.
        assertFalse(channel.IsAborted());
        assertEquals(ATAResult.ataOk, channel.ReadSectors(__Disk, 0, 16, data, 20000).Result());
        assertArrayEquals(Laid(0, 16), data);
    }
}

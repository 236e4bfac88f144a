/*
 * Builds a PCIe controller with one channel on SCSI image x and checks the source disk that
 * FindSourceDisk returns. It must report its model, sector count and OS device id, read the last
 * 256 sectors and write two sectors. A disk on a device with no image must fail its read with
 * scsiLinuxDeviceDisabled. LayDisk and Clear run once for the class: they lay the image and the
 * folder tree before all tests and remove them after, deepest folder first, since Files.delete
 * needs empty directories.
 */
package DalmeTix.PciExpress;

import static DalmeTix.AHCI.SataBench.SectorData;
import static DalmeTix.SCSI.ScsiBench.ImageSector;
import static DalmeTix.SCSI.ScsiBench.Sector;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ScsiBench;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The PCIe SSD on libAHCI's secondary controller, its data on /dev/sdx through the libSCSI stand-in.
 */
public class PciExpressTest
{
    private static final long SECTORS = 1000;

    /** The device's sysfs folder as AppleSSDRecognizer hands it over: SCSI host 5. */
    private static final Path FOLDER = Paths.get(System.getenv("STUBS_DIR"), "pcie");

    private static PciExpressController __Controller;

    @BeforeAll
    public static void LayDisk() throws Exception
    {
        ScsiBench.LayImage("x", SECTORS);
        // Creates the nested folders host5/target5:0:0 under the folder that the channel is given.
        Files.createDirectories(FOLDER.resolve("host5/target5:0:0"));
        __Controller = new PciExpressController(0xF0000000L);
        __Controller.Channels().add(new PciExpressChannel(__Controller, "x", FOLDER.toString()));
    }

    @AfterAll
    public static void Clear() throws Exception
    {
        ScsiBench.Clear("x");
        Files.delete(FOLDER.resolve("host5/target5:0:0"));
        Files.delete(FOLDER.resolve("host5"));
        Files.delete(FOLDER);
    }

    @Test
    public void SourceDiskIdentifiesReadsAndWrites() throws Exception
    {
        PciExpressDisk disk = __Controller.FindSourceDisk();
        assertEquals("EMU ATA DISK", disk.Model());
        assertEquals(SECTORS, disk.SectorCount());
        assertEquals(5, disk.OSDeviceId());

        // Reads lba 744 to 999, the disk's last 256 sectors, so index 255 of the buffer is lba
        // 999.
        CopyBuffer read = disk.ReadSectors(SECTORS - 256, 256, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        assertArrayEquals(SectorData(SECTORS - 1), Sector(read, 255));
        CopyBufferManager.Instance().Free(read);

        byte[] data = new byte[2 * 512];
        Arrays.fill(data, (byte)0x5A);
        // Writes lba 30 and 31 from a copy of the array. The local array is then compared with
        // sector 31 of the image.
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data.clone(), 30L, 2).SCSIResult());
        assertArrayEquals(Arrays.copyOf(data, 512), ImageSector("x", 31L));
    }

    @Test
    public void ReadOfAMissingDeviceIsDeviceDisabled() throws Exception
    {
        // /dev/sdw has no image
        PciExpressDisk disk = new PciExpressDisk(__Controller.Channel(), "w", 5);

        CopyBuffer read = disk.ReadSectors(0L, 8, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiLinuxDeviceDisabled, read.Result().SCSIResult());
        CopyBufferManager.Instance().Free(read);
    }
}

/*
 * Exercises disks on port 0 of a SAS controller over a 10000-sector SCSI image y. The disk is
 * built either as a SasDisk driven by SCSI commands or as an ATAPassThroughDisk driven by ATA
 * commands. Each test gets a freshly laid image and a new controller and channel, so writes, HPA
 * and DCO changes and security state do not carry from one test into the next. The image is
 * removed once, after all tests. Install makes a disk the channel's master device, and SataDisk
 * also requires Identify to succeed. ReadResult reads, frees the buffer and returns only the
 * result code.
 */
package DalmeTix.Sas;

import static DalmeTix.AHCI.SataBench.SectorData;
import static DalmeTix.SCSI.ScsiBench.AssertSectors;
import static DalmeTix.SCSI.ScsiBench.ImageSector;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ATAPassThroughDisk;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;
import DalmeTix.SCSI.ScsiBench;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Result;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Disks on the SAS controller's first port, /dev/sdy on the libSCSI stand-in, built as discovery builds them: a SAS
 * disk, or a SATA disk behind the controller (ATA PASS-THROUGH).
 */
public class SasTest
{
    /**
     * The last LBA is 9999, which the out-of-range reads and verifies start from.
     */
    private static final long SECTORS = 10000;

    private SasChannel __Channel;

    @BeforeEach
    public void LayDisk() throws Exception
    {
        ScsiBench.LayImage("y", SECTORS);
        SasController controller = new SasController(7);
        this.__Channel = new SasChannel(controller, (byte)0);
        controller.Channels().add(this.__Channel);
    }

    @AfterAll
    public static void Clear() throws Exception
    {
        ScsiBench.Clear("y");
    }

    private <T extends ATADisk> T Install(T disk)
    {
        this.__Channel.SetMasterDevice(disk);
        return disk;
    }

    private ATAPassThroughDisk SataDisk()
    {
        ATAPassThroughDisk disk = Install(new ATAPassThroughDisk(this.__Channel, "y", 0));
        assertTrue(disk.Identify().OK());
        return disk;
    }

    private static SCSIResult ReadResult(ATADisk disk, long lba, int count) throws Exception
    {
        CopyBuffer read = disk.ReadSectors(lba, count, IOMode.DMA, 20000);
        SCSIResult result = read.Result().SCSIResult();
        // The buffer is freed before returning, so failing reads leave nothing allocated.
        CopyBufferManager.Instance().Free(read);
        return result;
    }

    @Test
    public void SasDiskInquiresReadsWritesAndVerifies() throws Exception
    {
        SasDisk disk = Install(new SasDisk(this.__Channel, "y", 0));

        assertTrue(disk.ScsiInquiry().OK());
        assertEquals("EMU IMAGE DISK", disk.Model());
        assertEquals("EMU-SCSI-sdy", disk.SerialNumber());
        assertEquals("1.0", disk.FirmwareRevision());
        // The native max address is the last LBA, 9999, one less than the sector count.
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddress().LBA());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());

        AssertSectors(disk.ReadSectors(100L, 256, IOMode.DMA, 20000), 100L, 256);
        // Two sectors from lba 9999 run past the end, so the read reports scsiError.
        assertEquals(SCSIResult.scsiError, ReadResult(disk, SECTORS - 1, 2));
        byte[] data = new byte[2 * 512];
        Arrays.fill(data, (byte)0x5A);
        // Writes lba 50 and 51. Sector 51 of the image must then hold 0x5A.
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data.clone(), 50L, 2).SCSIResult());
        assertArrayEquals(Arrays.copyOf(data, 512), ImageSector("y", 51L));

        // 1000 sectors from lba 0 verify, while two sectors from the last LBA run past the end and
        // fail.
        assertTrue(disk.VerifySectors(ATADeviceLocation.dlMaster, 0L, (short)1000).IsOK());
        assertFalse(disk.VerifySectors(ATADeviceLocation.dlMaster, SECTORS - 1, (short)2).IsOK());
        assertTrue(disk.StartStopUnit(true, false).OK());
    }

    @Test
    public void SataDiskIdentifiesReadsWritesAndVerifies() throws Exception
    {
        ATAPassThroughDisk disk = SataDisk();
        assertEquals("EMU ATA DISK", disk.Model());
        assertEquals(SECTORS, disk.SectorCount());

        // Reads lba 100 to 399 and checks each sector against the laid data.
        AssertSectors(disk.ReadSectors(100L, 300, IOMode.DMA, 20000), 100L, 300);
        assertEquals(SCSIResult.scsiError, ReadResult(disk, SECTORS - 1, 2));
        // two WRITE DMA EXT of at most 256 sectors
        byte[] data = new byte[300 * 512];
        Arrays.fill(data, (byte)0x5A);
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data.clone(), 1000L, 300).SCSIResult());
        // Writes lba 1000 to 1299. Checking lba 1299 shows that the last sector was written too.
        assertArrayEquals(Arrays.copyOf(data, 512), ImageSector("y", 1299L));

        assertTrue(disk.VerifySectors(ATADeviceLocation.dlMaster, 0L, (short)1000).IsOK());
        assertFalse(disk.VerifySectors(ATADeviceLocation.dlMaster, SECTORS - 1, (short)2).IsOK());
    }

    @Test
    public void SataDiskHostProtectedAreaAndConfigurationOverlay() throws Exception
    {
        ATAPassThroughDisk disk = SataDisk();
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddress().LBA());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());

        // Limits the visible disk to lba 0 to 4999. After a new Identify the count is 5000 and the
        // native max stays 9999, and reading lba 5000 fails.
        assertTrue(disk.SetMaxAddressExt(4999L, true).OK());
        assertTrue(disk.Identify().OK());
        assertEquals(5000L, disk.SectorCount());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());
        assertEquals(SCSIResult.scsiError, ReadResult(disk, 5000L, 1));
        // Restores the full size before the overlay part of the test.
        assertTrue(disk.SetMaxAddress(SECTORS - 1, true).OK());

        // The overlay's max LBA starts at 9999 and is lowered to 7999.
        DeviceConfigurationIdentifySector dco = new DeviceConfigurationIdentifySector(disk.ReadDeviceConfigurationOverlay().Bytes());
        assertEquals(SECTORS - 1, dco.MaxLBA());
        dco.ChangeLBA(7999L);
        assertTrue(disk.SetDeviceConfigurationOverlay(dco).OK());
        assertTrue(disk.Identify().OK());
        // After the overlay is set, the count shrinks to 8000 and the native max to 7999.
        // Restoring the overlay brings the native max back to 9999.
        assertEquals(8000L, disk.SectorCount());
        assertEquals(7999L, disk.ReadNativeMaxAddressExt().LBA());
        assertTrue(disk.RestoreDeviceConfigurationOverlay().OK());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());
    }

    @Test
    public void SataDiskSecurityLocksUnlocksAndErases() throws Exception
    {
        ATAPassThroughDisk disk = SataDisk();
        // Status numbers as this test sees them: 0 after an unlock or erase, 1 after a lock with
        // false as the third argument, and 2 after a lock with true.
        assertEquals(0, disk.SecurityStatus().Number());

        assertTrue(disk.SecurityLock("secret", false, false).OK());
        assertEquals(1, disk.SecurityStatus().Number());
        // A wrong password must fail to unlock, and the right one must succeed.
        assertFalse(disk.SecurityUnlock("wrong", false, false).OK());
        assertTrue(disk.SecurityUnlock("secret", false, true).OK());
        assertEquals(0, disk.SecurityStatus().Number());

        assertTrue(disk.SecurityLock("secret", false, true).OK());
        assertEquals(2, disk.SecurityStatus().Number());
        // An erase with the password returns the status to 0 and zeroes the data, as sector 1
        // shows.
        assertTrue(disk.PerformSecurityErase("secret", false).OK());
        assertEquals(0, disk.SecurityStatus().Number());
        assertArrayEquals(new byte[512], ImageSector("y", 1L));
    }

    @Test
    public void SataDiskWithAPasswordIsNotLockedAndErasesOnlyWithIt() throws Exception
    {
        ATAPassThroughDisk disk = SataDisk();
        assertTrue(disk.SecurityLock("secret", false, true).OK());
        assertFalse(disk.IsLocked()); // security enabled at the maximum level, but unlocked
        // An erase with a wrong password must fail and leave sector 1 as it was laid.
        assertFalse(disk.PerformSecurityErase("wrong", false).OK());
        assertArrayEquals(SectorData(1L), ImageSector("y", 1L));
        assertTrue(disk.PerformSecurityErase("secret", false).OK());
    }

    @Test
    public void SataDiskSmartWriteCacheAndCustomCommands() throws Exception
    {
        ATAPassThroughDisk disk = SataDisk();
        assertTrue(disk.SmartStatus().OK());
        assertTrue(disk.SmartTest(false, (byte)1).OK());
        // SMART status follows SwitchSmart: it fails while SMART is off and succeeds again once it
        // is back on.
        assertTrue(disk.SwitchSmart(false).OK());
        assertFalse(disk.SmartStatus().OK());
        assertTrue(disk.SwitchSmart(true).OK());
        assertTrue(disk.SmartStatus().OK());

        // IDENTIFY word 85 bit 5: write cache enabled
        assertTrue(disk.SwitchWriteCache(false).OK());
        // IDENTIFY word 85 starts at byte 170 (85 * 2), and its low byte is first, so mask 0x20
        // there is bit 5.
        assertEquals(0, disk.Identify().Bytes()[170] & 0x20);
        assertTrue(disk.SwitchWriteCache(true).OK());
        assertEquals(0x20, disk.Identify().Bytes()[170] & 0x20);

        // READ DMA EXT and WRITE SECTORS EXT of the caller's registers
        Result read = disk.ProcessCustomCommand(0x25, 0, 7L, 2, null, DataDirection.ddIn);
        assertTrue(read.OK());
        assertArrayEquals(SectorData(8L), Arrays.copyOfRange(read.Bytes(), 512, 1024));
        byte[] data = new byte[512];
        Arrays.fill(data, (byte)0x5A);
        // Writes one sector of 0x5A at lba 9.
        assertTrue(disk.ProcessCustomCommand(0x34, 0, 9L, 1, data, DataDirection.ddOut).OK());
        assertArrayEquals(data, ImageSector("y", 9L));
        // Opcode 0x99 with no data must fail.
        assertFalse(disk.ProcessCustomCommand(0x99, 0, 0L, 0, null, DataDirection.ddNone).OK());
    }

    @Test
    public void EmptyPortGivesNoDisk()
    {
        // Builds its own controller and channel and never calls Install, so the port has no disk.
        SasController controller = new SasController(7);
        SasChannel channel = new SasChannel(controller, (byte)0);
        controller.Channels().add(channel);

        // an empty port never shows disk letters: the abort cuts the 20 s wait for them short
        channel.AbortCurrentOperation();
        // With no disk found, FindSourceDisk returns null.
        assertNull(controller.FindSourceDisk());
    }
}

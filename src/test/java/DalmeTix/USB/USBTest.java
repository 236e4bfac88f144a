package DalmeTix.USB;

import static DalmeTix.SCSI.ScsiBench.AssertSectors;
import static DalmeTix.SCSI.ScsiBench.ImageSector;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.ScsiBench;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * USB disks on the USB source port, /dev/sdz on the libSCSI stand-in, built as discovery builds them.
 */
public class USBTest
{
    /**
     * Image size in 512-byte sectors. The last valid LBA is SECTORS - 1, which is 9999.
     */
    private static final long SECTORS = 10000;

    private USBChannel __Channel;

    /** The source port with its disk attached: the channel stands in for the sysfs presence check. */
    @BeforeEach
    public void LayDisk() throws Exception
    {
        ScsiBench.LayImage("z", SECTORS);
        USBController controller = new USBController();
        // Reported as attached always, so no sysfs lookup decides presence.
        this.__Channel = new USBChannel(controller, (byte)1, (byte)0)
        {
            @Override
            public boolean IsDeviceAttached()
            {
                return true;
            }
        };
        controller.Channels().add(this.__Channel);
        this.__Channel.SetDeviceConnected(true);
    }

    @AfterAll
    public static void Clear() throws Exception
    {
        ScsiBench.Clear("z");
    }

    private <T extends USBDevice> T Install(T disk)
    {
        // Installed as the channel's master device, and returned with its own type for the test.
        this.__Channel.SetMasterDevice(disk);
        return disk;
    }

    @Test
    public void DiskIdentifiesReadsWritesAndVerifies() throws Exception
    {
        USBDisk disk = Install(new USBDisk(this.__Channel, "z", 0));

        assertTrue(disk.Identify().OK());
        assertEquals("EMU ATA DISK", disk.Model());
        assertEquals("EMU-SCSI-sdz", disk.SerialNumber());
        // INQUIRY: a fixed disk (the channel makes a removable one a USBFlash)
        assertFalse(disk.IsRemovableDrive());
        AssertSectors(disk.ReadSectors(300L, 512, IOMode.DMA, 20000), 300L, 512);

        byte[] data = new byte[2 * 512];
        Arrays.fill(data, (byte)0x5A);
        assertEquals(SCSIResult.scsiOk, disk.WriteSectors(data.clone(), 40L, 2).SCSIResult());
        // The second written sector lands at LBA 41 and is checked straight in the image.
        assertArrayEquals(Arrays.copyOfRange(data, 512, 1024), ImageSector("z", 41L));

        // more than the channel's 2 MiB buffer holds
        assertTrue(disk.VerifySectors(ATADeviceLocation.dlMaster, 0L, (short)8192).IsOK());
        // The count of 2 from the last LBA runs one sector past the end, so verification must
        // fail.
        assertFalse(disk.VerifySectors(ATADeviceLocation.dlMaster, SECTORS - 1, (short)2).IsOK());
    }

    @Test
    public void NativeMaxAddressIsTheLastLba()
    {
        USBDisk disk = Install(new USBDisk(this.__Channel, "z", 0));

        // before IDENTIFY: READ CAPACITY (10) / (16)
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddress().LBA());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());

        assertTrue(disk.Identify().OK());
        // The count is one more than the last LBA: 10000 against 9999.
        assertEquals(SECTORS, disk.SectorCount());
        assertEquals(SECTORS - 1, disk.ReadNativeMaxAddressExt().LBA());
    }

    /** USBFlash's identity (INQUIRY and the sysfs size) needs sysfs, absent here: its 10-byte transfers run. */
    @Test
    public void FlashReadsAndWritesWithTenByteCommands() throws Exception
    {
        USBFlash flash = Install(new USBFlash(this.__Channel, "z", 0));

        // The last 300 sectors, ending on LBA 9999.
        AssertSectors(flash.ReadSectors(SECTORS - 300, 300, IOMode.DMA, 20000), SECTORS - 300, 300);

        byte[] data = new byte[512];
        Arrays.fill(data, (byte)0xA5);
        assertEquals(SCSIResult.scsiOk, flash.WriteSectors(data.clone(), 60L, 1).SCSIResult());
        assertArrayEquals(data, ImageSector("z", 60L));
        assertTrue(flash.VerifySectors(ATADeviceLocation.dlMaster, 0L, (short)600).IsOK());
    }

    /** A failed command resets the channel (sg_reset, TEST UNIT READY); the error is reported as such. */
    @Test
    public void FailedCommandsAreErrorsAndTheDiskGoesOn() throws Exception
    {
        USBDisk disk = Install(new USBDisk(this.__Channel, "z", 0));
        assertTrue(disk.Identify().OK());

        // Two sectors from the last LBA reach past the end of the image.
        CopyBuffer read = disk.ReadSectors(SECTORS - 1, 2, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiError, read.Result().SCSIResult());
        // Freed even on failure, so the manager gets the buffer back.
        CopyBufferManager.Instance().Free(read);
        assertEquals(SCSIResult.scsiError, disk.WriteSectors(new byte[2 * 512], SECTORS - 1, 2).SCSIResult());

        // After Reset the same disk must read again.
        disk.Reset();
        AssertSectors(disk.ReadSectors(0L, 8, IOMode.DMA, 20000), 0L, 8);
    }

    @Test
    public void AbortDuringAReadIsNoSuccess() throws Exception
    {
        // the unit's program aborts while the first 256 sectors are being read
        USBDisk disk = Install(new USBDisk(this.__Channel, "z", 0)
        {
            @Override
            public Result ExecuteCommand(byte[] cdb, DataDirection direction, ByteBuffer buffer, int size, int offset, int timeout)
            {
                Result result = super.ExecuteCommand(cdb, direction, buffer, size, offset, timeout);
                // Raised after the command's own result is taken, so only the abort can make the
                // read fail.
                AbortCurrentOperation();
                return result;
            }
        });

        CopyBuffer read = disk.ReadSectors(0L, 512, IOMode.DMA, 20000);
        // Any result but scsiOk passes. The exact failure code is not fixed.
        assertNotEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        CopyBufferManager.Instance().Free(read);
    }

    @Test
    public void EmptyPortGivesNoDisk()
    {
        USBController controller = new USBController();
        // Unlike the fixture's channel, IsDeviceAttached is not overridden here.
        USBChannel channel = new USBChannel(controller, (byte)1, (byte)0);
        controller.Channels().add(channel);

        // an empty port never shows disk letters: the abort cuts the 20 s wait for them short
        channel.AbortCurrentOperation();
        assertNull(controller.FindSourceDisk());
    }
}

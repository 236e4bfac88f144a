/*
 * Checks a SATA disk reached through a SAS channel on SCSI image y. It covers reading SMART and
 * parsing its attributes, and a read after the device handle was closed, which must fail with
 * scsiLinuxDeviceDisabled. It also checks SenseFilter's mapping of fixed-format sense data. The
 * image and channel are built once for the class, and the image is removed at the end.
 */
package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import DalmeTix.Enums.IOMode;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasController;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A SATA disk behind the SAS controller, /dev/sdy on the libSCSI stand-in, with smartctl's stand-in on PATH.
 */
public class ATAPassThroughDiskTest
{
    private static SasChannel __Channel;

    @BeforeAll
    public static void LayDisk() throws Exception
    {
        ScsiBench.LayImage("y", 1000);
        SasController controller = new SasController(7);
        __Channel = new SasChannel(controller, (byte)0);
        controller.Channels().add(__Channel);
    }

    @AfterAll
    public static void Clear() throws Exception
    {
        ScsiBench.Clear("y");
    }

    @Test
    public void ReadSmartAndItsAttributes()
    {
        ATAPassThroughDisk disk = new ATAPassThroughDisk(__Channel, "y", 0);
        assertTrue(disk.ReadSmart().OK());

        // Builds SMART from Smartctl's output and expects six attributes, checked by ID:
        // normalized 100 for 194, worst 100 for 5, threshold 0 for 1 and raw 0 for 9.
        SMART smart = new SMART(disk.Smartctl("smartctl -A"));
        assertEquals(6, smart.Attributes().length);
        assertEquals(100, smart.GetNormalizedValue(194));
        assertEquals(100, smart.GetWorstValue(5));
        assertEquals(0, smart.GetThreshold(1));
        assertEquals(0, smart.GetRawValue(9));

        // no such device
        assertFalse(new ATAPassThroughDisk(__Channel, "w", 0).ReadSmart().OK());
    }

    @Test
    public void ReadOnAHandleTheDeviceDroppedIsDeviceDisabled() throws Exception
    {
        ATAPassThroughDisk disk = new ATAPassThroughDisk(__Channel, "y", 0);
        __Channel.SetMasterDevice(disk);
        assertTrue(disk.Identify().OK());

        // the device goes away under the disk's open handle
        Native.CloseDevice(disk.DeviceHandle());
        // Closing the handle directly makes the next read see a dropped device.
        CopyBuffer read = disk.ReadSectors(0L, 8, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiLinuxDeviceDisabled, read.Result().SCSIResult());
        CopyBufferManager.Instance().Free(read);
    }

    @Test
    public void FixedSenseWithTheLengthIndicatorKeepsItsKey()
    {
        byte[] sense = new byte[18];
        // 0x70 in byte 0 marks fixed-format sense. Byte 2 carries the ILI bit 0x20 together with
        // sense key 3, and the key must still map to ERR_MEDIUM_HARDWARE.
        sense[0] = 0x70;
        sense[2] = 0x23; // ILI, MEDIUM ERROR
        assertEquals(SenseFilter.ERR_MEDIUM_HARDWARE, SenseFilter.GetErrorCode(sense, true));
    }
}

/*
 * Runs the bridge with its only disk on the slave, set up by hand rather than in a shared fixture.
 * FindSourceDisk must report the slave's location and serial, and the disk must read the same data
 * in DMA and PIO modes; IDEBridgeTest's image helpers do the laying and checking.
 */
package DalmeTix.IDEBridge;

import DalmeTix.AHCI.SataBench;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The bridge with its only disk on the slave (IDEBRIDGE_DRIVE=1, set by the pom's surefire execution
 * idebridge-slave).
 */
public class IDEBridgeSlaveTest
{
    @Test
    public void FindSourceDiskFindsTheSlaveAndReadsFromIt() throws Exception
    {
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xF");
        // 4096 sectors, every one laid with predicted content.
        IDEBridgeTest.LayImage(4096, 0, 4096);
        IDEBridgeController controller = new IDEBridgeController();
        controller.Channels().add(new IDEBridgeChannel(controller));
        IDEBridgeDisk disk = controller.FindSourceDisk();
        // The found disk goes into the channel's master slot even though its location is the
        // slave.
        controller.Channels().get(0).SetMasterDevice(disk);

        assertEquals(ATADeviceLocation.dlSlave, disk.Location());
        assertEquals("EMU-IDE-SLAVE", disk.SerialNumber());
        assertEquals(4096, disk.SectorCount());
        assertArrayEquals(IDEBridgeTest.Laid(10, 300), IDEBridgeTest.Read(disk, 10, 300, IOMode.DMA));
        assertArrayEquals(IDEBridgeTest.Laid(10, 300), IDEBridgeTest.Read(disk, 10, 300, IOMode.PIO));

        // Cleanup stops the disk before deleting its image; Files.delete throws if the image is
        // already gone.
        disk.Stop();
        SataBench.Clear();
        Files.delete(IDEBridgeTest.IMAGE);
    }
}

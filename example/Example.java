// The library as the unit's program uses it: find the controllers, take the source disk on SATA port 0, copy its
// first sectors to the disk on SATA port 1 and check the copy. Here it runs on the hardware stand-ins: libAHCI serves
// each SATA port from the image file named by AHCI_PORTn, libGPIO the GPIO board (inputs in GPIO_INPUT), and the
// lspci stand-in on PATH shows the SATA controller. Run: mvn -B -q process-classes exec:exec@example

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATAController;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.System.DQ77KBRecognizer;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class Example
{
    /**
     * Each run reads, writes and compares COUNT * 512 bytes: 16 sectors are 8 KiB.
     */
    private static final int COUNT = 16; // sectors copied

    public static void main(String[] args) throws Exception
    {
        // The stand-ins' files: a 1 MiB source whose sectors start with "sector <nnnn>", a blank 1 MiB target, and
        // the GPIO board's inputs (write-protect switch off, all ports powered).
        byte[] source = new byte[2048 * 512];
        // 2048 sectors of 512 bytes make the 1 MiB image; each sector starts with an 11-byte label
        // such as "sector 0015" for LBA 15, and the rest stays zero.
        for (int lba = 0; lba < 2048; lba++)
        {
            System.arraycopy(String.format("sector %04d", lba).getBytes(), 0, source, lba * 512, 11);
        }
        Lay("AHCI_PORT0", source);
        Lay("AHCI_PORT1", new byte[2048 * 512]);
        Lay("GPIO_INPUT", "wp=0 service=0 short=0 power=0xF".getBytes());

        // Discovery: the SATA controller (with its four ports) and the USB controller.
        AHCIController sata = null;
        for (ATAController controller : new DQ77KBRecognizer().FindDrives())
        {
            System.out.println("Controller: " + controller.FriendlyName());
            // Keeps the last AHCIController listed; sata stays null when no controller is one.
            sata = controller instanceof AHCIController ? (AHCIController) controller : sata;
        }

        // The source disk is the one on SATA port 0; read its first sectors.
        AHCIDisk src = sata.FindSourceDisk();
        System.out.printf("Source disk: %s, serial %s, %d sectors (%d KiB)%n",
                src.Model(), src.SerialNumber(), src.SectorCount(), src.SectorCount() / 2);
        byte[] data = Read(src);
        System.out.printf("Read sectors 0-%d: \"%s\" ... \"%s\"%n",
                COUNT - 1, new String(data, 0, 11), new String(data, (COUNT - 1) * 512, 11));

        // The target: entry 1 of the controller's channel list is SATA port 1; identify its disk and install it.
        AHCIChannel channel = sata.Channel(1);
        // The disk object is built from the identify data and installed as the channel's master
        // before AHCIDisk() can return it.
        channel.SetMasterDevice(new AHCIDisk(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000).DeviceInfo()));
        AHCIDisk target = channel.AHCIDisk();

        // Write the sectors there (the library takes the array over: it gets a copy), read them back and compare.
        System.out.printf("Write to %s on port 1: %s%n", target.SerialNumber(), target.WriteSectors(data.clone(), 0L, COUNT).SCSIResult());
        // Passes only if all COUNT * 512 bytes match, the zero fill after each label included.
        boolean same = Arrays.equals(data, Read(target));
        System.out.println("Read back from port 1: " + (same ? "the same as the source" : "DIFFERENT"));

        // The library's threads keep the JVM alive: end explicitly.
        System.exit(same ? 0 : 1);
    }

    /** Reads the first COUNT sectors; the caller of ReadSectors owns the returned buffer and frees it. */
    private static byte[] Read(AHCIDisk disk) throws Exception
    {
        // The data is copied out before Free, since after it the buffer can go to another
        // allocation.
        CopyBuffer buffer = disk.ReadSectors(0L, COUNT, IOMode.DMA, 20000);
        byte[] data = new byte[COUNT * 512];
        // The absolute get reads from index 0 whatever the buffer's position is.
        buffer.Buffer().get(0, data);
        CopyBufferManager.Instance().Free(buffer);
        return data;
    }

    private static void Lay(String variable, byte[] content) throws Exception
    {
        // The variable must be set and name a path with a parent directory; a missing variable
        // gives null and Paths.get throws.
        Path path = Paths.get(System.getenv(variable));
        Files.createDirectories(path.getParent());
        Files.write(path, content);
    }
}

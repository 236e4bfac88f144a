package DalmeTix.AHCI;

import DalmeTix.Enums.ATADeviceLocation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test bench: the unit's SATA ports on the libAHCI stand-in (images named by AHCI_PORT0..3, GPIO inputs by GPIO_INPUT),
 * wired as DQ77KBRecognizer wires them.
 */
public final class SataBench
{
    private SataBench()
    {
    }

    /** Path of the image of a real AHCI port. */
    public static Path Image(int port)
    {
        // Paths.get throws a NullPointerException when AHCI_PORTn is unset.
        return Paths.get(System.getenv("AHCI_PORT" + port));
    }

    /** Bytes of a sector of a laid image: its LBA (little-endian) at the start of each 8-byte word, xor the word's offset. */
    public static byte[] SectorData(long lba)
    {
        ByteBuffer sector = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        for (int offset = 0; offset < 512; offset += 8)
        {
            // LBA 5 at offset 8 gives 5 ^ 8 = 13. No two words of a sector match, and no two
            // sectors match at any offset, so misplaced data shows.
            sector.putLong(offset, lba ^ offset);
        }
        return sector.array();
    }

    /** Lays the image of a real port: the given number of sectors, each filled with SectorData of its LBA. */
    public static void LayImage(int port, long sectors) throws IOException
    {
        Files.createDirectories(Image(port).getParent());
        try (RandomAccessFile file = new RandomAccessFile(Image(port).toFile(), "rw"))
        {
            // Truncating first keeps no tail of an earlier, larger image.
            file.setLength(0);
            for (long lba = 0; lba < sectors; lba++)
            {
                file.write(SectorData(lba));
            }
        }
    }

    /** Writes the GPIO board's inputs (wp=0|1 service=0|1 short=0|1 power=mask). */
    public static void SetGpioInput(String text) throws IOException
    {
        Path input = Paths.get(System.getenv("GPIO_INPUT"));
        Files.createDirectories(input.getParent());
        // Overwrites the whole file, so every call must give all the inputs.
        Files.writeString(input, text);
    }

    /** Removes the port images and the GPIO inputs. */
    public static void Clear() throws IOException
    {
        for (int port = 0; port < 4; port++)
        {
            Files.deleteIfExists(Image(port));
        }
        Files.deleteIfExists(Paths.get(System.getenv("GPIO_INPUT")));
    }

    /** The SATA controller with its four channels in the unit's order: GPIO index 0, 1, 2, 3 on real ports 0, 1, 3, 2. */
    public static AHCIController Controller()
    {
        AHCIController controller = new AHCIController(0xF7E36000L);
        // GPIO index 2 drives real port 3 and index 3 drives real port 2. Channel(i) is by GPIO
        // index, not by port.
        byte[] realPorts = { 0, 1, 3, 2 };
        for (byte index = 0; index < 4; index++)
        {
            controller.Channels().add(new AHCIChannel(controller, index, realPorts[index]));
        }
        return controller;
    }

    /** Identifies the disk of a target channel and installs it as the channel's master. */
    public static AHCIDisk Disk(AHCIChannel channel)
    {
        // Identifies first, because the disk is built from that identify's device info.
        channel.SetMasterDevice(new AHCIDisk(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000).DeviceInfo()));
        return channel.AHCIDisk();
    }
}

package DalmeTix.SCSI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import DalmeTix.AHCI.SataBench;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test bench: the Linux SCSI disks (/dev/sdX of USB, SAS and PCIe) on the libSCSI stand-in, whose images LIBSCSI_MAP
 * names.
 */
public final class ScsiBench
{
    private ScsiBench()
    {
    }

    /** Path of the image that LIBSCSI_MAP gives /dev/sd<letters>. */
    public static Path Image(String letters)
    {
        // The prefix ends in "=", so "y" does not match an entry for "/dev/sdya". Entries are
        // colon-separated "device=path" pairs, and unknown letters throw.
        String prefix = "/dev/sd" + letters + "=";
        for (String entry : System.getenv("LIBSCSI_MAP").split(":"))
        {
            if (entry.startsWith(prefix))
            {
                return Paths.get(entry.substring(prefix.length()));
            }
        }
        throw new IllegalArgumentException(letters);
    }

    /** Lays a new image file (a new disk for the stand-in): sector i = SataBench.SectorData(i); all ports powered. */
    public static void LayImage(String letters, long sectors) throws IOException
    {
        // "rw" does not truncate, so the old file is removed first. Otherwise a smaller disk would
        // keep the tail of a larger earlier one.
        Files.deleteIfExists(Image(letters));
        Files.createDirectories(Image(letters).getParent());
        try (RandomAccessFile file = new RandomAccessFile(Image(letters).toFile(), "rw"))
        {
            // Sector lba lands at byte lba * 512 as long as SectorData gives 512 bytes.
            for (long lba = 0; lba < sectors; lba++)
            {
                file.write(SataBench.SectorData(lba));
            }
        }
        // Resets the GPIO inputs that Clear deletes, so a test starts with all ports powered.
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xF");
    }

    /** A sector of the image file. */
    public static byte[] ImageSector(String letters, long lba) throws IOException
    {
        byte[] sector = new byte[512];
        try (RandomAccessFile file = new RandomAccessFile(Image(letters).toFile(), "r"))
        {
            // long arithmetic. Reading past the end throws EOFException from readFully.
            file.seek(lba * 512);
            file.readFully(sector);
        }
        return sector;
    }

    /** The index-th sector of a read's buffer. */
    public static byte[] Sector(CopyBuffer buffer, int index)
    {
        byte[] sector = new byte[512];
        // The absolute get leaves the buffer's position unchanged.
        buffer.Buffer().get(index * 512, sector);
        return sector;
    }

    /** Checks that a good read holds the laid sectors from lba on, then frees its buffer. */
    public static void AssertSectors(CopyBuffer read, long lba, int count)
    {
        assertEquals(SCSIResult.scsiOk, read.Result().SCSIResult());
        for (int i = 0; i < count; i++)
        {
            assertArrayEquals(SataBench.SectorData(lba + i), Sector(read, i));
        }
        CopyBufferManager.Instance().Free(read);
    }

    /** Removes the image and the GPIO inputs. */
    public static void Clear(String letters) throws IOException
    {
        Files.deleteIfExists(Image(letters));
        // Also removes the GPIO input file named by GPIO_INPUT.
        Files.deleteIfExists(Paths.get(System.getenv("GPIO_INPUT")));
    }
}

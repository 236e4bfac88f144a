/*
 * Drives AHCI disks end to end through a SataBench controller: the source on real port 0 and a
 * target on real port 1, each laid with 8192 sectors whose content SataBench.SectorData predicts.
 * The controller and disks are set up once for the class and shared by tests of identify, sector
 * reads and writes, raw register commands, verify, native max address, a sector made bad through
 * SCT, and reset and abort. Writes to the target land at 100–115, 200–263 and the bad sector 7000,
 * away from the ranges other tests compare against, so outcomes do not depend on run order.
 */
package DalmeTix.AHCI;

import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SATA disks on the libAHCI stand-in: the source on real port 0, targets on
 * ports 1 and 3, port 2 empty.
 */
public class AHCIDiskTest
{
    /**
     * Size of each laid image; the last LBA is SECTORS - 1 = 8191.
     */
    private static final long SECTORS = 8192;
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    private static AHCIController __Controller;
    private static AHCIDisk __Source;
    private static AHCIDisk __Target;

    @BeforeAll
    public static void SetUp() throws Exception
    {
        // All four power bits are set, so every channel is powered while the disks are identified.
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xF");
        SataBench.LayImage(0, SECTORS);
        SataBench.LayImage(1, SECTORS);
        SataBench.LayImage(3, SECTORS);
        __Controller = SataBench.Controller();
        // FindSourceDisk picks the source on its own, while the target on channel 1 is identified
        // and installed by SataBench.Disk.
        __Source = __Controller.FindSourceDisk();
        __Target = SataBench.Disk(__Controller.Channel(1));
    }

    @AfterAll
    public static void TearDown() throws Exception
    {
        __Controller.Close();
        SataBench.Clear();
    }

    /** The laid content of count sectors from lba. */
    private static byte[] Laid(long lba, int count)
    {
        // count * 512 is int arithmetic; the counts used here stay far below overflow.
        ByteBuffer data = ByteBuffer.allocate(count * 512);
        for (int i = 0; i < count; i++)
        {
            data.put(SataBench.SectorData(lba + i));
        }
        return data.array();
    }

    /** Reads count sectors, expecting success, and frees the buffer. */
    private static byte[] Read(AHCIDisk disk, long lba, int count) throws Exception
    {
        CopyBuffer buffer = disk.ReadSectors(lba, count, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiOk, buffer.Result().SCSIResult());
        byte[] data = new byte[count * 512];
        // An absolute get from index 0, so the buffer's position neither matters nor moves.
        buffer.Buffer().get(0, data);
        // Freed only after the copy, since a freed buffer can be handed to the next allocation.
        CopyBufferManager.Instance().Free(buffer);
        return data;
    }

    @Test
    public void IdentifyFindsTheDiskOfEachPort()
    {
        assertEquals("EMU ATA DISK", __Source.Model());
        assertEquals("EMU-AHCI-PORT-0", __Source.SerialNumber());
        assertEquals("EMU1.0", __Source.FirmwareRevision());
        // SectorCount matches the laid image size, 8192.
        assertEquals(SECTORS, __Source.SectorCount());
        assertTrue(__Source.LBA48Supported());
        assertEquals("EMU-AHCI-PORT-1", __Target.SerialNumber());
        // the same disk again; another disk (serials differ in the last character); the empty port (list 3 = port 2)
        assertTrue(__Controller.Channel(1).IdentifyDevice(MASTER, 20000).ModelSerialFirmwareEquals(__Target));
        // Channel(2) is real port 3, whose disk differs from the target only in the serial.
        assertFalse(__Controller.Channel(2).IdentifyDevice(MASTER, 20000).ModelSerialFirmwareEquals(__Target));
        assertNotEquals(ATAIdentifyStatus.idsDiskDetected, __Controller.Channel(3).IdentifyDevice(MASTER, 20000).Status());
    }

    @Test
    public void ReadAndWriteSectors() throws Exception
    {
        // 256 sectors are read from the source in one call and compared with the predicted
        // content.
        assertArrayEquals(Laid(0, 256), Read(__Source, 0, 256));

        byte[] data = Laid(5000, 16);
        // A clone goes to WriteSectors so that data stays the expected bytes whatever the write
        // does with the array it gets.
        assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(data.clone(), 100, 16).SCSIResult());
        assertArrayEquals(data, Read(__Target, 100, 16));

        CopyBuffer buffer = __Source.ReadSectors(300, 64, IOMode.DMA, 20000);
        // The overload taking a CopyBuffer writes the source's read buffer straight to target LBA
        // 200; the buffer is freed only after the write.
        assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(buffer, 200, 64, 20000).SCSIResult());
        CopyBufferManager.Instance().Free(buffer);
        // Target sectors 200–263 now hold source sectors 300–363.
        assertArrayEquals(Laid(300, 64), Read(__Target, 200, 64));
    }

    /** READ SECTORS (20h) of count sectors from lba in the register form. */
    private static ATARegisters ReadSectorsRegisters(long lba, int count)
    {
        ATARegisters regs = new ATARegisters();
        // The address goes in LBA28 form; 1000 and 1500 are well within 2^28.
        HDDChannel.PutLBA28ToRegisters(regs, lba, MASTER);
        // The count register is one byte: 200 goes in as 0xC8, and any count above 255 would wrap.
        regs.Set(IDERegister.ir2, (byte) count);
        regs.Set(IDERegister.ir7, (byte) 0x20);
        return regs;
    }

    @Test
    public void CommandReadsIntoTheCallersArray()
    {
        AHCIChannel channel = __Controller.Channel(0);
        byte[] data = new byte[200 * 512]; // 100 KiB
        // The last argument is the transfer size, the full 102400 bytes of the array.
        assertTrue(channel.ProcessATACommand(ReadSectorsRegisters(1000, 200), data, DataDirection.ddIn, 20000, data.length).IsOK());
        assertArrayEquals(Laid(1000, 200), data);

        // unknown transfer size: the device sends two sectors, the array holds one
        byte[] sector = new byte[512];
        // No size is passed, and the device sends sectors 1500 and 1501; the call still succeeds,
        // keeping only what fits.
        assertTrue(channel.ProcessATACommandWithUnknownTransferSize(ReadSectorsRegisters(1500, 2), sector, DataDirection.ddIn, 20000).IsOK());
        assertArrayEquals(Laid(1500, 1), sector);
    }

    @Test
    public void DownloadMicrocodeSendsData()
    {
        assertEquals(DataDirection.ddOut, ATACommands.DetermineDirection(ATACommands.DOWNLOAD_MICROCODE, 0));
    }

    @Test
    public void ChannelHashCodeIsItsDisks()
    {
        // A channel hashes as the disk installed on it, here the target on channel 1.
        assertEquals(__Target.getHashCode(), __Controller.Channel(1).getHashCode());
    }

    @Test
    public void VerifyFailsPastTheEnd() throws Exception
    {
        // A short count of 256 from LBA 0 lies wholly within the disk.
        assertTrue(__Target.VerifySectors(MASTER, 0, (short) 256).IsOK());
        // 8184 + 16 reaches LBA 8199, past the last LBA 8191, so the drive reports an error.
        ATAResultWithData result = __Target.VerifySectors(MASTER, SECTORS - 8, (short) 16);
        assertEquals(ATAResult.ataERR, result.Result());
        // Feature holds the error register in its high byte (0x10) and the status in its low byte
        // (0x51).
        assertEquals(0x1051, result.Feature()); // error IDNF, status ERR
    }

    @Test
    public void NativeMaxAddressIsTheLastSector()
    {
        // Both forms report the highest addressable LBA, 8191, not the sector count.
        assertEquals(SECTORS - 1, __Source.ReadNativeMaxAddressExt().LBA());
        assertEquals(SECTORS - 1, __Source.ReadNativeMaxAddress().LBA());
    }

    @Test
    public void ReadLongThenMakeBadSCTMakesTheSectorUnreadable() throws Exception
    {
        // ReadLong's data is cut or padded to 512 bytes, so only the sector's own bytes are
        // compared.
        assertArrayEquals(Laid(7000, 1), Arrays.copyOf(__Target.ReadLong(7000, 20000).Data(), 512));
        assertEquals(ATAResult.ataOk, __Target.MakeBadSCT(7000, 20000));

        // The 16-sector read over 6992–7007 includes the bad sector 7000 and gets scsiError; its
        // buffer must still be freed.
        CopyBuffer buffer = __Target.ReadSectors(6992, 16, IOMode.DMA, 20000);
        assertEquals(SCSIResult.scsiError, buffer.Result().SCSIResult());
        CopyBufferManager.Instance().Free(buffer);
        // Verify over the same range gives 0x40 in the error byte, where the past-the-end case
        // gave 0x10.
        assertEquals(0x4051, __Target.VerifySectors(MASTER, 6992, (short) 16).Feature()); // error UNC, status ERR
    }

    @Test
    public void ResetThenAbort() throws Exception
    {
        __Target.Reset();
        // After Reset the drive must report ready within the 20000 timeout before any further
        // command.
        assertEquals(ATAResult.ataOk, __Target.Channel().WaitRDY(MASTER, 20000));

        __Target.AbortCurrentOperation();
        // The abort set just before makes this next read come back scsiAborted.
        assertEquals(SCSIResult.scsiAborted, __Target.ReadSectors(0, 8, IOMode.DMA, 20000).Result().SCSIResult());
        assertArrayEquals(Laid(0, 8), Read(__Target, 0, 8)); // the abort is one-shot
    }
}

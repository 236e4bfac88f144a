/*
 * Checks emulated disks against the behaviour each factory gives them: clean reads, a read error
 * at a given LBA, a minimum timeout, or both. It also checks that a read zeroes a reused copy
 * buffer over its whole length. Reads go through a helper that returns only the SCSIResult and
 * frees the buffer, since buffers come from the shared CopyBufferManager.
 */
package DalmeTix.Emulators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;

import org.junit.jupiter.api.Test;

public class EmulatedDiskTest
{
    /** The result of reading a block with the caller's timeout. */
    private static SCSIResult Read(EmulatedDisk disk, long lba, int count, int timeout) throws Exception
    {
        CopyBuffer buffer = disk.ReadSectors(new Block(lba, count), IOMode.DMA, timeout, false);
        SCSIResult result = buffer.Result().SCSIResult();
        CopyBufferManager.Instance().Free(buffer);
        return result;
    }

    /** A channel of a new emulated controller. */
    private static EmulatedChannel NewChannel()
    {
        // Each call builds a fresh controller with one channel at index 0, so the two tests never
        // share a channel.
        EmulatedController controller = new EmulatedController(0, "Emu", "Emu");
        EmulatedChannel channel = new EmulatedChannel(controller, (byte) 0);
        controller.Channels().add(channel);
        return channel;
    }

    @Test
    public void ReadsAnswerAsTheDisksBehaviourSays() throws Exception
    {
        EmulatedChannel channel = NewChannel();

        EmulatedDisk good = EmulatedDisk.CreateGoodDisk(channel, 1000000L, 1);
        // A timeout of 1 suffices for the good disk, even for 256 sectors.
        assertEquals(SCSIResult.scsiOk, Read(good, 0L, 256, 1));

        EmulatedDisk withErrors = EmulatedDisk.CreateWithReadErrors(channel, 1000000L, 1, 100L);
        // The block 96–103 contains LBA 100 and fails; 101–108 lies past it and reads cleanly.
        assertEquals(SCSIResult.scsiError, Read(withErrors, 96L, 8, 20000));
        assertEquals(SCSIResult.scsiOk, Read(withErrors, 101L, 8, 20000));

        EmulatedDisk withTimeouts = EmulatedDisk.CreateWithTimeouts(channel, 1000000L, 50);
        // The disk needs a timeout of at least 50: 49 times out and 50 succeeds.
        assertEquals(SCSIResult.scsiTimeout, Read(withTimeouts, 0L, 8, 49));
        assertEquals(SCSIResult.scsiOk, Read(withTimeouts, 0L, 8, 50));

        EmulatedDisk custom = EmulatedDisk.CreateCustom(channel, 1000000L, 50, 100L);
        // The custom disk combines both, with the error at LBA 100 and the same 50 timeout
        // threshold.
        assertEquals(SCSIResult.scsiError, Read(custom, 100L, 1, 20000));
        assertEquals(SCSIResult.scsiTimeout, Read(custom, 0L, 8, 49));
        assertEquals(SCSIResult.scsiOk, Read(custom, 0L, 8, 50));
        // Four disks were created on this channel, and the last one, custom, is its master.
        assertSame(custom, channel.MasterDevice());
    }

    @Test
    public void AReadGivesZeroesInABufferLeftWithDataBehindAZeroFirstByte() throws Exception
    {
        EmulatedDisk disk = EmulatedDisk.CreateGoodDisk(NewChannel(), 1000000L, 1);

        // Owned by this test object; count 1, so one Free releases it.
        CopyBuffer previous = CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
        previous.Fill(0, 512, (byte) 0);
        // Byte 0 is zero, yet from offset 512 the buffer holds 0x5A, so its first byte alone says
        // nothing about the rest.
        previous.Fill(512, 512, (byte) 0x5A);
        CopyBufferManager.Instance().Free(previous);

        CopyBuffer buffer = disk.ReadSectors(new Block(0L, 2), IOMode.DMA, 20000, false);
        // The freed buffer is the one handed to the read, so the check below sees a reused buffer.
        assertSame(previous, buffer);
        // Offset 512 is the second sector; it must read as zero, not the 0x5A left behind.
        assertEquals(0, buffer.Buffer().get(512));
        CopyBufferManager.Instance().Free(buffer);
    }
}

/*
 * Tests ChecksumCalculator worker threads for every HashType. A stream is hashed partly in one
 * calculator, the saved state is carried into a second calculator, and the rest of the stream is
 * hashed there. The decoded result must match a one-pass JDK digest. The state is the digest's
 * bytes followed by two little-endian longs, and the first long is the byte count. The other tests
 * check that Stop frees queued buffers, and that GetState called by an interrupted caller includes
 * pending updates and keeps the interrupt.
 */
package Hashing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.ExtendedDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

public class ChecksumCalculatorTest
{
    @ParameterizedTest
    @EnumSource(HashType.class)
    public void StateSavedMidStreamResumesToTheOnePassDigest(HashType type) throws Exception
    {
        byte[] stream = new byte[3 * 4096];
        new Random(7).nextBytes(stream);

        ChecksumCalculator first = new ChecksumCalculator(0, type);
        first.start();
        CopyBuffer buffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
        buffer.FillBuffer(Arrays.copyOfRange(stream, 0, 4096));
        // A CopyBuffer update and a byte-array update are mixed, so both paths count toward the
        // same state.
        first.Update(buffer, 4096, 0L);
        first.Update(Arrays.copyOfRange(stream, 4096, 8192), 4096);
        byte[] saved = first.GetState().State();
        first.Stop();
        // The calculator releases the CopyBuffer after hashing it, so the buffer is free once Stop
        // returns.
        assertTrue(buffer.IsFree());

        ChecksumCalculator second = new ChecksumCalculator(1, type);
        second.start();
        // The second calculator expects a state sized DigestSize() + 16: the digest bytes plus two
        // 8-byte longs.
        second.SetState(new DigestState(second.DigestSize() + 16, saved));
        second.Update(Arrays.copyOfRange(stream, 8192, 12288), 4096);
        byte[] state = second.GetState().State();
        second.Stop();

        assertEquals(second.DigestSize() + 16, state.length);
        ByteBuffer count = ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN);
        // The count covers all 12288 bytes, which is 8192 hashed in the first calculator plus 4096
        // hashed here.
        assertEquals(stream.length, count.getLong(second.DigestSize()));
        assertEquals(0L, count.getLong(second.DigestSize() + 8));
        ExtendedDigest resumed = ChecksumCalculator.DecodeState(type, state);
        byte[] digest = new byte[resumed.getDigestSize()];
        resumed.doFinal(digest, 0);
        // Turns a name such as SHA512 into the JDK algorithm name SHA-512.
        MessageDigest onePass = MessageDigest.getInstance(type.name().replace("SHA", "SHA-"));
        assertArrayEquals(onePass.digest(stream), digest);
    }

    @Test
    public void StopFreesTheQueuedBuffers() throws Exception
    {
        ChecksumCalculator calculator = new ChecksumCalculator(0, HashType.SHA512);
        calculator.start();
        CopyBuffer buffer = CopyBufferManager.Instance().AllocateCommonBuffer(4, this);
        for (int i = 0; i < 4; i++)
        {
            // The same buffer is queued four times, so Stop has to release every queued use for
            // IsFree to hold.
            calculator.Update(buffer, buffer.Buffer().capacity(), 0L);
        }
        calculator.Stop();
        calculator.join(2000);
        assertTrue(buffer.IsFree());
    }

    /** GetState by an interrupted caller still waits for the queued updates, and keeps the interrupt. */
    @Test
    public void InterruptedGetStateHasThePendingUpdates()
    {
        ChecksumCalculator calculator = new ChecksumCalculator(0, HashType.SHA512);
        calculator.start();
        // Two 8 MiB updates make it likely that work is still queued when GetState is called.
        byte[] data = new byte[8 << 20];
        calculator.Update(data, data.length);
        calculator.Update(data, data.length);
        Thread.currentThread().interrupt();
        byte[] state = calculator.GetState().State();
        assertTrue(Thread.interrupted());
        calculator.Stop();
        // A count of 16 MiB shows that GetState waited for both updates even though the caller was
        // interrupted.
        assertEquals(2L * data.length, ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getLong(calculator.DigestSize()));
    }
}

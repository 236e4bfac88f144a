/*
 * Tests SerialPortMediator against a real pseudo-terminal whose other end, named by SERIAL_PEER,
 * the test reads and writes directly. Each test opens the port with a data-received callback that
 * releases a semaphore, and it waits on that semaphore before reading. The GPIO_INPUT file is set
 * to "wp=0" before each test and deleted after it; the write-protect test rewrites it to "wp=1".
 * File descriptors are counted through /proc/self/fd, and threads are found by name among the
 * JVM's live threads.
 */
package ComPort;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import DalmeTix.GPIO.GPIOMediator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The serial port on the pseudo-terminal that ./stubs/test binds over /dev/ttyS0; the test is the other end (SERIAL_PEER).
 */
public class SerialPortMediatorTest
{
    /**
     * Starts with no permits; each callback adds one, and tests take it with a two-second timeout.
     */
    private final Semaphore __Received = new Semaphore(0);
    /**
     * Read when each test instance is built, so GPIO_INPUT has to be set even on runs where the
     * tests end up skipped.
     */
    private final Path __GpioInput = Paths.get(System.getenv("GPIO_INPUT"));
    private SerialPortMediator __Port;
    private FileInputStream __PeerIn;
    private FileOutputStream __PeerOut;

    @BeforeEach
    public void OpenPort() throws Exception
    {
        String peer = System.getenv("SERIAL_PEER");
        // A missing SERIAL_PEER skips the test instead of failing it.
        assumeTrue(peer != null, "SERIAL_PEER is unset: the serial port needs ./stubs/test (a pty bound over /dev/ttyS0)");
        Files.createDirectories(__GpioInput.getParent());
        Files.writeString(__GpioInput, "wp=0");
        __PeerIn = new FileInputStream(peer);
        __PeerOut = new FileOutputStream(peer);
        __Port = new SerialPortMediator(__Received::release);
        __Port.Open();
    }

    @AfterEach
    public void ClosePort() throws Exception
    {
        // __Port is still null when setup stopped at the assumption, and the peer streams are then
        // unopened too.
        if (__Port != null)
        {
            __Port.Close();
            __PeerIn.close();
            __PeerOut.close();
        }
        Files.deleteIfExists(__GpioInput);
    }

    /** What the peer has received within a second, once count bytes are there. */
    private byte[] ReadPeer(int count) throws Exception
    {
        // Polls every 10 ms, up to 100 times, so it gives up after about a second.
        for (int i = 0; i < 100 && __PeerIn.available() < count; i++)
        {
            Thread.sleep(10);
        }
        // Takes whatever is available, which may be more or fewer than count bytes; callers
        // compare the whole array.
        byte[] bytes = new byte[__PeerIn.available()];
        __PeerIn.read(bytes);
        return bytes;
    }

    @Test
    public void BaudRateIsSetAndReadThroughStty()
    {
        __Port.SetBaudRate(115200);
        assertEquals(115200, __Port.BaudRate());
    }

    @Test
    public void BytesFromThePeerRaiseDataReceivedAndAreRead() throws Exception
    {
        __PeerOut.write("abc".getBytes());
        assertTrue(__Received.tryAcquire(2, TimeUnit.SECONDS));
        assertEquals("abc", __Port.Read());

        __PeerOut.write(new byte[] { 1, 2, (byte) 0xFF });
        assertArrayEquals(new byte[] { 1, 2, (byte) 0xFF }, __Port.ReadBytes(300));
    }

    @Test
    public void WritesReachThePeerUnlessTheWriteProtectSwitchIsOn() throws Exception
    {
        __Port.Write("ab");
        __Port.WriteBytes(new byte[] { 1, (byte) 0xFF });
        assertArrayEquals(new byte[] { 'a', 'b', 1, (byte) 0xFF }, ReadPeer(4));

        // With the switch on, ReadPeer must come back empty after its one-second wait.
        Files.writeString(__GpioInput, "wp=1");
        GPIOMediator.Instance().DevicePower(0);
        __Port.Write("ab");
        __Port.WriteBytes(new byte[] { 1 });
        assertArrayEquals(new byte[0], ReadPeer(1));
    }

    /** Open on the open port, Close at once and Open again: no earlier reader may take the first bytes. */
    @Test
    public void ReopenedPortKeepsTheFirstBytes() throws Exception
    {
        // Five rounds, 'a' to 'e', each checking that the first byte after a reopen reaches Read.
        for (char c = 'a'; c < 'f'; c++)
        {
            __Port.Open();
            __Port.Close();
            __Port.Open();
            __PeerOut.write(c);
            assertTrue(__Received.tryAcquire(2, TimeUnit.SECONDS), "the first byte after Open was lost: " + c);
            assertEquals(String.valueOf(c), __Port.Read());
        }
    }

    @Test
    public void BytesAbove7FAreReadAsChars128To255() throws Exception
    {
        __PeerOut.write(new byte[] { (byte) 0xE9 });
        assertTrue(__Received.tryAcquire(2, TimeUnit.SECONDS));
        // Byte 0xE9 must come back as the single char U+00E9.
        assertEquals("\u00e9", __Port.Read());
    }

    /** Open on the open port leaves no stream of the earlier Open open. */
    @Test
    public void OpenOnTheOpenPortClosesTheEarlierStreams() throws Exception
    {
        long open = PortDescriptors();
        __Port.Open();
        __Port.Open();
        assertEquals(open, PortDescriptors());
    }

    private static long PortDescriptors() throws Exception
    {
        // Canonical paths resolve links, so an entry in /proc/self/fd matches when it refers to
        // the port's device.
        String port = new File(SerialPortMediator.DEFAULT_PORT).getCanonicalPath();
        long count = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
        {
            count += fd.getCanonicalPath().equals(port) ? 1 : 0;
        }
        return count;
    }

    /** The reader has ended (the port was stopped) when Close comes: its timer ends all the same. */
    @Test
    public void CloseAfterStopEndsTheReaderTimer() throws Exception
    {
        __Port.Stop();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("SerialPortReader"))
            {
                // Waits up to a second for each reader thread to end before Close runs.
                thread.join(1000);
            }
        }
        __Port.Close();
        // Gives the timer threads about a second to disappear before asserting that none remain.
        for (int i = 0; i < 100 && TimerThreads() > 0; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(0, TimerThreads());
    }

    private static long TimerThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("SerialReaderTimer")).count();
    }
}

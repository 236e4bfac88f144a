/*
 * Gathers static helpers used across the library. It loads native libraries, runs shell commands,
 * lists sysfs-style directories and sleeps without interruption. It converts little-endian bytes
 * to numbers, swaps IDENTIFY string bytes, copies and pattern-fills ByteBuffers, and maps results
 * between the ATA and SCSI result types. Buffer reads go through duplicates, so callers' positions
 * and limits are left alone.
 */
package Common;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

/**
 * Static helpers: native libraries, shell and sysfs access, byte conversions, buffers and result conversions.
 */
public final class Helper
{
    /**
     * Used only by FillByteDataWithPattern, to turn a sector count into a byte count.
     */
    private static final int SECTOR_SIZE = 512;

    private Helper()
    {
    }

    public static void LoadNativeLibrary(String name)
    {
        // The name is mapped to a platform file name and searched on java.library.path; a failure
        // surfaces as UnsatisfiedLinkError, which is not caught here.
        System.loadLibrary(name);
    }
    //
    // Runs the command line through /bin/sh -c and returns its standard output; "" on any failure.
    //
    public static String RunShellCommand(String command)
    {
        try
        {
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
            // Stderr is discarded and stdin closed at once, so a command that reads input sees end
            // of file instead of blocking.
            builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = builder.start();
            process.getOutputStream().close();
            // Output is read to the end before waitFor, so a command producing a lot of output
            // cannot stall on a full pipe; the exit status is not checked.
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            return new String(output, StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            AtolaLogger.WriteWarning(e);
            return "";
        }
    }

    public static String ReadTextFile(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    //
    // Name of the first entry (sorted by name) that contains filter; null if none.
    //
    public static String GetFirstFile(File directory, String filter)
    {
        String[] files = GetFiles(directory, filter);
        if (files == null || files.length == 0)
        {
            return null;
        }
        return files[0];
    }
    //
    // Names of the entries that contain filter, sorted; null when the directory cannot be listed.
    //
    public static String[] GetFiles(File directory, String filter)
    {
        // list() returns null when the path is not a directory or cannot be read, and that null is
        // passed on to the caller.
        String[] names = directory.list();
        if (names == null)
        {
            return null;
        }
        List<String> result = new ArrayList<String>();
        for (String name : names)
        {
            // The match is a plain substring test, so "sd" also matches "sdb1".
            if (name.contains(filter))
            {
                result.add(name);
            }
        }
        String[] files = result.toArray(new String[0]);
        // Names are sorted as strings, so "sda10" comes before "sda2".
        Arrays.sort(files);
        return files;
    }

    public static void ThreadSleep(long millis)
    {
        try
        {
            // An interruption ends the sleep early, and the thread's interrupted flag, cleared by
            // sleep when it throws, is not restored.
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Callers do not expect an interruption.
        }
    }

    public static void ThreadSleep(long millis, int nanos)
    {
        try
        {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException e)
        {
            // Callers do not expect an interruption.
        }
    }

    public static int ToUByte(byte value)
    {
        // Turns a signed byte into 0 to 255, for example (byte) 0xF0 into 240 rather than -16.
        return value & 0xFF;
    }

    public static long ToUInt(byte value)
    {
        return value & 0xFFL;
    }

    public static short ConvertToShort(byte[] bytes)
    {
        // copyOf truncates longer arrays and zero-pads shorter ones, so {0x34} gives 0x0034 and
        // {0x34, 0x12, 0x56} gives 0x1234.
        return (short) ConvertByteParamsToLong(Arrays.copyOf(bytes, 2));
    }

    public static int ConvertToInt(byte[] bytes)
    {
        return (int) ConvertByteParamsToLong(Arrays.copyOf(bytes, 4));
    }

    public static long ConvertToLong(byte[] bytes)
    {
        return ConvertByteParamsToLong(Arrays.copyOf(bytes, 8));
    }

    public static byte[] ConvertToBytes(short value)
    {
        // Low byte first, matching ConvertToShort: 0x1234 becomes {0x34, 0x12}.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }
    //
    // Unsigned little-endian value of the bytes: element 0 is the least significant.
    //
    public static int ConvertByteParamsToInt(byte[] bytes)
    {
        return (int) ConvertByteParamsToLong(bytes);
    }

    public static long ConvertByteParamsToLong(byte[] bytes)
    {
        long result = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            // For example, {0x01, 0x02} gives 0x0201, which is 513; masking with 0xFFL keeps a
            // negative byte from sign-extending.
            result |= (bytes[i] & 0xFFL) << (8 * i);
        }
        return result;
    }
    //
    // Swaps the two bytes of every word in place (ATA IDENTIFY strings).
    //
    public static void SwapWordBytes(byte[] bytes)
    {
        // With an odd length, the last byte stays in place.
        for (int i = 0; i + 1 < bytes.length; i += 2)
        {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
    {
        // Array.newInstance builds an array of the real element type, so the returned T[] does not
        // fail with ClassCastException at the caller.
        T[] result = (T[]) Array.newInstance(type, list.size());
        return list.toArray(result);
    }
    //
    // One id per hash type of a channel: uniqueIndex * count + i.
    //
    public static int[] DeriveIndexes(int uniqueIndex, int count)
    {
        int[] result = new int[count];
        for (int i = 0; i < count; i++)
        {
            // For example, uniqueIndex 3 with count 2 gives {6, 7}; with count 2 this is the same
            // 2p, 2p+1 pairing CopyBufferManager uses for native buffers.
            result[i] = uniqueIndex * count + i;
        }
        return result;
    }
    //
    // Deep copy: capacity, content, limit, byte order and directness; position 0.
    //
    public static ByteBuffer Clone(ByteBuffer buffer)
    {
        ByteBuffer result = buffer.isDirect()
                ? ByteBuffer.allocateDirect(buffer.capacity())
                : ByteBuffer.allocate(buffer.capacity());
        ByteBuffer source = buffer.duplicate();
        // Clearing the duplicate copies the whole capacity, not just the bytes between position
        // and limit, without moving the original.
        source.clear();
        result.put(source);
        result.clear();
        result.limit(buffer.limit());
        // A new ByteBuffer is big-endian by default, so the source's order is copied explicitly.
        result.order(buffer.order());
        return result;
    }

    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer)
    {
        return GetBytesFromByteBuffer(buffer, buffer.capacity());
    }
    //
    // First length bytes, read from index 0; the buffer's position and limit are untouched.
    //
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int length)
    {
        byte[] result = new byte[length];
        GetBytesFromByteBuffer(buffer, result);
        return result;
    }

    public static void GetBytesFromByteBuffer(ByteBuffer buffer, byte[] destination)
    {
        ByteBuffer source = buffer.duplicate();
        // Reading starts at index 0 whatever the buffer's position; a destination longer than the
        // capacity throws BufferUnderflowException.
        source.clear();
        source.get(destination);
    }
    //
    // Fills lbCount sectors from index 0 with the pattern: hex digits, repeated; an odd count is left-padded with 0.
    //
    public static void FillByteDataWithPattern(ByteBuffer buffer, String pattern, int lbCount)
    {
        // For example, "ABC" becomes "0ABC", giving bytes {0x0A, 0xBC}, which are repeated through
        // lbCount * 512 bytes; a non-hex digit makes parseInt throw NumberFormatException.
        String digits = pattern.length() % 2 == 0 ? pattern : "0" + pattern;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        int size = lbCount * SECTOR_SIZE;
        for (int i = 0; i < size; i++)
        {
            // Absolute puts leave the position unchanged; the buffer must hold at least lbCount *
            // 512 bytes.
            buffer.put(i, bytes[i % bytes.length]);
        }
    }

    public static ATAResultWithData ConvertToATAResultWithData(Result result)
    {
        ATAResult ataResult;
        // scsiOk maps to ataOk, scsiTimeout to ataRDYTimeout and scsiAborted to ataUserAborted;
        // every other code, including Postponed and the power-off codes, maps to ataERR.
        if (result.SCSIResult() == SCSIResult.scsiOk)
        {
            ataResult = ATAResult.ataOk;
        }
        else if (result.SCSIResult() == SCSIResult.scsiTimeout)
        {
            ataResult = ATAResult.ataRDYTimeout;
        }
        else if (result.SCSIResult() == SCSIResult.scsiAborted)
        {
            ataResult = ATAResult.ataUserAborted;
        }
        else
        {
            ataResult = ATAResult.ataERR;
        }
        ATAResultWithData ataResultWithData = new ATAResultWithData(ataResult, result.ElapsedTime(TimeUnit.NANOSECONDS));
        // Only the LBA register gets a value, taken from result.Number(); the feature, count and
        // device registers are zero.
        ataResultWithData.SetShadowRegisters(0, result.Number(), 0, (byte) 0);
        return ataResultWithData;
    }

    public static SCSIResultWithData ConvertToSCSIResultWithData(ATAResultWithData result)
    {
        SCSIResult scsiResult;
        // The mapping is not symmetric: ataDRQTimeout becomes scsiTimeout, which
        // ConvertToATAResultWithData turns back into ataRDYTimeout.
        if (result.Result() == ATAResult.ataOk)
        {
            scsiResult = SCSIResult.scsiOk;
        }
        else if (result.IsTimeout())
        {
            scsiResult = SCSIResult.scsiTimeout;
        }
        else if (result.Result() == ATAResult.ataUserAborted)
        {
            scsiResult = SCSIResult.scsiAborted;
        }
        else if (result.Result() == ATAResult.ataHangUp)
        {
            scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
        }
        else
        {
            scsiResult = SCSIResult.scsiError;
        }
        // Missing data becomes an empty array, and the int cast keeps only the low 32 bits of the
        // sector info.
        byte[] data = result.Data() == null ? new byte[0] : result.Data();
        return new SCSIResultWithData(scsiResult, data, (int) result.SectorInfo());
    }
}

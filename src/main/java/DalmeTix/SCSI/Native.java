/*
 * Declares the JNI entry points for device access: opening and closing devices, pass-through
 * reads, SCSI verify, read and write, and raw command execution with a caller-supplied CDB and
 * data buffer. All of them except ExecuteCommand are package-private.
 */
package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native {

    /**
     * The library is loaded when the class is first initialised, before any native method here can
     * be called.
     */
    static
    {
        Helper.LoadNativeLibrary("SCSI");
    }

    static native int OpenDevice(String devicePath, boolean readOnly, boolean exclusive);

    static native void CloseDevice(int deviceId);

    static native void TestUnitReady(String devicePath);

    static native int ReadPassThrough(ByteBuffer dataBufferWrapper, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int LBAppFetchSize, int timeout);

    static native int ScsiVerify(int deviceId, boolean LBA48Supported, long LBA, int LBCount, int timeout);

    static native int ScsiRead(ByteBuffer dataBufferWrapper, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int lbaFetchSize, int timeout);

    static native int ScsiWrite(int deviceId, boolean LBA48Supported, ByteBuffer dataBufferWrapper, long LBA, int LBCount, int lbaWriteSize, int timeout);

    static native byte[] ExecuteCommandSB(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout);

    public static native byte[] ExecuteCommand(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout);

}

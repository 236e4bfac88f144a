/*
 * Declares the native entry points for an AHCI controller and its ports, backed by a library
 * loaded once in the static initializer. Per-port calls take an integer port index and stay
 * package-private, while the secondary controller calls take no port index and are public.
 */
package DalmeTix.AHCI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Native methods of the AHCI library.
 */
public class Native
{
    /**
     * Runs at class initialization, so the library is loaded before any native method below can be
     * invoked.
     */
    static
    {
        Helper.LoadNativeLibrary("AHCI");
    }

    static native int MapController(final long PhysicalAddress);
    static native int UnmapController(final long PhysicalAddress);
    static native int StartCommandEngine(final int Index);
    static native int StopCommandEngine(final int Index);
    /**
     * PortState passes its 128-byte direct, little-endian buffer here, after rewinding it.
     */
    static native void UpdatePortState(final int Index, final ByteBuffer Buffer);
    static native void HardReset(final int Index);
    static native void SoftReset(final int Index);
    static native void ReceiveFisWithData(final int Index, final ByteBuffer Buffer);
    static native void ReceiveFis(final int Index);
    static native int ReceivedData(final int Index, final ByteBuffer Buffer, final long NativeSize, final int Chunks);
    static native int LastTransferredByteCount(final int Index);
    static native void HostReset();
    static native void AbortCurrentOperation(final int Index);
    static native void CancelAbortCurrentOperation(final int Index);
    static native int ExecuteFis(final int Index, final int BufferIndex, final byte[] Fis, final byte Direction, final int TransferSize,
                                 final int Timeout);
    static native void SwitchPortInterrupts(final int Index, final boolean Enable);
    static native ByteBuffer[] CreatePortBuffers();
    //
    // Secondary controller interfaces.
    //
    public static native int MapSecondaryController(final long PhysicalAddress);
    public static native short GetSecondaryControllerPortStatus();
    public static native int GetSecondaryControllerSataStatus();
    public static native void HardResetSecondaryControllerPort();
    public static native int StartSecondaryCommandEngine();
    public static native int StopSecondaryCommandEngine();
}

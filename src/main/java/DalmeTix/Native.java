/*
 * JNI entry points into the "Ports" native library: raw register access, permission requests, and
 * device open, close, read, write and verify calls. The library is loaded in the static
 * initializer when the class is first initialized, which happens before any of these methods can
 * be called.
 */
package DalmeTix;

import Common.Helper;

import java.nio.ByteBuffer;

public class Native
{
  static
  {
    Helper.LoadNativeLibrary("Ports");
  }
  
  static native int AskPermissions(int port, int permission);
  static native byte ReadRegister(int address);
  static native short ReadWordRegister(int address);
  static native void WriteRegister(byte value, int address);
  static native void WriteWordRegister(short value, int address);
  
  static native void CloseDevice(int deviceId);
  static native int OpenDevice(char driveLetter, boolean readMode, boolean writeMode);
  public static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout, int allocationCount);
  static native double ScsiVerify(int deviceId, boolean LBA48Supported, byte command, long LBA, int LBCount, byte features);
  public static native int ScsiRead(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int timeout);
  public static native int ScsiWrite(int deviceId, boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount, int timeout);
}

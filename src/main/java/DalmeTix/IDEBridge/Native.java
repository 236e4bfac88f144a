/*
 * Declares the JNI entry points for the bridge and loads the native library once, when the class
 * initializes. MSCBOTDevice calls Initialize with both bridge ids, and later calls pass only the
 * product id.
 */
package DalmeTix.IDEBridge;

import Common.Helper;

import java.nio.ByteBuffer;

class  Native {
	
	// Load C library, which contains JNI native method
	static {
		Helper.LoadNativeLibrary(USB.C_LIBRARY_NAME);
	}
	
	// General

	static native int Initialize(int productId, int vendorId);
	static native void Close(int productId);
	
	// Bulk messages methods
	
	static native int BulkWrite(int productId, int endpoint, byte[] buffer, int length, int timeout);
	/**
	 * Returns a packed array that USB.GetResults unpacks: a 4-byte length, that many data bytes,
	 * then the int result code.
	 */
	static native byte[] BulkRead(int productId, int endpoint, byte[] buffer, int length, int timeout);

	// Control messages methods
	static native int ControlWriteMessage(int productId, int requesttype, int request, int value, int index, byte[] buffer, int length, int timeout);
	static native byte[] ControlReadMessage(int productId, int requesttype, int request, int value, int index, byte[] buffer, int length, int timeout);
	
	static native int Reset(int productId);
	static native int ResetEndpoint(int productId, int endPoint);
	static native int GetEndpointStatus(int productId, int endPoint);
	
	/**
	 * Direct-buffer calls return the byte count or error code as a plain int.
	 */
	static native int BulkWriteDirectBuffer(int productId, int endpoint, ByteBuffer buffer, int length, int timeout);	
	static native int BulkReadDirectBuffer(int productId, int endpoint, ByteBuffer buffer, int length, int timeout);
}

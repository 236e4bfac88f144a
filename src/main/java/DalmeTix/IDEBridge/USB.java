package DalmeTix.IDEBridge;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

/**
 * USB Transport entry point, implemented as a singleton.
 */ 

public final class USB {
			
	/**
	 * Time for operation
	 */
	private static final int TIMEOUT = 500;
	
	/**
	 * Read point number
	 */
	public static final int READ_ENDPOINT = 0x86;
	
	/**
	 * Write point number
	 */	
	public static final int WRITE_ENDPOINT = 0x02;
		
	/**
	 * The instance of a java implementation of Singleton pattern
	 */
	protected static USB instance;
	
    /**
     * Instance's locker
     */
    protected static final Object instanceLock = new Object();
    
    /**
     * C library name imports
     */
    protected static final String C_LIBRARY_NAME = "IDEBridge";

	/**
	 * Serializer/deserializer for packets handling
	 */
	protected final BinaryDataFormatter formatter;	
	
	/**
	 * Always ide bridge keeps the same product's code
	 */
	protected final int productId;
	
	/**
	 * Private default constructor for Singleton pattern implementation
	 */
	private USB() {		
		formatter = new BinaryDataFormatter();
		productId = MSCBOTDevice.IDE_BRIDGE_PRODUCT_ID;
	}

	/**
	 * Unpacks the native call result: copies the received bytes and returns the result code
	 * @param jniResult Transported byte array
	 * @param bytes Result bytes
	 * @return Result code of the native call
	 */
	private int GetResults(byte[] jniResult, byte[] bytes) {
		// Layout read here: a length int, that many data bytes starting at offset 4, then the
		// result code. With 13 data bytes, the code follows at offset 17.
		int result;
		synchronized (formatter) {			
			// Deserializing transfer data
			int arraySize = formatter.TakeIntegerBytes(jniResult);
			
			// Copying more bytes than the target array holds throws IndexOutOfBoundsException.
			System.arraycopy(jniResult, 4, bytes, 0, arraySize);
			formatter.IncreaseDeserializationCursor(arraySize);
			result = formatter.TakeIntegerBytes(jniResult);
			// Resets the shared cursor so the next call starts fresh. The lock on formatter keeps
			// callers from interleaving.
			formatter.Reinitialize();
		}
		return result;
	}

	/**
     * Resets the given bulk endpoint under the instance lock.
     * @param endPoint
     */
	boolean USBResetPipe(int endPoint){
		// Bulk transfers, pipe resets and endpoint status queries share instanceLock so they never
		// overlap.
		synchronized (instanceLock) {
			int result = Native.ResetEndpoint(productId, endPoint);
			return  result >= 0;
		}
    }
	
	/**
	 * Perform reset
	 * @return
	 */
	boolean USBReset(){
		// Not under instanceLock, unlike the bulk and endpoint calls.
		int result = Native.Reset(productId);
		return result >= 0;
	}
	
	/**
	 * Returns endpoint status, 0 on error
	 * @param endPoint
	 * @return
	 */
	int GetEndpointStatus(int endPoint){
		synchronized (instanceLock) {
			int result = Native.GetEndpointStatus(productId, endPoint);
			// Errors map to 0, so callers testing bit 0 see no halt.
			if(result < 0)
				return 0;
			return result;
		}
	}
	
	/**
     * Pushes data to Bulk pipe. 
     * @param bytes Transmiting bytes
     * @return Number of bytes written or error code
     */
	int Write(byte[] bytes, int size, int timeout) {		
		if(bytes == null)
			throw new IllegalArgumentException("bytes");
		
		synchronized (instanceLock) {
			// Returns the native result unchanged: bytes written or a negative error code.
			return Native.BulkWrite(productId, WRITE_ENDPOINT, bytes, size, timeout);
		}
	}

	/**
     * Reads data from Bulk pipe into the given array. 
     * @param data Receiving bytes
     * @return Number of bytes read or error code
     */
	int Read(byte[] data, int length, int timeOut) {
		if(data == null)
			throw new IllegalArgumentException("bytes");
		
		synchronized (instanceLock) {			
			// The data comes back packed. GetResults copies it into the caller's array and returns
			// the result code.
			byte[] jniResult = Native.BulkRead(productId, READ_ENDPOINT, data, length, timeOut);
			if(jniResult == null)
				throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
			
			return GetResults(jniResult, data);
		}
	}
	
	/**
     * Reads data by bulk from pipe and return exact number of bytes read 
     * @param data Receiving buffer
     * @return Exact number of bytes reads
     */
	int Read(ByteBuffer data, int length, int timeOut) {
		if (data == null) {
			throw new IllegalArgumentException("buffer");
		}
		synchronized (instanceLock) {
			return Native.BulkReadDirectBuffer(productId, READ_ENDPOINT, data, length, timeOut);
		}
	}

	
	/**
     * Writes data by bulk to pipe and return exact number of bytes written 
     * @param data Transmiting buffer
     * @return Exact number of bytes written
     */
	int Write(ByteBuffer data, int length, int timeOut) {
		if (data == null) {
			throw new IllegalArgumentException("buffer");
		}
		synchronized (instanceLock) {
			return Native.BulkWriteDirectBuffer(productId, WRITE_ENDPOINT, data, length, timeOut);
		}
	}
	
	/**
     * Pushes data to Control pipe. 
     * @param request UsbConsts.
     * @param value Parameter for command. (0 as default)
     * @param index Parameter for command. (Gpio index by default)
     * @param bytes Transmiting bytes
     * @return True on success
     */
	boolean ControlWrite(int requesttype, int request, int value,
			int index, byte[] bytes, int size){		
	
		if(bytes == null)
			throw new IllegalArgumentException("bytes");
	
		// Control transfers always use the fixed 500 ms TIMEOUT, not a caller's timeout.
		int result = Native.ControlWriteMessage(productId, requesttype, request, value, index, bytes, size, TIMEOUT);
		
		return result >= 0;
	}
			
	/**
     * Reads data from Control pipe into the given array. 
     * @param request UsbConsts.
     * @param value Parameter for command. (0 as default)
     * @param index Parameter for command. (Gpio index by default)    
     * @param bytes Receiving bytes
     * @return True if any data was read
     */
	boolean ControlRead(int requesttype, int request, int value,
			int index, byte[] bytes, int size){
		
		if(bytes == null)
			throw new IllegalArgumentException("bytes");
		
		byte[] jniResult = Native.ControlReadMessage(productId, requesttype, request, value, index, bytes, size, TIMEOUT);
		if(jniResult == null)
			throw new UnsupportedOperationException("UsbBulkRead(): jniResult == null");
		
		// A result of 0 bytes counts as failure.
		return GetResults(jniResult, bytes) > 0;
	}
				
	/**
	 * Singleton realization with java round synchronization.
	 * @return The single instance of USB class.
	 */
	public static USB Instance() {
		// Created lazily. The second null check under the lock keeps two threads from each
		// building an instance.
		if (instance == null) {
            synchronized (USB.instanceLock) {
            	if (instance == null) {
            			instance = new USB();            		            		 
            	}
            }
		}
		return instance;
	}
	
}

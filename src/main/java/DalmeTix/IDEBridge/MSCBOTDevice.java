package DalmeTix.IDEBridge;

import DalmeTix.Enums.ATADeviceLocation;

import Common.AtolaLogger;
import Common.Helper;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;

/**
 * MSC BOT protocol implementation
 * WARNING! CLASS RETURNS VALUES FOR EXISTING BRIDGE CHANNEL ONLY
 * Pay attention to __GpioIndex field, it's only 0 bridge channel at now, and it's normal
 */ 

public final class MSCBOTDevice {
	
	public static final int IDE_BRIDGE_VENDOR_ID = 0xA71A;
	public static final int IDE_BRIDGE_PRODUCT_ID = 0x6830;
	
	public static final byte VRQ_XMEM = (byte)0xA0;
	public static final byte VRQ_LUNINFO = (byte)0xC0;
	public static final byte VRQ_STAMP = (byte)0xC1;
	public static final byte VRQ_BSYTMOUT = (byte)0xC2;
	public static final byte VRQ_RSTCOMPL = (byte)0xC3;
	public static final byte VRQ_RESCAN = (byte)0xD0;
	public static final byte VRQ_DATAMEM = (byte)0xD1;
	public static final byte VRQ_STACKPTR = (byte)0xD2;
	public static final byte VRQ_STACK = (byte)0xD3;
	
	private static final int ERROR_OPERATION_ABORTED = -995;	
	private static final int ERROR_TIMEOUT = -110;
	
	/**
	 * Protocol's defined signature 
	 */
	protected static final int BOT_Signature = 0x43425355;

	/**
	 * Serializes bulk commands sent to the bridge.
	 */
	private final static Object __CommandLock = new Object();	
		
	/**
	 * Gate Pin No
	 */
	private final byte __GpioIndex;
		
	private int __InterfaceNumber;
	
	/**
	 * Serializer/deserializer for packets handling
	 */
	private BinaryDataFormatter __BinaryFormatter;
	
	/**
     * Current command packet buffer
     */
    private byte[] __PacketBuffer;
	
	/**
	 * Buffer for command status word
	 */
	private byte[] __CSWBuffer;
	
	/**
	 * Device reset status check buffer 
	 */
	private static byte[] __ResetCheckSegment = new byte[1];
	
	/**
	 * True if device is busy, false otherwise
	 */
	private volatile boolean __IsBusy;
	
	/**
	 * Tag counter of command packets sent to device
	 */
	private int __PacketCounter;
	
	/**
	 * Each instance initializes the native layer. Bulk commands from all instances still share the
	 * one static __CommandLock.
	 */
	public MSCBOTDevice() {
		__GpioIndex = 0;
		__InterfaceNumber = 0;
		__BinaryFormatter = new BinaryDataFormatter();
		// 64 bytes holds the largest packet: a 15-byte header plus at most 16 CBW bytes.
		__PacketBuffer = new byte[64];
		// A Bulk-Only Transport command status wrapper is always 13 bytes.
		__CSWBuffer = new byte[13];		
		__IsBusy = false;
		// Tags start at 1 and grow by one per command. Each status wrapper must echo the tag of
		// its own command.
		__PacketCounter = 1;
		// Native.Initialize takes the product ID first, then the vendor ID.
		Native.Initialize(IDE_BRIDGE_PRODUCT_ID, IDE_BRIDGE_VENDOR_ID);
	}		
	
	/**
	 * Fires when a mass storage reset occurs.
	 * Then wait for a complete reset, up to 2 minutes. If reset will not complete in 2 minutes,
	 * throws an exception.
	 */
	private void OnMassStorageReset(IDEBridgeChannel channel, Object param) throws MSCBOTDeviceException {
		{
			// 1200 polls at 100 ms each give the 2-minute limit.
			int attempts = 0;
			while (!IsResetCompleted() && attempts < 1200) {  //'<=120 * 10' - 10 time per sec.
				attempts++;
				// Check reset status every 100 ms
				Helper.ThreadSleep(100);
			}
			if (attempts >= 1200)
				throw new MSCBOTDeviceException("Bridge was not initialized in 2 minutes");
			
			// Creating or recreating channels if needed
			if (param instanceof ATADeviceLocation) {
				// Only an ATADeviceLocation parameter re-creates the channel. Any other value just
				// waits for the reset.
				channel.InitChannel((ATADeviceLocation)param);
			}		
		}
	}
	
	/**
	 * True if device is busy with previous command false otherwise.
	 */
	boolean IsBusy() {
		return __IsBusy;
	}	
	
	
	/**
	 * Checks if bridge reset is completed. If the status request fails, throws an exception.
	 */
	private boolean IsResetCompleted() throws MSCBOTDeviceException {
		// 0xC0: vendor request, device to host
		if (!(USB.Instance().ControlRead(0xC0, VRQ_RSTCOMPL, 0, 0,  MSCBOTDevice.__ResetCheckSegment, 1)))
			throw new MSCBOTDeviceException("IsResetCompleted check error");
		// The byte is signed, so only values 1 to 127 count as completed.
		return MSCBOTDevice.__ResetCheckSegment[0] > 0;
	}
	
	/**
	 * Transfer data from or to device
	 * @param Channel Bridge channel to proceed action
	 * @param CBW Command block
	 * @param lun LUN
	 * @param Seg Data buffer, byte[] or ByteBuffer
	 * @return Command result and transferred byte count or error code
	 */
	public BotCommandResultWithData BotCommand(IDEBridgeChannel Channel, boolean OperationLed, byte[] CBW, byte Flags,
		byte lun, int TransferSize, int WriteTimeout, int ReadTimeout, Object Seg, Object Param) {
			
		// Seg may be a byte[], a ByteBuffer or null. Null is accepted only when TransferSize is 0.
		byte[] buffer = null;
		ByteBuffer directBuffer = null;
		boolean isByteBuffer = false;
		if(Seg instanceof byte[]){
			buffer = (byte[])Seg;
		}
		if(Seg instanceof ByteBuffer){
			directBuffer = (ByteBuffer)Seg;
			isByteBuffer = true;
		}
		
		int count = 0;
		if (TransferSize > 0) {
			// A ByteBuffer is sized by its capacity, not by its remaining bytes.
			count = isByteBuffer ? directBuffer.capacity() : buffer.length;			
		}

		if (((Seg == null) && (TransferSize != 0))	||((Seg != null) && (TransferSize > count))) {
			AtolaLogger.WriteError("Found BUG: buffer too small to transfer " + TransferSize + " bytes");
			// -3333 marks a buffer that cannot hold TransferSize. Nothing is sent to the device.
			return  new BotCommandResultWithData(BotCommandResult.bcError, -3333);
		}
		if(CBW.length > 16)
			throw new IllegalArgumentException("Found BUG: Invalid CBW size: "+CBW.length);

		// Bit 7 of the CBW flags set means data flows from device to host.
		boolean is_read = (Flags & 0x80) == 0x80;

		boolean return_with_error = false; 

		// Lock __CommandLock object so that only one bulk command runs at a time
		synchronized (__CommandLock) {
		try {
			__IsBusy = true;
				// Bit 0 of an endpoint status triggers a pipe reset before the command. A failed
				// status query returns 0 and skips the reset.
				if ((InputEndpointStatus() & 1) == 1)
					ResetInPipe();
				if ((OutputEndpointStatus() & 1) == 1)
					ResetOutPipe();
	
				// Write a command to the device
				int tagCounter = __PacketCounter;

				// Packet structure: signature, tag, transferSize, flags, lun, cbwLength, cbw
				// int, int, int, byte, byte, byte, byte[]
				__BinaryFormatter.SerializeToArray(__PacketBuffer, BOT_Signature, tagCounter, TransferSize, Flags, lun, (byte)CBW.length, CBW);
				// The tag is captured before the increment, so the status check compares against
				// the tag just sent.
				__PacketCounter++;

				// The header is 4+4+4+1+1+1 = 15 bytes, so a 10-byte CBW gives a 25-byte write.
				int result = USB.Instance().Write(__PacketBuffer, 15 + CBW.length, WriteTimeout);
				if (result < 0)
					throw new MSCBOTDeviceException("Write bulk command device error: "+result + " " + "IEP: "+InputEndpointStatus()+ " " + "OEP: " +OutputEndpointStatus());

				if (is_read) { // Read command
					if (TransferSize > 0) {
						if (ReadTimeout != 0) {
							// The read is split into slices of at most 1000 ms so an abort is
							// noticed between them. A 2500 ms timeout reads in slices of 1000,
							// 1000 and 500 ms.
							for (int timeElapsed = 0, timeout;
									 timeElapsed < ReadTimeout;
									 timeElapsed += timeout) {
								// try read from device until time elapsed
								// if timeout smaller than time needed for delay before abort checking
								// use that timeout
								if (Channel.IsAborted()) {
									Channel.CancelAbortCurrentOperation();
									result = ERROR_OPERATION_ABORTED;
									break;
								}
								timeout = 0;
								if (ReadTimeout >= (timeElapsed + 1000))
									timeout = 1000;
								else
									timeout = ReadTimeout - timeElapsed;
								if (isByteBuffer) {
									result = USB.Instance().Read(directBuffer, TransferSize, timeout);
								} else {
									result = USB.Instance().Read(buffer, TransferSize, timeout);
								}
								// if timeout occures, try again until time expired
								if (result == ERROR_TIMEOUT || result <= 0)
										continue;								

								// A positive byte count ends the loop. Timeouts and other
								// non-positive results retry until ReadTimeout is used up, and the
								// last result is kept.
								break;
							}
						} else {
							// A ReadTimeout of 0 is passed as is to a single read, with no abort
							// checks.
							if (isByteBuffer) {
								result = USB.Instance().Read(directBuffer, TransferSize, ReadTimeout);
							} else {
								result = USB.Instance().Read(buffer, TransferSize, ReadTimeout);
							}
						}
						// if the read timed out or operation was aborted, send reset.
						if (result == ERROR_OPERATION_ABORTED
								|| result == ERROR_TIMEOUT) {
							AtolaLogger.WriteError("Operation aborted or Error timeout during USBRead");
							// The reset waits up to 2 minutes for the bridge before the abort or
							// timeout is returned.
							MassStorageReset(Channel, Param);
							
							if (result == ERROR_OPERATION_ABORTED)
								return new BotCommandResultWithData(BotCommandResult.bcAborted,result);
								
							return new BotCommandResultWithData(BotCommandResult.bcTimeout,result);								
						}

						// Other read errors only reset the IN pipe. The status wrapper is still
						// read below.
						if (result < 0) {
							ResetInPipe();
							AtolaLogger.Write("Resetting In Pipe: " + result);
						}
					}
					// Clears any halt left by the data phase so the status read can proceed.
					if ((InputEndpointStatus() & 1) == 1)
						ResetInPipe();
					if ((OutputEndpointStatus() & 1) == 1)
						ResetOutPipe();
				} else { // Write command
					if (TransferSize > 0) {
						if (isByteBuffer) {
							result = USB.Instance().Write(directBuffer, TransferSize, WriteTimeout);
						} else {
							result = USB.Instance().Write(buffer, TransferSize, WriteTimeout);
						}

						if (result == ERROR_OPERATION_ABORTED || result == ERROR_TIMEOUT) {
							AtolaLogger.Write("Operation aborted or Error timeout during USBWrite");
							MassStorageReset(Channel, Param);

							if (result == ERROR_OPERATION_ABORTED)
								return new BotCommandResultWithData(BotCommandResult.bcAborted, result);

							return new BotCommandResultWithData(BotCommandResult.bcTimeout, result);
						}

						if (result < 0) {
							ResetOutPipe();
							AtolaLogger.Write("Resetting Out Pipe: " + result);
						}
					}
				}

				// On a short read, the last 13 bytes may be the status wrapper. Example:
				// TransferSize 512, and the device sends 100 data bytes plus the wrapper. Result
				// 113 becomes 100, and the command reports bcError with 100.
				BotResponse CSW;
				// The status word may arrive appended to the data of a short read
				if ((is_read) && (result >= 13) && (result != TransferSize) && (TransferSize > 0)) {
					if (isByteBuffer) {
						CSW = BotResponse.Deserialize(directBuffer, result - 13);
					} else {
						CSW = BotResponse.Deserialize(buffer, result - 13, __BinaryFormatter);
					}
					// 0x53425355 is the status wrapper signature. If it or the tag does not match,
					// the bytes are kept as data and the wrapper is read separately below.
					if ((CSW.Signature() == 0x53425355) && (CSW.Tag() == tagCounter)) {
						result -= 13;
						// Status 2 is a phase error, which needs a reset recovery.
						if (CSW.CSWStatus() == 2) {
							AtolaLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
							MassStorageReset(Channel, Param);
							return new BotCommandResultWithData(BotCommandResult.bcError, result);
						}
						if (result != TransferSize) {
							return new BotCommandResultWithData(BotCommandResult.bcError, result);
						} else {
							return  new BotCommandResultWithData(BotCommandResult.bcOk, result);
						}
					}
				} 
							
				// A short read is reported as bcError even when the status wrapper reports
				// success.
				return_with_error = ((result != TransferSize) && is_read);
			
				// Uses ReadTimeout, for write commands too.
				int statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);
				
				if (statusRes == ERROR_OPERATION_ABORTED || statusRes == ERROR_TIMEOUT) {
					AtolaLogger.Write("Operation aborted or Error timeout during USBRead");
					MassStorageReset(Channel, Param);

					if (statusRes == ERROR_OPERATION_ABORTED)
						return  new BotCommandResultWithData(BotCommandResult.bcAborted, statusRes);
					return	 new BotCommandResultWithData(BotCommandResult.bcTimeout, statusRes);
				}

				// One retry after resetting the IN pipe. A second failure triggers a full mass
				// storage reset.
				if (statusRes < 0) {
					return_with_error = true;
					
					ResetInPipe();
					
					statusRes = USB.Instance().Read(__CSWBuffer, __CSWBuffer.length, ReadTimeout);
					if (statusRes < 0) {
						AtolaLogger.Write("MessStorage Reset. Error Code: " + statusRes);
						MassStorageReset(Channel, Param);
						
						return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
					}
				}

				CSW = BotResponse.Deserialize(__CSWBuffer, 0, __BinaryFormatter);
				if (CSW.Signature() != 0x53425355) {
					AtolaLogger.Write("Wrong Signature. MessStorage Reset.");
					MassStorageReset(Channel, Param);

					return  new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
				}

				// A tag mismatch throws and is reported as bcError with -9999.
				if (CSW.Tag() != tagCounter) {
					throw new MSCBOTDeviceException("Wrong bulk packet from device");
				}

				if (CSW.CSWStatus() == 2) {
					AtolaLogger.Write("CSW.CCSStatus == 2 (Phase error). Sending MassStorage Reset.");
					MassStorageReset(Channel, Param);
					return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
				}

				// Status 1 means the command failed. No reset is sent.
				if (CSW.CSWStatus() == 1)
					return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
				if (return_with_error)
					return new BotCommandResultWithData(BotCommandResult.bcError, statusRes);
				// With TransferSize 0, result still holds the byte count of the command write.
				return new BotCommandResultWithData(BotCommandResult.bcOk, result);
		} catch(MSCBOTDeviceException ex) {
			AtolaLogger.WriteWarning(ex);
	    	// Every MSCBOTDeviceException, including those from resets and pipe resets, ends here
	    	// as bcError with -9999.
	    	return  new BotCommandResultWithData(BotCommandResult.bcError, -9999);
	    } finally {
			// Cleared on every exit path while the lock is still held.
			__IsBusy = false;
		}
		}
	}
	
	public void RequestReinitAfterMassStorageReset() {
	}
		
	/**
	 * gpioIndex goes out as the request value and lun as the request index.
	 */
	public void UpdateLunInfo(byte gpioIndex, byte lun, LUNData lunData) throws MSCBOTDeviceException {
		if(lunData == null)
			throw new IllegalArgumentException("lunData");		
		// 0x40: vendor request, host to device
		if (!(USB.Instance().ControlWrite(0x40, VRQ_LUNINFO, gpioIndex, lun, lunData.Data(), lunData.Data().length)))
			throw new MSCBOTDeviceException("UpdateLunInfo error");
	}
	
	/**
	 * Returns the buffer length, not the number of bytes the device sent.
	 */
	public int GetLunInfo(byte[] lunInfo) throws MSCBOTDeviceException {
		// 0xC0: vendor request, device to host
		if (!(USB.Instance().ControlRead(0xC0, VRQ_LUNINFO, 0, 0, lunInfo, lunInfo.length)))
			throw new MSCBOTDeviceException("UpdateLunInfo error");
			
		return lunInfo.length;
	}
	
	/**
	 * Performs a reset MassStorage device
	 */
	public void MassStorageReset(IDEBridgeChannel Channel, Object Param) throws MSCBOTDeviceException {
		// 0x21: class request to interface; 0xFF: Bulk-Only Mass Storage Reset
		if (!(USB.Instance().ControlWrite(0x21, 0xFF, 0, __InterfaceNumber, new byte[0], 0)))
			throw new MSCBOTDeviceException("MassStorageReset error");
		USB.Instance().USBReset();
		OnMassStorageReset(Channel, Param);
	}

	public int GetEndpointStatus(int Endpoint) throws MSCBOTDeviceException {
		return USB.Instance().GetEndpointStatus(Endpoint);
	}
	
	public int InputEndpointStatus() throws MSCBOTDeviceException {
		return GetEndpointStatus(USB.READ_ENDPOINT);
	}

	public int OutputEndpointStatus() throws MSCBOTDeviceException {
		return GetEndpointStatus(USB.WRITE_ENDPOINT);
	}
	
	/**
	 * Resets the bulk IN endpoint.	 
	 */
	public void ResetInPipe() throws MSCBOTDeviceException {
		int ep = USB.READ_ENDPOINT;
		if (!(USB.Instance().USBResetPipe(ep)))
			throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
	}
	
	/**
	 * Resets EP2 endpoint.	 
	 */
	public void ResetOutPipe() throws MSCBOTDeviceException {
		int ep = USB.WRITE_ENDPOINT; //EP2
		if (!(USB.Instance().USBResetPipe(ep)))
			throw new MSCBOTDeviceException("Device pipe reset error: " + ep);
	}

	/**
	* Perform device reset.
	 */
	boolean Reset(){
		return USB.Instance().USBReset();
	}
	
}

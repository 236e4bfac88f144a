/*
 * Finds the xHCI USB buses and probes the controller's channels for source and target disks. The
 * constructor registers the controller under id 1 and then scans sysfs for buses whose product
 * text names an xHCI controller, collecting their numbers for Buses(). Disk lookup identifies the
 * master position of a channel, attaches the created device to it, and hands it back only when a
 * disk was detected.
 */
package DalmeTix.USB;

import DalmeTix.ATAConstants;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class USBController extends HDDController {

	/**
	 * Scan bound: buses usb1 through usb4 are checked, both ends inclusive.
	 */
	protected static final int MAX_BUSES_COUNT = 4;
	
	protected static final String CONTROLER_TYPE = "xhci";

	ArrayList<Byte> __Buses = new ArrayList<Byte>();

	ArrayList<USBChannel> __Channels = new ArrayList<USBChannel>();

	public USBController() {
		super(1, "USB xHCI Host Controller", DeviceRecognizer.AddUnitTypeToName("USB xHCI Host Controller"), true);

		FillBuses();
	}
	

	/**
	 * A bus counts when its sysfs product file exists and its lowercased text contains "xhci". If
	 * reading fails, the text stays empty and the bus is skipped.
	 */
	private void FillBuses() {
		for(byte i = 1;i <= MAX_BUSES_COUNT; i++) {
			String filePath = String.format("/sys/bus/usb/devices/usb%d/product", i);
			File file = new File(filePath);
			
			if(file.exists()) {
				String text = "";
				try {
					text = Helper.ReadTextFile(file);
				} catch (IOException ex) {
					AtolaLogger.WriteWarning(ex);
				}
				
				if(text.toLowerCase().contains(CONTROLER_TYPE))
					__Buses.add(i);				
			}
		}
	}

	/**
	 * Casts the base class's channel list entry, so every entry is expected to be a USBChannel and
	 * the index must be in range.
	 */
	public USBChannel Channel(int index) {
		return (USBChannel) Channels().get(index);
	}

	@Override
	public USBDevice FindSourceDisk() {
		USBChannel channel = Channel(0);
		ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT);
		USBDevice d = channel.CreateDisk(status);
		if (d != null)
			channel.SetMasterDevice(d);
		// The device is attached whenever one was created, but it is returned only when the status
		// is disk-detected; any other status yields null.
		return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.USBDevice() : null;
	}

	public USBDevice FindTargetDisk(int index) {
		USBChannel channel = Channel(index);
		ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, ATAConstants.READY_TIMEOUT);
		USBDevice d = channel.CreateDisk(status);
		if (d != null)
			channel.SetMasterDevice(d);
		return status.Status() == ATAIdentifyStatus.idsDiskDetected ? channel.USBDevice() : null;
	}

	public ArrayList<Byte> Buses() {
		return __Buses;
	}

}

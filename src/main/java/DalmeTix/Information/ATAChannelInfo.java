/*
 * Records one ATA channel's index, port commutation and attached devices; the constructor rejects
 * a null port or device array and keeps the caller's array reference.
 */
package DalmeTix.Information;

import DalmeTix.Enums.PortCommutation;

public final class ATAChannelInfo 
{
	private final ATADeviceInfo[] __Devices;
	private final byte __ChannelIndex;
	private final PortCommutation __Port;
	
	public ATAChannelInfo(ATADeviceInfo[] devices, byte channelIndex, PortCommutation port)
	{
		if(port == null)
			throw new IllegalArgumentException("port");
		if(devices == null)
			throw new IllegalArgumentException("devices");

		__Devices = devices;
		__ChannelIndex = channelIndex;
		__Port = port;
	}

}

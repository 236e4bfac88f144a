/*
 * Stores one device's location; the constructor accepts any value, including null.
 */
package DalmeTix.Information;

import DalmeTix.Enums.ATADeviceLocation;

public final class ATADeviceInfo {
	
	private ATADeviceLocation __Location;
	
	public ATADeviceInfo(ATADeviceLocation location)
	{
		__Location = location;
	}

}

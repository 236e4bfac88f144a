/*
 * Treats a PCI Express drive as an ATA pass-through disk identified by its operating-system device
 * id.
 */
package DalmeTix.PciExpress;

import DalmeTix.ATAChannel;
import DalmeTix.SCSI.ATAPassThroughDisk;

import Common.Enums.SCSIResult;

public class PciExpressDisk extends ATAPassThroughDisk
{
	public PciExpressDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) 
	{
		super(channel, deviceLetters, linuxDeviceId);
	}

	@Override
	public SCSIResult GetPowerOnChannel()
	{
		// не поддерживается
		return SCSIResult.scsiOk;
	}

	@Override
	public String GetInformationId()
	{
		// For example, an id of 3 gives "PCIExpress Device 3".
		return "PCIExpress Device " + Integer.toString(__OSDeviceId);
	}
}

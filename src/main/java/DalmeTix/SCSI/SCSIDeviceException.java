/*
 * Checked exception that carries only a message text.
 */
package DalmeTix.SCSI;

public class SCSIDeviceException extends Exception
{
	public SCSIDeviceException(String message)
	{
		super(message);
	}
}

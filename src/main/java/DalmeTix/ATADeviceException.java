/*
 * Checked exception for device operations, with no-argument, message and cause constructors.
 */
package DalmeTix;

public class ATADeviceException extends Exception
{
    public ATADeviceException() {
        super();
    }

    public ATADeviceException(String msg)
    {
        super(msg);
    }

    public ATADeviceException(Exception e)
    {
        super(e);
    }
}

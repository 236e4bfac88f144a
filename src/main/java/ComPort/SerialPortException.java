/*
 * Checked exception for serial port failures, wrapping a message or cause.
 */
package ComPort;

public class SerialPortException extends Exception
{

	public SerialPortException()
	{
	}

	public SerialPortException(String msg)
	{
		super(msg);
	}

	public SerialPortException(Exception e)
	{
		super(e);
	}
}

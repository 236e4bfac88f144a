/*
 * Drives one fixed serial device file on Linux and notifies a handler when bytes arrive. The
 * constructor only checks that the device exists. Open opens input and output streams on it and
 * starts a SerialReader thread that buffers incoming bytes. The reader's timer calls DataReceived,
 * which forwards to the handler. Read and ReadBytes drain that buffer, and writes go straight to
 * the output stream. Baud rate is read and set by running stty on the device.
 */
package ComPort;

import DalmeTix.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.Helper;
import Common.IDataReceivedHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serial port access on Linux through the device file and the stty shell command.
 */

public final class SerialPortMediator
{
	/**
	 * Every stream and stty call uses this device, whatever name PortName reports.
	 */
	final static String DEFAULT_PORT = "/dev/ttyS0";

	private static final String GET_BAUD_RATE_COMMAND = "stty -F %s";
	/**
	 * %1$s is the device and %2$s the rate, applied to both input and output speed; the flags set
	 * raw 8-bit mode with two stop bits and no parity, echo, flow control or output processing.
	 */
	private static final String SET_BAUD_RATE_COMMAND = "stty -F %1$s clocal cstopb cs8 -echo -echoe -echoctl -echoke -echok -icanon -icrnl -ignpar -inlcr -iexten -isig -ixon -hupcl nl0 cr0 tab0 bs0 vt0 ff0 -parity -opost -ocrnl -onlcr ispeed %2$s ospeed %2$s";

	/**
	 * Markers around the number in stty output, as in "speed 9600 baud; ...".
	 */
	private static final String SPEED_WORD = "speed";
	private static final String BAUD_WORD = "baud";
	private String __PortName;
	private final IDataReceivedHandler __DataReceivedHandler;
	private SerialReader __Reader;
	/**
	 * Set by Stop and polled from the reader thread, hence volatile.
	 */
	private volatile boolean __IsStopped;
	private volatile boolean __DataReceived;
	private FileInputStream __InputStream;
	private FileOutputStream __OutputStream;

	/**
	 * The port is not opened here; Open must be called before reading or writing.
	 */
	public SerialPortMediator(IDataReceivedHandler dataReceivedHandler) throws SerialPortException
	{
		if (dataReceivedHandler == null)
		{
			throw new IllegalArgumentException("dataReceivedHandler");
		}

		File port = new File(DEFAULT_PORT);
		if (!port.exists())
		{
			throw new SerialPortException("Device '" + DEFAULT_PORT + "' does not exist");
		}

		__PortName = "DS Ethernet COM Port";
		__DataReceivedHandler = dataReceivedHandler;
		__IsStopped = false;
		__DataReceived = false;
	}

	/**
	 * Runs on the reader's timer thread, so the handler is called on that thread and not on the
	 * caller's.
	 */
	void DataReceived()
	{
		__DataReceived = true;
		__DataReceivedHandler.DataReceived();
	}

	/**
	 * Gets the port name.
	 *
	 * @return
	 */
	public String PortName()
	{
		return __PortName;
	}

	/**
	 * The port is fixed, so the name is not changed.
	 *
	 * @param portName
	 */
	public void SetPortName(String portName)
	{
	}

	/**
	 * Gets the serial baud rate.
	 *
	 * @return
	 */
	public int BaudRate()
	{
		int result = 0;

		String shellCommand = String.format(GET_BAUD_RATE_COMMAND, DEFAULT_PORT);
		String commandResult = Helper.RunShellCommand(shellCommand);
		// indexOf finds the first occurrence of each word. For output "speed 115200 baud; line =
		// 0;" the text between them is " 115200 ", which is trimmed and parsed to 115200.
		int speedWordIndex = commandResult.indexOf(SPEED_WORD);
		int baudWordIndex = commandResult.indexOf(BAUD_WORD);

		if ((baudWordIndex >= 0) && (speedWordIndex >= 0) && (baudWordIndex > speedWordIndex))
		{
			String baudRateText = commandResult.substring(speedWordIndex + SPEED_WORD.length(), baudWordIndex);
			baudRateText = baudRateText.trim();
			result = Integer.parseInt(baudRateText);
		}
		else
		{
			// A missing word, or "baud" before "speed", throws; non-numeric text between them
			// makes parseInt throw NumberFormatException instead.
			throw new UnsupportedOperationException("GET_BAUD_RATE_COMMAND failed. Command result: " + commandResult);
		}

		return result;
	}

	/**
	 * Sets the serial baud rate.
	 *
	 * @param value
	 */
	public void SetBaudRate(int value)
	{
		String shellCommand = String.format(SET_BAUD_RATE_COMMAND, DEFAULT_PORT, value);
		String commandResult = Helper.RunShellCommand(shellCommand);
		// Any text stty prints is only logged; no failure is raised from it.
		if (commandResult.length() > 0)
		{
			AtolaLogger.WriteInfo(commandResult);
		}
	}

	/**
	 * Gets the receive buffer threshold in bytes.
	 *
	 * @return
	 */
	public int ReceiveThreshold()
	{
		return 1;
	}

	/**
	 * Sets the receive buffer threshold in bytes.
	 *
	 * @param value
	 */
	public void SetReceiveThreshold(int value)
	{
		//No need in this implementation.
	}

	/**
	 * Checks to see if the port is open.
	 *
	 * @return
	 */
	public boolean IsOpen()
	{
		// Close sets both streams to null, so this turns false after Close.
		return (__InputStream != null) && (__OutputStream != null);
	}

	/**
	 * Open serial input/output streams.
	 */
	public void Open()
	{
		try
		{
			// Closing first releases streams and stops the reader from an earlier Open, so Open
			// can be repeated. The reader is made after the input stream because its loop reads
			// through InputStream().
			Close();
			__InputStream = new FileInputStream(DEFAULT_PORT);
			__OutputStream = new FileOutputStream(DEFAULT_PORT);
			__Reader = new SerialReader(this);
			__Reader.start();
		}
		catch (FileNotFoundException ex)
		{
			// If the output stream fails to open, the input stream stays open but IsOpen reports
			// false.
			AtolaLogger.WriteError(ex);
		}
	}

	public void Close()
	{
		try
		{
			if (__InputStream != null)
			{
				// An IOException from either close is logged and skips the remaining steps,
				// including stopping the reader.
				__InputStream.close();
				__InputStream = null;
			}
			if (__OutputStream != null)
			{
				__OutputStream.close();
				__OutputStream = null;
			}

			StopSerialReaderIfRunning();
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}
	}

	/**
	 * Returns and removes everything buffered so far, one char per byte; empty string if nothing
	 * arrived.
	 */
	public String Read()
	{
		String result = __Reader.Read();
		__DataReceived = false;
		return result;
	}

	public byte[] ReadBytes(int timeout)
	{
		// Waits through the reader for the given timeout, then takes all buffered bytes.
		byte[] result = __Reader.ReadBytes(timeout);
		__DataReceived = false;
		return result;
	}

	public void Write(String data)
	{
		// If read-only mode is on - do nothing
		if (GPIOMediator.Instance().IsWriteProtectedSource())
		{
			return;
		}

		// Check parameters
		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		try
		{
			// getBytes uses the platform default charset; write errors are logged, not thrown.
			__OutputStream.write(data.getBytes());
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}
	}

	public void WriteBytes(byte[] data)
	{
		// If read-only mode is on - do nothing
		if (GPIOMediator.Instance().IsWriteProtectedSource())
		{
			return;
		}

		if (data == null)
		{
			throw new IllegalArgumentException("data");
		}

		try
		{
			__OutputStream.write(data);
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteError(ex);
		}
	}

	public void Stop()
	{
		// Only raises the flag the reader polls; streams stay open until Close.
		__IsStopped = true;
	}

	public boolean IsStopped()
	{
		return __IsStopped;
	}

	public FileInputStream InputStream()
	{
		return __InputStream;
	}

	private void StopSerialReaderIfRunning()
	{
		if (__Reader != null)
		{
			// Cancelling the timer makes the reader's IsStopped true, and interrupt wakes it from
			// a sleep.
			__Reader.Stop();
			__Reader.interrupt();
		}
	}
}

/*
 * Background thread that polls the mediator's input stream and appends bytes to a list under a
 * lock. It sets a flag that a 3 ms timer turns into one DataReceived call on the mediator, so
 * several reads between ticks give one notification. Read and ReadBytes drain the list under the
 * same lock. Stop cancels the timer, which also ends the read loop.
 */
package ComPort;

import Common.AtolaLogger;
import Common.Helper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SerialReader extends Thread
{
	private static final int DATA_RECEIVED_TIMER_PERIOD = 3;

	private final ArrayList<Byte> __Buffer;
	private final Object __LockObject;
	private SerialPortMediator __Mediator;
	/**
	 * Set by the read thread and cleared by the timer thread.
	 */
	private volatile boolean __DataReceived;
	private volatile Timer __Timer;

	public SerialReader(SerialPortMediator mediator)
	{
		super("SerialPortReader");

		if (mediator == null)
		{
			throw new IllegalArgumentException("mediator");
		}

		__Buffer = new ArrayList<Byte>();
		__Mediator = mediator;
		__LockObject = new Object();
		// The timer starts here, before the thread is started.
		StartTimer();
	}

	private void StartTimer()
	{
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (__DataReceived)
				{
					__DataReceived = false;
					__Mediator.DataReceived();
				}
			}
		};

		__Timer = new Timer("SerialReaderTimer");
		__Timer.schedule(timerTask, 0, DATA_RECEIVED_TIMER_PERIOD);
	}

	private boolean IsStopped()
	{
		// A null timer counts as stopped, so Stop alone ends run.
		return (__Timer == null) || __Mediator.IsStopped();
	}

	void Stop()
	{
		if (__Timer != null)
		{
			__Timer.cancel();
			__Timer.purge();
			__Timer = null;
		}
	}

	public String Read()
	{
		StringBuilder result = new StringBuilder();

		synchronized (__LockObject)
		{
			for (Byte b : __Buffer)
			{
				// Masking gives 0 to 255, so byte -1 becomes char 255.
				result.append((char) (b & 0xFF));
			}
			__Buffer.clear();
		}

		return result.toString();
	}

	public byte[] ReadBytes(int timeout)
	{
		byte[] result;
		Helper.ThreadSleep(timeout);

		synchronized (__LockObject)
		{
			result = new byte[__Buffer.size()];
			for (int i = 0; i < result.length; i++)
			{
				result[i] = __Buffer.get(i);
			}
			__Buffer.clear();
		}

		return result;
	}

	@Override
	public void run()
	{
		try
		{
			final int bufferSize = 8000;
			byte[] bytes = new byte[bufferSize];
			while (!IsStopped())
			{
				int byteCount = 0;
				while (!IsStopped() && __Mediator.InputStream() != null)
				{
					// Checking available avoids blocking in read, so stop flags keep being polled;
					// with nothing available it sleeps 10 between polls.
					if (__Mediator.InputStream().available() != 0)
					{
						byteCount = __Mediator.InputStream().read(bytes);
						if (byteCount == 0)
						{
							continue;
						}
						// A negative count means end of stream and leaves the inner loop.
						if (byteCount < 0 || IsStopped())
						{
							break;
						}

						synchronized (__LockObject)
						{
							for (int i = 0; i < byteCount; i++)
							{
								__Buffer.add(bytes[i]);
							}
						}

						__DataReceived = true;
					}
					else
					{
						Helper.ThreadSleep(10);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception, such as reading a stream closed by Close, ends the thread after
			// logging.
			AtolaLogger.WriteCritical("COM port reading error. " + ex.toString());
		}
	}
}

/*
 * Runs the writes for one ATADisk on its own thread. SetCommand hands over a WriteSectorsCommand,
 * and run waits on the shared monitor until __IsWritingNow is true. It then runs the command if it
 * is new, feeds the data to the checksum calculator threads and the optional signature finder, and
 * records the result in the disk's cache. Finally it marks the command old and clears the flag.
 * __IsWritingNow is the handshake between the threads: SetCommand waits while it is true, and run
 * waits while it is false.
 */
package DalmeTix;

import DalmeTix.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import DataMining.SignatureFinder;

import Hashing.ChecksumCalculator;
import Hashing.ChecksumCollection;
import Hashing.DigestState;
import Hashing.HashType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ATADiskWritingThread extends Thread
{
	/**
	 * Both flags are volatile because the caller thread writes them and run reads them without a
	 * lock.
	 */
	private volatile boolean __Stopped;
	private volatile boolean __IsWritingNow;
	/**
	 * Lock supplied by the creator; run waits on it for the writing flag.
	 */
	private final Object __Monitor;
	private WriteSectorsCommand __Command;
	private final ATADisk __Disk;
	private SCSIResultWithData __Result;
	/**
	 * Null means no hashing; IsChecksumBeingCalculated and UpdateHashCalculation test for null.
	 */
	private ArrayList<ChecksumCalculator> __ChecksumCalculators;
	private Object __ChecksumMonitor;
	private SignatureFinder __SignatureFinder;
	/**
	 * Created together with the finder in EnableSignatureFinder and notified when the finder is
	 * disabled.
	 */
	private Object __SignatureMonitor;

	public ATADiskWritingThread(ATADisk disk, Object monitor)
	{
		super("ATADiskWriting - " + disk.GetInformationId());
		if (disk == null)
		{
			throw new IllegalArgumentException("disk");
		}
		if (monitor == null)
		{
			throw new IllegalArgumentException("monitor");
		}
		__Stopped = false;
		__IsWritingNow = false;
		__Disk = disk;
		__Monitor = monitor;
		__ChecksumCalculators = null;
		__ChecksumMonitor = new Object();
	}

	/**
	 * Stops every calculator and drops the list, so later writes are not hashed.
	 */
	void Clear()
	{
		if (__ChecksumCalculators != null)
		{
			for (ChecksumCalculator calc : __ChecksumCalculators)
			{
				calc.Stop();
			}
		}
		__ChecksumCalculators = null;
	}

	int GetCalculatorsCount()
	{
		return __ChecksumCalculators == null ? 0 : __ChecksumCalculators.size();
	}

	/**
	 * Creates one calculator per hash type in list order, including separate ones for duplicate
	 * types. Each is started at once with an index from Helper.DeriveIndexes, which is based on
	 * the channel's unique index. Returns the number created.
	 */
	int CreateCalculators(ArrayList<HashType> hashTypes)
	{
		if (hashTypes == null)
		{
			throw new IllegalArgumentException("hashType");
		}
		int uniqueIndex = __Disk.Channel().UniqueIndex();
		int[] indexes = Helper.DeriveIndexes(uniqueIndex, hashTypes.size());
		__ChecksumCalculators = new ArrayList<ChecksumCalculator>();
		int i = 0;
		for (HashType type : hashTypes)
		{
			ChecksumCalculator calc = new ChecksumCalculator(indexes[i], type);
			__ChecksumCalculators.add(calc);
			calc.start();
			i++;
		}
		return i;
	}

	/**
	 * State i goes to calculator i in list order, sized as the digest size plus 16. There must be
	 * at least as many states as calculators, or indexing throws.
	 */
	void UpdateChecksumCalculationState(byte[][] checksumStates)
	{
		if (checksumStates == null)
		{
			throw new IllegalArgumentException("checksumState");
		}
		if (__ChecksumCalculators != null)
		{
			int i = 0;
			for (ChecksumCalculator calc : __ChecksumCalculators)
			{
				DigestState state = new DigestState(calc.DigestSize() + 16, checksumStates[i]);
				calc.SetState(state);
				i++;
			}
		}
	}

	/**
	 * Adds one entry per calculator, holding its current state; with no calculators the collection
	 * is empty.
	 */
	ChecksumCollection GetChecksum()
	{
		ChecksumCollection map = new ChecksumCollection();
		if (__ChecksumCalculators != null)
		{
			for (ChecksumCalculator calc : __ChecksumCalculators)
			{
				DigestState state = calc.GetState();
				map.Add(calc.GetHashtype(), null, state);
			}
		}
		return map;
	}

	void UpdateHashCalculation(WriteSectorsCommand command)
	{
		if (command == null)
		{
			throw new IllegalArgumentException("command");
		}
		if (IsChecksumBeingCalculated())
		{
			if (__ChecksumCalculators == null)
			{
				return;
			}
			// Hashes LBCount × 512 bytes; for example, 128 sectors give 65536 bytes.
			int size = command.LBCount() * 512;
			for (ChecksumCalculator calc : __ChecksumCalculators)
			{
				// In imaging source-to-target mode, the copy buffer is hashed together with its
				// LBA; otherwise the command's byte data is hashed.
				if (__Disk.IsInImagingSourceToTargetMode())
				{
					calc.Update(command.CopyBuffer(), size, command.LBA());
				}
				else
				{
					calc.Update(command.ByteData(), size);
				}
			}
		}
	}

	public SCSIResultWithData Result()
	{
		return __Result;
	}

	public void Stop()
	{
		__Stopped = true;
		// Setting the writing flag lets a woken run loop leave its wait and return on seeing
		// __Stopped; the finally block in run clears the flag again.
		__IsWritingNow = true;
		StopChecksumCalculator();
		DisableSignatureFinder();
	}

	public void StopChecksumCalculator()
	{
		if (__ChecksumCalculators != null)
		{
			for (ChecksumCalculator calc : __ChecksumCalculators)
			{
				calc.Stop();
			}
			synchronized (__ChecksumMonitor)
			{
				__ChecksumMonitor.notifyAll();
			}
		}
		__ChecksumCalculators = null;
	}

	public void SetWritingNow()
	{
		__IsWritingNow = true;
	}

	public WriteSectorsCommand Command()
	{
		return __Command;
	}

	public void SetCommand(WriteSectorsCommand command)
	{
		if (command == null)
		{
			throw new IllegalArgumentException("command");
		}
		// Polls every 2 ms until run clears the flag, so the command is not replaced while it is
		// being written.
		while (__IsWritingNow)
		{
			Helper.ThreadSleep(2L);
		}
		__Command = command;
	}

	public boolean IsWritingNow()
	{
		return __IsWritingNow;
	}

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			try
			{
				// Reset before each wait, so Result reads scsiOk between commands.
				__Result = SCSIResultWithData.Create(SCSIResult.scsiOk, 0);
				synchronized (__Monitor)
				{
					// The loop re-checks the flag after every wakeup, so a wakeup without the flag
					// set goes back to waiting.
					while (!__IsWritingNow)
					{
						__Monitor.wait();
					}
				}
			}
			catch (InterruptedException ex)
			{
				return;
			}
			try
			{
				if (__Stopped)
				{
					return;
				}
				if (__Command == null)
				{
					continue;
				}
				// A command already marked old is skipped, so a repeated wakeup does not write the
				// same command twice.
				if (!__Command.IsNew())
				{
					continue;
				}
				__Disk.Channel().TurnOnIRQ();
				if (__SignatureFinder != null)
				{
					// The finder scans the copy buffer before the write, and WaitWhileProcessing
					// below holds the thread until it is done, before the buffer can be freed.
					__SignatureFinder.Find(__Command.CopyBuffer(), __Command.LBA());
				}
				__Command.run();
				if (__Stopped)
				{
					return;
				}
				if (__Command == null)
				{
					continue;
				}
				UpdateHashCalculation(__Command);
				__Result = __Command.Result();
				__Disk.AddWrittenSectorToCache(__Result, __Command.LBA());
				if (__SignatureFinder != null)
				{
					__SignatureFinder.WaitWhileProcessing();
				}
				// The copy buffer is freed here only when no calculators exist; otherwise this
				// path leaves it unfreed.
				if ((__ChecksumCalculators == null || __ChecksumCalculators.isEmpty())
						&& __Command.CopyBuffer() != null)
				{
					CopyBufferManager.Instance().Free(__Command.CopyBuffer());
				}
			}
			catch (Throwable e)
			{
				AtolaLogger.Write(e);
				if (__Command.CopyBuffer() != null)
				{
					CopyBufferManager.Instance().Free(__Command.CopyBuffer());
				}
			}
			finally
			{
				// Runs on every path, including continue and return, so the command is marked old
				// and SetCommand can go ahead.
				if (__Command != null)
				{
					__Command.MakeOld();
				}
				__IsWritingNow = false;
			}
		}
	}

	boolean IsChecksumBeingCalculated()
	{
		return __ChecksumCalculators != null;
	}

	boolean Stopped()
	{
		return __Stopped;
	}

	/**
	 * Stops the finder, wakes anything waiting on its monitor, and drops it so
	 * FlushSignatureFinderResults returns an empty map.
	 */
	void DisableSignatureFinder()
	{
		if (__SignatureFinder != null)
		{
			__SignatureFinder.Stop();
			synchronized (__SignatureMonitor)
			{
				__SignatureMonitor.notify();
			}
		}
		__SignatureFinder = null;
	}

	/**
	 * Creates and starts a finder only when none exists; a second call keeps the existing finder
	 * and ignores the new tree.
	 */
	void EnableSignatureFinder(byte[] signatureTree)
	{
		if (__SignatureFinder == null)
		{
			__SignatureMonitor = new Object();
			__SignatureFinder = new SignatureFinder(signatureTree, __SignatureMonitor);
			__SignatureFinder.start();
		}
	}

	Map<Long, Integer> FlushSignatureFinderResults()
	{
		if (__SignatureFinder != null)
		{
			return __SignatureFinder.FlushResults();
		}
		return new HashMap<Long, Integer>();
	}
}

package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.IOMode;

import Common.Buffers.CopyBuffer;

import java.nio.ByteBuffer;

// This interface declares the methods for command factories which can additionally
// provide factory-specific read and write commands.

public interface IReadWriteCommandFactory
{

	// Creates an instance of a factory-specific write command.
	WriteSectorsCommand CreateWriteSectorsCommand(byte[] data, long LBA,
			int LBCount, int timeout);

	// Creates an instance of a factory-specific write command.
	WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer data,
			long LBA, int LBCount, int timeout);

	/**
	 * Creates a factory-specific write command whose data is held in a ByteBuffer, with the same
	 * LBA, count and timeout meaning as the overloads above.
	 */
	WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer data,
			long LBA, int LBCount, int timeout);

	// Creates an instance of a factory-specific read command.
	ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode,
			long LBA, int LBCount, IOMode mode, int timeout,
			boolean useReadLong, int allocationCount);

	// Returns true if a given read command is produced by this factory
	boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

	// Returns true if a given write command is produced by this factory
	boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);
}

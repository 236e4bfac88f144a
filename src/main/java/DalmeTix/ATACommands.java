package DalmeTix;

import DalmeTix.Enums.DataDirection;

/**
 * Opcode constants are bytes, cast when above 0x7f, so they compare directly with a byte command.
 * Feature codes are ints and are compared as values in 0..255.
 */
public class ATACommands
{
	/** Нулевая команда. */
	public static final byte NOP = (byte)0x00;
	
	/** DATA SET MANAGEMENT. */
	public static final byte DATA_SET_MANAGEMENT = (byte)0x06;
	
	/** DEVICE CONFIGURATION IDENTIFY. */
	public static final byte DEVICE_CONFIGURATION_IDENTIFY = (byte)0xb1;	
	
	/** DOWNLOAD MICROCODE. */
	public static final byte DOWNLOAD_MICROCODE = (byte)0x92;
	
	/** EXECUTE DEVICE DIAGNOSTIC. */
	public static final byte EXECUTE_DEVICE_DIAGNOSTIC = (byte)0x90;
	
	/** FLUSH CACHE. */
	public static final byte FLUSH_CACHE = (byte)0xe7;	
	
	/** IDENTIFY DEVICE. */
	public static final byte IDENTIFY_DEVICE = (byte)0xec;
	
	/** IDLE. */
	public static final byte IDLE = (byte)0xe3;
	
	/** READ BUFFER. */
	public static final byte READ_BUFFER = (byte)0xe4;
	
	/** READ DMA. */
	public static final byte READ_DMA = (byte)0xc8;
	
	/** READ DMA EXT. */
	public static final byte READ_DMA_EXT = (byte)0x25;
	
	/** READ LOG EXT. */
	public static final byte READ_LOG_EXT = (byte)0x2f;
	
	/** READ LOG DMA EXT. */
	public static final byte READ_LOG_DMA_EXT = (byte)0x47;
	
	/** READ LONG. */
	public static final byte READ_LONG = (byte)0x22;
	
	/** READ LONG WITHOUT RETRY. */
	public static final byte READ_LONG_WITHOUT_RETRY = (byte)0x23;
	
	/** READ MULTIPLE. */
	public static final byte READ_MULTIPLE = (byte)0xc4;
	
	/** READ MULTIPLE EXT. */
	public static final byte READ_MULTIPLE_EXT = (byte)0x29;
	
	/** READ NATIVE MAX ADDRESS. */
	public static final byte READ_NATIVE_MAX_ADDRESS = (byte)0xf8;
	
	/** READ NATIVE MAX ADDRESS EXT. */
	public static final byte READ_NATIVE_MAX_ADDRESS_EXT = (byte)0x27;
	
	/** READ STREAM DMA EXT. */
	public static final byte READ_STREAM_DMA_EXT = (byte)0x2a;
	
	/** READ STREAM EXT. */
	public static final byte READ_STREAM_EXT = (byte)0x2b;
	
	/** READ SECTORS. */
	public static final byte READ_SECTORS = (byte)0x20;
	
	/** READ SECTORS EXT. */
	public static final byte READ_SECTORS_EXT = (byte)0x24;

	/** READ VERIFY SECTORS. */
	public static final byte READ_VERIFY_SECTORS = (byte)0x40;
	
	/** READ VERIFY SECTORS EXT. */
	public static final byte READ_VERIFY_SECTORS_EXT = (byte)0x42;
	
	/** SET NATIVE MAX ADDRESS. */
	public static final byte SET_NATIVE_MAX_ADDRESS = (byte)0xf9;
	
	/** SET NATIVE MAX ADDRESS EXT. */
	public static final byte SET_NATIVE_MAX_ADDRESS_EXT = (byte)0x37;
	
	/** SECURITY DISABLE PASSWORD. */
	public static final byte SECURITY_DISABLE_PASSWORD = (byte)0xf6;
	
	/** SECURITY ERASE PREPARE. */
	public static final byte SECURITY_ERASE_PREPARE = (byte)0xf3;
	
	/** SECURITY ERASE UNIT. */
	public static final byte SECURITY_ERASE_UNIT = (byte)0xf4;
	
	/** SECURITY SET PASSWORD. */
	public static final byte SECURITY_SET_PASSWORD = (byte)0xf1;
	
	/** SECURITY UNLOCK. */
	public static final byte SECURITY_UNLOCK = (byte)0xf2;
	
	/** SET FEATURES. */
	public static final byte SET_FEATURES = (byte)0xef;
	
	/** SMART COMMAND. */
	public static final byte SMART_COMMAND = (byte)0xb0;
	
	/** SPIN DOWN. */
	public static final byte SPIN_DOWN = (byte)0xe0;
	
	/** TRUSTED RECEIVE. */
	public static final byte TRUSTED_RECEIVE = (byte)0x5c;
	
	/** TRUSTED SEND. */
	public static final byte TRUSTED_SEND = (byte)0x5e;
	
	/** WRITE BUFFER. */
	public static final byte WRITE_BUFFER = (byte)0xe8;
	
	/** WRITE DMA. */
	public static final byte WRITE_DMA = (byte)0xca;
	
	/** WRITE DMA EXT. */
	public static final byte WRITE_DMA_EXT = (byte)0x35;
	
	/** WRITE LOG EXT. */
	public static final byte WRITE_LOG_EXT = (byte)0x3f;
	
	/** WRITE LOG DMA EXT. */
	public static final byte WRITE_LOG_DMA_EXT = (byte)0x57;
	
	/** WRITE MULTIPLE. */
	public static final byte WRITE_MULTIPLE = (byte)0xc5;
	
	/** WRITE MULTIPLE EXT. */
	public static final byte WRITE_MULTIPLE_EXT = (byte)0x39;
	
	/** WRITE MULTIPLE FUA EXT. */
	public static final byte WRITE_MULTIPLE_FUA_EXT = (byte)0xce;
	
	/** WRITE STREAM DMA EXT. */
	public static final byte WRITE_STREAM_DMA_EXT = (byte)0x3a;
	
	/** WRITE SECTORS. */
	public static final byte WRITE_SECTORS = (byte)0x30;
	
	/** WRITE SECTORS EXT. */
	public static final byte WRITE_SECTORS_EXT = (byte)0x34;
	
	/** WRITE UNCORRECTABLE EXT. */
	public static final byte WRITE_UNCORRECTABLE_EXT = (byte)0x45;
	
	//
	// Коды функций некоторых команд
	//
	
	/** DISABLE READ LOOKAHEAD FEATURE. */
	public static final int FEATURE_DISABLE_READ_LOOKAHEAD = 0x55;
	
	/** ENABLE READ LOOKAHEAD FEATURE. */
	public static final int FEATURE_ENABLE_READ_LOOKAHEAD = 0xaa;
	
	/** SET TRANSFER MODE FEATURE. */
	public static final int FEATURE_SET_MAX_TRANSFER_MODE = 0x03;
	  
	/** SPIN UP FEATURE. */
	public static final int FEATURE_SPIN_UP = 0x07;
	
	/** DEVICE CONFIGURATION IDENTIFY. */
	public static final int FEATURE_DCO_IDENTIFY = 0xc2;
	
	/** DEVICE CONFIGURATION IDENTIFY DMA. */
	public static final int FEATURE_DCO_IDENTIFY_DMA = 0xc4;
	
	/** DEVICE CONFIGURATION SET. */
	public static final int FEATURE_DCO_SET = 0xc3;
	
	/** DEVICE CONFIGURATION SET DMA. */
	public static final int FEATURE_DCO_SET_DMA = 0xc5;
	
	/** SMART READ DATA. */
	public static final int FEATURE_SMART_READ_DATA = 208;
	
	/** SMART READ LOG. */
	public static final int FEATURE_SMART_READ_LOG = 213;
	
	/** SMART WRITE LOG. */
	public static final int FEATURE_SMART_WRITE_LOG = 214;
	
	/** Список команд, которые считаются командами чтения. */
	public static final byte[] READ_COMMANDS =
	{
		(byte)0x03, (byte)0x87, (byte)0xd1, (byte)0xe5, 
		(byte)0x08, (byte)0x90, (byte)0xda, (byte)0xe3, (byte)0xe1, (byte)0xec, (byte)0xa1, 
		(byte)0x00, (byte)0xe4, (byte)0xc8, (byte)0x25, (byte)0xc7, 
		(byte)0x26, (byte)0x47, 
		(byte)0x2f, (byte)0x22, (byte)0x23, 
		(byte)0xc4, (byte)0x29, 
		(byte)0xf8, (byte)0x27, 
		(byte)0x20, (byte)0x24, (byte)0x2a, (byte)0x2b, (byte)0x40, (byte)0x42, (byte)0xb0, (byte)0xe2, (byte)0xe0, (byte)0xf2
	};
	
	//
	// Группы команд по направлению и способу передачи данных
	//
	
	/** Команды, передающие данные от устройства к хосту. */
	private static final byte[] __DirectionInCommands =
	{
		IDENTIFY_DEVICE,
		READ_BUFFER, 
		READ_DMA, 
		READ_DMA_EXT, 
		READ_LOG_EXT, 
		READ_SECTORS, 
		READ_SECTORS_EXT, 
		TRUSTED_RECEIVE
	};
	
	/** Команды, передающие данные от хоста к устройству. */
	private static final byte[] __DirectionOutCommands =
	{
		SECURITY_DISABLE_PASSWORD, 
		DOWNLOAD_MICROCODE, 
		SECURITY_ERASE_UNIT, 
		SECURITY_SET_PASSWORD, 
		SECURITY_UNLOCK, 
		DATA_SET_MANAGEMENT, 
		TRUSTED_SEND, 
		WRITE_BUFFER, 
		WRITE_DMA, 
		WRITE_DMA_EXT, 
		WRITE_LOG_EXT, 
		WRITE_MULTIPLE, 
		WRITE_MULTIPLE_EXT, 
		WRITE_MULTIPLE_FUA_EXT, 
		WRITE_SECTORS, 
		WRITE_SECTORS_EXT
	};
	
	/** Проверить наличие кода команды в массиве. */
	private static boolean DoesArrayContain(byte[] array, byte value) 
	{
		// A linear scan is enough here because every table is short. Duplicates are harmless, and
		// an empty array returns false.
		for (byte element : array)
		{
			if(element == value)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Возвращает значение, указывающее, что заданный код команды является LBA28.
	 * 
	 * @param command Код проверяемой команды.
	 */
	public static boolean IsLba28(byte command)
	{
		// The Lba28 table is declared further down. This is fine because the class finishes static
		// initialization before any static method can run.
		return (ATACommands.DoesArrayContain(__Lba28Commands, command));
	}

	/**
	 * Определяет направление передачи данных для заданной команды и кода функции.
	 */
	public static DataDirection DetermineDirection(byte commandType, int feature)
	{
		// Unknown commands, and features not handled for DCO or SMART, stay ddNone.
		DataDirection direction = DataDirection.ddNone;
		
		// DCO and SMART are resolved by feature code before the generic tables. Only
		// FEATURE_DCO_IDENTIFY and FEATURE_DCO_SET get a direction; the DMA variants stay ddNone.
		if (commandType == DEVICE_CONFIGURATION_IDENTIFY)
		{
			switch (feature)
			{
				case FEATURE_DCO_IDENTIFY:
					direction = DataDirection.ddIn;
					break;
				
				case FEATURE_DCO_SET:
					direction = DataDirection.ddOut;
					break;
			}
		}
		else if (commandType == SMART_COMMAND)
		{
			switch (feature)
			{
				// SMART feature codes are written in decimal, so the feature must be passed as an
				// unsigned value, not a sign-extended byte.
				case FEATURE_SMART_READ_DATA:
				case FEATURE_SMART_READ_LOG:
					direction = DataDirection.ddIn;
					break;
				
				case FEATURE_SMART_WRITE_LOG:
					direction = DataDirection.ddOut;
					break;
			}
		}
		else if (DoesArrayContain(__DirectionInCommands, commandType))
		{
			direction = DataDirection.ddIn;
		}
		else if (DoesArrayContain(__DirectionOutCommands, commandType))
		{
			direction = DataDirection.ddOut;
		}
		
		return direction;
	}
	
	/**
	 * Возвращает значение, указывающее, что заданный код команды передает PIO данные без использования DMA.
	 * 
	 * @param command Код проверяемой команды.
	 */
	public static boolean IsPioWithData(byte command)
	{
		// Only READ/WRITE SECTORS and their EXT forms count here; the MULTIPLE variants do not.
		return (ATACommands.DoesArrayContain(__PioDataCommands, command));
	}
	
	/** Команды протокола ATA, которые являются Lba28. */
	private static final byte[] __Lba28Commands =
	{ 
		FLUSH_CACHE,
		READ_BUFFER,
		READ_DMA,
		READ_MULTIPLE,
		READ_NATIVE_MAX_ADDRESS,
		READ_SECTORS,
		READ_VERIFY_SECTORS,
		SET_NATIVE_MAX_ADDRESS,
		WRITE_BUFFER,
		WRITE_DMA,
		WRITE_MULTIPLE,
		WRITE_SECTORS
	};
	
	/** Команды, которые без использования DMA передают PIO данные. */
	private static final byte[] __PioDataCommands =
	{
		READ_SECTORS,
		READ_SECTORS_EXT,
		WRITE_SECTORS,
		WRITE_SECTORS_EXT
	};
	
	/** Возвращает значение, указывающее, что заданная команда передает данные с использованием DMA. */
	public static boolean IsDma(byte command)
	{
		return (ATACommands.DoesArrayContain(__DmaCommands, command));
	}
	
	/** Команды, которые передают данные с использованием DMA. */
	private static final byte[] __DmaCommands =
	{ 
		DATA_SET_MANAGEMENT,
		READ_DMA,
		READ_DMA_EXT,
		READ_LOG_DMA_EXT,
		READ_STREAM_DMA_EXT,
		WRITE_DMA,
		WRITE_DMA_EXT,
		WRITE_LOG_DMA_EXT,
		WRITE_STREAM_DMA_EXT
	};
	
	/** Возвращает значение, указывающее, что заданная команда является командой чтения или записи секторов. */
	public static boolean IsReadWrite(byte command)
	{
		// This covers both DMA and PIO sector transfers, in both the 28-bit and EXT forms.
		return (ATACommands.DoesArrayContain(__ReadWriteCommands, command));
	}
	
	/** Команды операций ввода/вывода. */
	private static final byte[] __ReadWriteCommands =
	{
		READ_DMA,
		READ_DMA_EXT,
		READ_SECTORS,
		READ_SECTORS_EXT,
		WRITE_DMA,
		WRITE_DMA_EXT,
		WRITE_SECTORS,
		WRITE_SECTORS_EXT
	};
	
}

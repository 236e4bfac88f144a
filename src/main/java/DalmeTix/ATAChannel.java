package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ChannelMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Класс канала ATA с которым можно взаимодействовать.
 */
public abstract class ATAChannel
{	
	/**
	 * Every channel starts in ChannelMode.Device, the same mode SetDefaultChannelMode restores,
	 * because the public constructor chains here first.
	 */
	private ATAChannel()
	{
		this.__ChannelMode = ChannelMode.Device;
	}

	public ATAChannel(ATAController controller, byte index) 
	{
		this();
		
		this.__Controller = controller;
				
		this.__Index = index;
		
		// Both slots get placeholder devices, so __Devices always has two non-null entries. Index
		// 0 is the master and index 1 the slave. MasterDevice, SlaveDevice and getHashCode index
		// the array without null checks.
		ATAUnknownDevice masterUnknown = new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0);
		
		ATAUnknownDevice slaveUnknown = new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0);
		
		this.__Devices = new ATADevice[] { masterUnknown ,slaveUnknown };
	}
	
	/** Код выбора ведущего устройства. */
	public static final byte MASTER_SELECTION_CODE = (byte)0xa0;
	
	/** Код выбора ведомого устройства. */
	public static final byte SLAVE_SELECTION_CODE = (byte)0xb0;
	
	/** Интервал перечитывания значения статус-регистра канала IDE в миллисекундах для монитора ATA\ATAPI. */
	public static final int STATUS_MONITOR_REREAD_INTERVAL = 50;
	
	/** Таймер, отсчитывающий время ожидания готовности устройства. */
	protected final Timer __Timer = new Timer();
	
	/** Устройства, расположенные на этом канале ATA. */
	protected ATADevice[] __Devices;

	/** Контроллер, к которому относится этот канал. */
	protected ATAController __Controller;

	/** Локальный индекс канала ATA на его контроллере. */
	protected byte __Index;
	
	/** Блокировка команд во время выполнения очередной команды. */
	private final Object __CommandLock = new Object();
	
	/** Признак досрочного прерывания текущей команды вызовом метода "отменить команду". */
	protected volatile boolean __IsAborted = false;
	
	/** Коммутация порта канала ATA. */
	protected PortCommutation __Port;
	
	/** Режим разведения канала ATA. */
	protected ChannelMode __ChannelMode;
	
	/* Число миллисекунд, прошедших с момента активации счетчика. */
	protected volatile int __Counter;
	
	/** 
	 * Биты статус-регистра, которые будут эмулироваться.
	 */
	protected byte __StatusEmulationMask;
	
	/** 
	 * Биты регистра ошибок, которые будут эмулироваться.
	 */
	protected byte __ErrorEmulationMask;
	
	/**
	 * Период вызова метода ожидания сброса бита BSY на канале ATA. Измеряется в миллисекундах.
	 */
	protected static final int WAIT_READY_COUNTER_INTERVAL = 1; // millis
		
	/**
	 * Возвращает значение, указывающее, является ли заданная команда командой чтения.
	 * 
	 * @param command Проверяемый код команды.
	 * @param commandValues Коды операций, с которым необходимо сравнить проверяемую команду.
	 * 
	 * @return Возвращает значение <code>true</code>, если заданный код операции является командой чтения.
	 * В противном случае - <code>false</code>.
	 */
	private boolean IsReadCommand(byte command, int... commandValues) 
	{
		// Codes arrive as int so that literals above 0x7f need no cast. Each one is narrowed with
		// (byte) before comparing, so 0xfe matches the signed byte -2. An empty list returns
		// false.
		for (int commandValue : commandValues) 
		{
            if (command == (byte)commandValue)
            {
                return true;
            }
		}

        return false;
	}

	/**
	 * Возвращает значение, указывающее, является ли заданная команда командой чтения.
	 * 
	 * @param command Проверяемый код команды.
	 * @param commandValue Код операции, с которым необходимо сравнить проверяемую команду.
	 * @param feature Код функции для сравнения с кодом проверяемой команды.
	 * @param featureValue Коды функций, с которыми необходимо сравнить код функции.
	 * 
	 * @return Возвращает значение <code>true</code>, если заданный код операции и код функции являются командой чтения.
	 * В противном случае - <code>false</code>.
	 */
	private boolean IsReadFeatureCommand(byte command, int commandValue, int feature, int... featureValue)
    {
        // The feature is compared as an int with no narrowing, so callers must pass it in the
        // 0..255 range of the listed values; a sign-extended byte such as -62 never matches. An
        // empty feature list returns false.
        for (int value : featureValue)
        {
            if ((command == (byte)commandValue) && (feature == value))
            {
                return true;
            }
        }

        return false;
    }
	
	/**
	 * Возвращает значение, указывающее, является ли команда ATA\ATAPI какой-либо разновидностью команды ПРОЧИТАТЬ.
	 * 
	 * @param command Проверяемый код команды.
	 * @param feature Код функции для сравнения с кодом проверяемой команды.
	 * @param direction Направление передачи данных команды ATA\ATAPI.
	 * @param lba Логический номер блока чтения или записи. Используется только для <c>WRITE LOG EXT</c>.
	 * @param sectorCount Число секторов чтения или записи. Используется только для <c>SET NATIVE MAX ADDRESS</c> и <c>SET NATIVE MAX ADDRESS EXT</c>.
	 * 
	 * @return Возвращает значение <code>true</code>, если команда является какой-либо разновидностью команды чтения.
	 * В противном случае - <code>false</code>.
	 */
	protected boolean IsAnyReadCommand(byte command, int feature, DataDirection direction, long lba, int sectorCount) 
	{
		// Checks run in order and the first match wins. SET NATIVE MAX ADDRESS and WRITE LOG EXT
		// return from their own branches, so they never reach the READ_COMMANDS table below.
		if (command == ATACommands.NOP)
		{
			return true;
		}
		
		if (IsReadCommand(command, 0xfe)) 
		{
			return true;
		}
		
		if (IsReadCommand(command, ATACommands.READ_SECTORS, 0x91)) 
		{
			// ATA READ SECTORS или ATA INITIALIZE DEVICE PARAMETERS
			return true;
		}
		
		if (IsReadFeatureCommand(command, 0x80, feature, 0x44, 0x45)) 
		{
			return true;
		}
		
		if (IsReadFeatureCommand(command, 0x8a, feature, 0x57)) 
		{
			return true;
		}
		
		if (IsReadFeatureCommand(command, ATACommands.SMART_COMMAND, feature, ATACommands.FEATURE_SMART_WRITE_LOG, ATACommands.FEATURE_SMART_READ_LOG)) 
		{
			// SMART LOG WRITE или READ
			return true;
		}
		
		if (IsReadCommand(command, 0x10, 0x80, 0x9a)) 
		{
			return true;
		}
		
		if (IsReadFeatureCommand(command, 0xc0, feature, 0x22, 0x01, 0x02, 0x03)) 
		{
			return true;
		}
		
		if (IsReadCommand(command, 0x64, 0xfc, 0xc2, 0xc1)) 
		{
			return true;
		}
		
		if (IsReadFeatureCommand(command, 0xf0, feature, 0x01)) 
		{
			return true;
		}
		
		if (IsReadCommand(command, 0x8e)) 
		{
			return true;
		}
		
		if (command == ATACommands.DEVICE_CONFIGURATION_IDENTIFY && (feature == ATACommands.FEATURE_DCO_IDENTIFY || feature == ATACommands.FEATURE_DCO_IDENTIFY_DMA)) 
		{
			// DEVICE CONFIGURATION IDENTIFY / IDENTIFY DMA
			return true;
		}
		
		if (command == ATACommands.SET_FEATURES && (feature == ATACommands.FEATURE_DISABLE_READ_LOOKAHEAD || feature == ATACommands.FEATURE_ENABLE_READ_LOOKAHEAD || feature == ATACommands.FEATURE_SET_MAX_TRANSFER_MODE || feature == ATACommands.FEATURE_SPIN_UP)) 
		{
			// SET FEATURES: ENABLE / DISABLE READ LOOKAHEAD, SET TRANSFER MODE, SPIN UP
			return true;
		}
		
		// Only the low byte of sectorCount matters. For example, 0x100 counts as a read and 0x101
		// does not.
		if (command == ATACommands.SET_NATIVE_MAX_ADDRESS || command == ATACommands.SET_NATIVE_MAX_ADDRESS_EXT) 
		{
			// ATA SET NATIVE MAX ADDRESS / SET NATIVE MAX ADDRESS EXT
			return (sectorCount & 0xff) == 0;
		}

		// Only the low 8 bits of lba are compared, so 0x1be matches just like 0xbe.
		if (command == ATACommands.WRITE_LOG_EXT) 
		{
			// ATA WRITE LOG EXT
			return (lba & 0xff) == 0xbe;
		}
		
		// The generic table is consulted only after the command- and feature-specific rules above.
		for (byte readCommand : ATACommands.READ_COMMANDS)
		{
			if (readCommand == command)
			{
				return true;
			}
		}

		if (direction == DataDirection.ddOut) 
		{
			return false;
		}

		return false;
	}
	
	/**
	 * Возвращает обьект, используемый в качестве блокировки при отправке команд IDE.
	 */
	public final Object CommandLock()
	{
		return this.__CommandLock;
	}
	
	/**
	 * Возвращает режим разведения канала ATA.
	 */
	public final ChannelMode GetChannelMode()
	{
		return this.__ChannelMode;
	}
	
	/**
	 * Устанавливает нужный режим разведения канала ATA.
	 */
	public final void SetChannelMode(ChannelMode channelMode)
	{
		this.__ChannelMode = channelMode;
	}
	
	/**
	 * Устанавливает дефолтный режим разведения канала ATA.
	 */
	public final void SetDefaultChannelMode()
	{
		this.__ChannelMode = ChannelMode.Device;
	}
	
	/**
	 * Возвращает значение статус-регистра для заданного устройства.
	 */
	public abstract ATAStatus GetStatusForMonitor(ATADeviceLocation deviceLocation);
	
	/**
	 * Идентифицирует код типа устройства IDE.
	 * 
	 * @param deviceLocation Расположение устройства IDE, к которому нужно отправить команду <c>IDENTIFY DEVICE</c>.
	 * @param timeout Указывает таймаут команды, превышение которого приводит к ее отмене и завершению с результатом ошибки.
	 * 
	 * @return Возвращает код типа устройства IDE. В случае неудачи, результат будет содержать код ошибки.
	 */
	public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation deviceLocation, int timeout);
	
	/**
	 * Отправляет заданную команду на обработку устройством IDE в соответствии со стандартом ATA/ATAPI.
	 * 
	 * @param registers Структура регистров канала IDE, используемая для отправки команды ATA устройству IDE.
	 * @param data Все данные, которые будут переданы, либо в которые будут записаны данные, переданные с устройства, если это применимо.
	 * @param direction Направление передачи данных.
	 * @param commandTimeout Назначенное время ожидания завершения команды.
	 * @param transferSize Число байтов, передаваемых командой.
	 */
	public abstract ATAResultWithData ProcessATACommand(ATARegisters registers, byte[] data, DataDirection direction, int commandTimeout, int transferSize);
	
	/**
	 * Считывает байт из выбранного канала. Следует применять для чтения регистров канала IDE.
	 * 
	 * @param regIndex Индекс регистра канала IDE, значение которого требуется прочитать.
	 */
	public abstract byte ReadB(IDERegister regIndex);
	
	/**
	 * Считывает сектор непосредственно из канала.
	 */
	public abstract ATAResultWithData ReadSectorDirect();
	
	/**
	 * Считывает слово из выбранного канала. Следует применять для чтения регистров канала IDE или для приема данных из устройства IDE.
	 * 
	 * @param regIndex Индекс регистра канала IDE, значение которого требуется прочитать.
	 * @param deviceLocation Расположение устройства IDE.
	 */
	public abstract short ReadW(IDERegister regIndex, ATADeviceLocation deviceLocation);
	
	/**
	 * Считывает состояние устройства ATA\ATAPI.
	 * 
	 * @param deviceLocation Расположение устройства IDE, состояние которого требуется прочитать.
	 * 
	 * @return Возвращает состояние, полученное путем интерпретации значения статус-регистра устройства.
	 */
	public abstract ATAStatus ReadStatus(ATADeviceLocation deviceLocation);
	
	/**
	 * Читает байт статуса с порта статуса (считывает бит занятости без применения таймера).
	 * 
	 * @param deviceLocation Расположение устройства IDE, состояние которого требуется прочитать.
	 * 
	 * @return Возвращает состояние, полученное путем интерпретации значения статус-регистра устройства.
	 */
	public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation deviceLocation);
	
	/**
	 * Сбрасывает выбранный канал для указанного расположения устройства IDE.
	 * 
	 * @param deviceLocation Расположение устройства IDE.
	 */
	public abstract void Reset(ATADeviceLocation deviceLocation);
	
	/**
	 * Записывает байт в выбранный канал. Следует применять для записи одного байта в канал ATA\ATAPI.
	 * 
	 * @param regIndex Индекс регистра канала IDE, значение которого требуется записать.
	 * @param regValue Байт данных, который требуется записать в регистр канала IDE.
	 */
	public abstract void WriteB(IDERegister regIndex, byte regValue);
	
	/**
	 * Записывает сектор непосредственно в канал.
	 */
	public abstract int WriteSectorDirect(byte[] data);
	
	/**
	 * Записывает двухбайтное слово в выбранный канал. Следует применять для записи данных в канал ATA\ATAPI.
	 * 
	 * @param regIndex Индекс регистра канала IDE, значение которого требуется записать.
	 * @param regValue Двухбайтное слово, которое требуется записать в регистр канала IDE.
	 */
	public abstract void WriteW(IDERegister regIndex, short regValue);
	
	/**
	 * Ожидает сброса бита BSY и готовности устройства к приему следующей команды.
	 * 
	 * @param deviceLocation Расположение устройства IDE, у которого требуется изучить значение статус-регистра.
	 * @param timeout Максимальный период времени ожидания конечного состояния устройства.
	 * 
	 * @return Возвращает результат ожидания. В случае отсутствия ошибок возвращается <code>ATAResult.ataOk</code>.
	 */
	public ATAResult WaitRDY(ATADeviceLocation deviceLocation, int timeout)
	{
		ATAStatus status;
		
		// Locking on the shared timer keeps two waits on this channel from resetting each other's
		// __Counter.
		synchronized(this.__Timer)
		{
			// Reading the status before the loop lets an already-ready device return ataOk without
			// scheduling any polling.
			status = this.ReadStatusImmediate(deviceLocation);
			
			// The counter is reset before the task is scheduled. The task adds 1 every
			// WAIT_READY_COUNTER_INTERVAL (1 ms), so __Counter approximates elapsed milliseconds;
			// a timeout of 20000 means roughly 20 s.
			this.__Counter = 0;
			
			TimerTask timerTask = new TimerTask()
			{
				@Override	
				public void run()
				{
					__Counter++;
				}
			};
			
			this.__Timer.schedule(timerTask, 0, ATAChannel.WAIT_READY_COUNTER_INTERVAL);
			
			try
			{	
				// The loop spins without sleeping until the device is not busy, is ready, has DRSC
				// set and reports a valid status.
				while(status.Busy || !status.Ready || !status.Drsc || !status.IsValid())
				{
					status = this.ReadStatusImmediate(deviceLocation);
					
					// The loop breaks instead of returning, so the status read just after the
					// deadline still decides the result below.
					if(this.__Counter > timeout)
					{
						break;
					}
					
					// The abort flag is cleared here so that the next command does not start
					// already aborted.
					if(this.IsAborted())
					{
						this.CancelAbortCurrentOperation();
						
						this.__Counter = 0;
						
						return ATAResult.ataUserAborted;
					}
				}
				
				// A timeout is reported only if the last status read is still not ready. A device
				// that becomes ready exactly at the deadline yields ataOk.
				if((this.__Counter > timeout) && (status.Busy || !status.Ready || !status.Drsc || !status.IsValid()))
				{
					return ATAResult.ataRDYTimeout;
				}
			}
			finally
			{
				// The task is cancelled and the queue purged on every exit path, including the
				// abort return, so cancelled tasks do not pile up in the shared Timer.
				timerTask.cancel();
				
				this.__Timer.purge();
			}
		}
		
		return ATAResult.ataOk;
	}
	
	/**
	 * Включает прерывания записью нуля в регистр Alt канала ATA.
	 */
	public void TurnOnIRQ()
	{
		this.WriteB(IDERegister.irAlt, (byte)0);
	}
	
	/**
	 * Возвращает контроллер, к которому относится канал. */
	public ATAController Controller()
	{
		return this.__Controller;
	}
	
	/**
	 * Возвращает список устройств данного канала.
	 */
	public ATADevice[] Devices()
	{
		return this.__Devices;
	}
	
	/**
	 * Возвращает ведущее устройство канала.
	 */
	public ATADevice MasterDevice()
	{
		return this.__Devices[0];
	}
	
	/**
	 * Возвращает ведомое устройство канала.
	 */
	public ATADevice SlaveDevice()
	{
		return this.__Devices[1];
	}

	/**
	 * Устанавливает ведущее устройство канала.
	 */
	public void SetMasterDevice(ATADevice device)
	{
		// Rejecting null keeps the two non-null slots that the accessors rely on.
		if(device == null)
			throw new IllegalArgumentException("device");
		
		this.__Devices[0] = device;
	}	

	/**
	 * Устанавливает ведомое устройство канала.
	 */
	public void SetSlaveDevice(ATADevice device)
	{
		if(device == null)
			throw new IllegalArgumentException("device");
		
		this.__Devices[1] = device;
	}

	public abstract boolean IsDeviceAttached();

	public abstract void InitChannel(ATADeviceLocation location);

	public void AbortCurrentOperation()
	{
		this.__IsAborted = true;
	}

	public void CancelAbortCurrentOperation()
	{
		this.__IsAborted = false;
	}

	/**
	 * Возвращает код выбора заданного устройства IDE.
	 * 
	 * @param deviceLocation Местоположение устройства, код выбора которого нужно получить.
	 * 
	 * @return Возвращает код выбора устройства IDE (старший полубайт).
	 */
	public static byte GetDeviceSelectionCode(ATADeviceLocation deviceLocation)
	{
		// Any location other than dlMaster gets the slave code. A null location throws
		// NullPointerException from equals.
		if(deviceLocation.equals(ATADeviceLocation.dlMaster))
		{
			return ATAChannel.MASTER_SELECTION_CODE;
		}
		else
		{
			return ATAChannel.SLAVE_SELECTION_CODE;
		}
	}

	public ATADeviceLocation GetLocationBySelectionCode(byte selectionCode)
	{
		// ~(byte)0x4f keeps bits 7, 5 and 4 (plus sign extension) and ignores bit 6 and the low
		// nibble. So 0xf5 maps to slave, while 0xe3 and 0x10 map to master.
		if((selectionCode & ~(byte)0x4f) == ATAChannel.SLAVE_SELECTION_CODE)
		{
			return ATADeviceLocation.dlSlave;
		}
		else
		{
			return ATADeviceLocation.dlMaster;
		}
	}

	public void SelectSlave()
	{
		this.WriteB(IDERegister.ir6, SLAVE_SELECTION_CODE);
	}

	public void SelectMaster()
	{
		this.WriteB(IDERegister.ir6, MASTER_SELECTION_CODE);
	}
	
	public abstract boolean IsCommandRunning();

	public boolean IsAborted()
	{
		return this.__IsAborted;
	}

	public PortCommutation Port()
	{
		return this.__Port;
	}

	public String getHashCode()
	{
		// With the two-slot array built by the constructor, the second device's code is always
		// appended after a space.
		return this.__Devices[0].getHashCode() + (this.__Devices.length > 1 ? " " + this.__Devices[1].getHashCode() : "");
	}

	public boolean IsTarget()
	{
		// A channel with IDE commutation is never a target. With any other commutation, including
		// null, every channel except index 0 is one.
		if(this.__Port == PortCommutation.IDE)
		{
			return false;
		}
		else
		{
			return this.__Index > 0;
		}
	}

	public void EmulateError(byte emulatedErrorReg)
	{
		this.__ErrorEmulationMask = emulatedErrorReg;
	}

	public void EmulateStatus(byte emulatedStatusReg)
	{
		this.__StatusEmulationMask = emulatedStatusReg;
	}

	public void EmulateBusy()
	{
		// Only bit 7 (BSY) is set. This replaces any earlier status mask rather than adding to it.
		this.__StatusEmulationMask = (byte)0x80;
	}

	public byte Index()
	{
		return this.__Index;
	}

	public byte GetDeviceIndex(ATADevice device)
	{
		if(device == null)
		{
			throw new IllegalArgumentException("device");
		}

		// Devices are matched by identity, not equals. Returns -1 if the device is not on this
		// channel.
		for(byte i = 0; i < this.__Devices.length; i++)
        {
            if(device == this.__Devices[i])
            {
                return i;
            }
        }

        return -1;
	}

	public byte GetMappedIndex()
	{
		ArrayList<ATAChannel> channels = this.__Controller.Channels();

        // Returns the channel's position in the controller's list, matched by identity, or -1 if
        // it is absent. This can differ from __Index.
        for(byte i = 0; i < channels.size(); i++)
        {
            if(this == channels.get(i))
            {
                return i;
            }
        }

        return -1;
	}

	public final int UniqueIndex()
	{
		// For example, a base of 3, four channels per controller and __Index 1 give 3 * 4 + 1 =
		// 13. Results stay distinct only while __Index < 4 and each controller has its own base.
		return ((this.__Controller.UniqueIndexBase() * ATAController.MAX_CHANNEL_COUNT_PER_CONTROLLER) + this.__Index);
	}
}

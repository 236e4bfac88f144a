package DalmeTix;

import java.util.ArrayList;

/**
 * Класс контроллера, на котором расположен канал ATA с которым мы взаимодействуем.
 *
 */
public abstract class ATAController 
{
	/** Максимальное число каналов, которые могут быть размещены на одном контроллере. */
	static final int MAX_CHANNEL_COUNT_PER_CONTROLLER = 4;
	
	/**
	 * ATAChannel.UniqueIndex multiplies uniqueIndexBase by MAX_CHANNEL_COUNT_PER_CONTROLLER. Each
	 * controller therefore needs a distinct base for channel indices to stay unique.
	 */
	public ATAController(int uniqueIndexBase, String description, String friendlyName)
	{	
		this.__Description = description;

		this.__FriendlyName = friendlyName;

		this.__SubControllers = new ArrayList<ATAController>();

		this.__UniqueIndexBase = uniqueIndexBase;
	}
	
	/** Список каналов, относящихся к данному контроллеру. */
	private final ArrayList<ATAChannel> __Channels = new ArrayList<ATAChannel>();

	/* Список субконтроллеров для данного узла. */
	private final ArrayList<ATAController> __SubControllers;
	
	private final int __UniqueIndexBase;

	/* Дружественное имя контроллера. */
	private final String __FriendlyName;

	/* Описание контроллера. */
	private final String __Description;

	public int UniqueIndexBase()
	{
		return this.__UniqueIndexBase;
	}

	public String FriendlyName()
	{
		return this.__FriendlyName;
	}

	public String Description()
	{
		return this.__Description;
	}
	
	/** Возвращает список каналов данного контроллера. */
	public final ArrayList<ATAChannel> Channels()
	{
		// Returns the live list, so changes made by callers affect this controller's channels.
		return this.__Channels;
	}
	
	public ArrayList<ATAController> SubControllers()
	{
		return this.__SubControllers;
	}
	
	/**
	 * This is an empty hook that subclasses may override. The base class does nothing.
	 */
	public void OnConnectionEstablished()
	{ 
		
	}
	
	/**
	 * Возвращает локальный индекс канала ATA на его контроллере.
	 *
	 * @param channel Канал ATA, локальный индекс которого требуется вернуть.
	 */
	public int ChannelIndex(ATAChannel channel)
	{
		// Channels are matched by identity. Returns -1 if the channel is not in this controller's
		// list.
		if(channel == null)
		{
			throw new IllegalArgumentException("channel");
		}

		for(int i = 0; i < this.__Channels.size(); i++)
        {
            if (channel == this.__Channels.get(i))
            {
                return i;
            }
        }

        return -1;
	}

	/**
	 * This is an empty hook that subclasses may override to release resources.
	 */
	public void Close()
	{ 
		
	}
}

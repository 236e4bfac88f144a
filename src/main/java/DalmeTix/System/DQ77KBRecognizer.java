/*
 * Builds the controller list for the supported boards. It holds an AHCI controller for the lspci
 * device at 00:1f.2 with four channels and a USB controller with four channels. An IDE-bridge
 * controller is added when lsusb lists the bridge, followed by whatever the extension recognizer
 * returns. Static helpers map a USB channel to the /sys/bus/usb/devices/<bus>-<port> folder and
 * its ":1.0" interface folder. From there they walk host*, target* and LUN folders to get the sd
 * letters, SCSI target id, host number or device path. All path helpers format the bus read by
 * GetBus, which GetUSBDeviceLetters assigns through SetBus. The letters lookup therefore has to
 * run before the other helpers can build a real path.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDChannel;
import DalmeTix.HDDController;
import DalmeTix.SCSI.SCSIChannel;
import DalmeTix.Sas.SasChannel;
import DalmeTix.USB.USBChannel;
import DalmeTix.USB.USBController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// 	распознаватель для материнских плат DQ77KB и DQ67EP
public class DQ77KBRecognizer extends BaseRecognizer
{	
	protected static final int AHCI_PORT_COUNT = 4;
	/**
	 * CreateUSBChannels builds one channel for each index below this count, 0 through 3.
	 */
	protected static final int USB_PORT_COUNT = 4;	
	// строки, по которым происходит распознование 
	protected static final String AHCI_CONTROLLER_PHRAZE = "00:1f.2";
	protected static final String USB_CONTROLLER_PHRAZE = "00:14.0";

	public DQ77KBRecognizer()
	{
		// The drives this recognizer finds are appended after the onboard controllers in
		// CreateControllers.
		__ExtensionRecogniser = new ExtensionRecognizer();
	}
	
	/**
	 * Only the SATA branch reads deviceInfo. The USB and IDE branches ignore both string
	 * arguments, and any other commutation value throws IllegalArgumentException.
	 */
	@Override
	protected HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation)
	{		
		switch (portCommutation)
		{
			case SATA:
				// служебная информация о парсинге базового адреса прибора
				int memStartIndex = deviceInfo.indexOf("Memory at") + "Memory at".length() + 1;
				// достаточно взять 8 цифр, чтобы понять, где контроллер
				String resultString = deviceInfo.substring(memStartIndex, memStartIndex + 8);
				// Exactly eight characters after "Memory at " are taken. "Memory at f7e36000
				// (32-bit" gives "f7e36000", which is parsed as hex and passed to the AHCI
				// controller as its base address.
				long baseAddress = Long.parseLong(resultString, 16);					
				// базовый адрес передается в конструктор контроллера
				AHCIController ahciController=new AHCIController(baseAddress);
				CreateSataChannels(ahciController);
				return ahciController;
				
			case USB:
				USBController usbController=new USBController();
				CreateUSBChannels(usbController);
				return usbController;
				
			case IDE:	// для IDE возвращаем контроллер IDE-моста
				return CreateIDEBridgeController();
				
			default:
				throw new IllegalArgumentException("portCommutation");				
		}		
	}
	
    @Override
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
    	ArrayList<ATAController> list=new ArrayList<ATAController>();        
        
        // Any exception in the steps below is logged as critical. The controllers already added
        // before the failure are still returned.
        try
        {
            HDDController sataController=null;
            // парсинг строки - обрезаем строку от соответствующего контроллера
            int controllerPhrazeIndex = deviceInfo.indexOf(AHCI_CONTROLLER_PHRAZE);
            if (controllerPhrazeIndex>=0)
            {
                // Cutting the text at "00:1f.2" makes the first "Memory at" the one that belongs
                // to the AHCI device rather than to an earlier lspci entry.
                deviceInfo=deviceInfo.substring(controllerPhrazeIndex);
                sataController=CreateController(AHCI_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);                
            }
            
            if (sataController!=null)
                list.add(sataController);        
            
            // The USB controller is added whether or not lspci mentions it, and it receives the
            // possibly trimmed text, which its branch ignores.
            HDDController usbController=CreateController("", deviceInfo, PortCommutation.USB);
            
            if (usbController!=null)            
                list.add(usbController);   
            
            // ищем IDE-bridge
            HDDController ideController = null;
            String lsUsbOutput =  RunLsUsbCommand();
            boolean ideBridgePresent = IsIdeBridgePresent(lsUsbOutput);
            
            if(ideBridgePresent)
            {
            	ideController = CreateController("", deviceInfo,PortCommutation.IDE);
            }
            
            if(ideController != null)            
            	list.add(ideController);
            
            // проверка на экстеншены
            if (__ExtensionRecogniser!=null)
            {
                // A null result from the extension recognizer adds nothing.
                ATAController[] extensions=__ExtensionRecogniser.FindDrives();
                if (extensions!=null)
                    list.addAll(Arrays.asList(extensions));
            }            
        }        
        catch(Exception e)
        {
            AtolaLogger.WriteCritical(e);
        }
        
        ATAController[] result=new ATAController[list.size()];
        list.toArray(result);

    	return result;
    }
    
    // создание канала SATA
    protected AHCIChannel CreateSataChannel(AHCIController controller, byte ourIndex, byte realIndex)
    {
        // ourIndex is the channel's position in this controller and realIndex is the port number
        // it is paired with. Each channel starts with an ATAUnknownDevice as master.
        AHCIChannel channel=new AHCIChannel(controller, ourIndex, realIndex);
        ATAUnknownDevice master=new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        channel.SetMasterDevice(master);
        return channel;
    }
    
    // создание USB-каналов
    protected void CreateUSBChannels(USBController controller)
    {
    	// создание 0-3 портов
        for(byte i=0; i<USB_PORT_COUNT; i++)
        {
            USBChannel channel = (USBChannel)CreateUSBChannel(controller, i);
            controller.Channels().add(channel);
        }
    	
    }
    
    // создание канала USB
    protected HDDChannel CreateUSBChannel(USBController controller, byte channelIndex)
    {
        // The first byte argument is one more than the second, so channel index 2 is built with 3
        // and 2.
        USBChannel channel=new USBChannel(controller, (byte)(channelIndex+1), channelIndex);
        ATAUnknownDevice master=new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, 0);
        channel.SetMasterDevice(master);
        return channel;
    }
    
    // не используется для этой платы
    @Override
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
    	return null;
    }
    
    // создание SATA - каналов
    protected void CreateSataChannels(AHCIController controller)
    {
		// добавляем фиксированное количество каналов
    	// до кучи, здесь же заполняем сразу realindex
		controller.Channels().add(CreateSataChannel(controller, (byte)0,(byte)0));
		// Positions 2 and 3 are paired with real indices 3 and 2, so their order differs from the
		// first two channels.
		controller.Channels().add(CreateSataChannel(controller, (byte)1,(byte)1));
		controller.Channels().add(CreateSataChannel(controller, (byte)2,(byte)3));
		controller.Channels().add(CreateSataChannel(controller, (byte)3,(byte)2));								
    }
    
    // возвращает буквы дисков, подключенных по тому или иному интерфейсу
    public static String GetDiskLetters(SCSIChannel channel,boolean doLightCheck)
    {
        // USB and SAS channels are handled; any other channel type throws
        // UnsupportedOperationException.
        if (channel instanceof USBChannel)
            return GetUSBDeviceLetters((USBChannel)channel,doLightCheck);
        
        if(channel instanceof SasChannel)
        	return SasDeviceRecognizer.GetDiskLetters((SasChannel)channel);
        
        // не поддерживаемые каналы
        throw new UnsupportedOperationException();
    }
    
    // путь к подкатегории bus
    private static final String USB_DEVICE_PATH="/sys/bus/usb/devices/%d-%d";
    // путь к подкатегории id    
    private static final String USB_DEVICE_ID_PATH=USB_DEVICE_PATH+":1.0";
    // получить буквы диска, подключенного по USB
    private static String GetUSBDeviceLetters(USBChannel channel,boolean doLightCheck)
    {
        if (channel==null)
            throw new IllegalArgumentException("channel");
    	
        // Определяем BUS для найденного канала
        ArrayList<Byte> buses=channel.Controller().Buses();
        // For bus 2 and OS channel 3 the probe file is /sys/bus/usb/devices/2-3/product. Every bus
        // with that file is assigned in turn, so the last matching bus wins.
        for(byte i:buses)
        {
            // получаем тестовый файл
            File productFile=new File(String.format(USB_DEVICE_PATH, i, channel.OSChannelId())+"/product");
            if (productFile.exists())
                // назначаем шину каналу
                channel.SetBus(i);
        }
        // каналу еще не назначена шина
        if (channel.GetBus()<1)
            return "";
          
        // This points at the interface folder, such as /sys/bus/usb/devices/2-3:1.0, under which
        // the SCSI host folder appears.
        String devicePath=USBDeviceIDPath(channel);
        
        File file=new File(devicePath);
        if (file.exists() == false)
            return "";
        
        // получение списка подпапок пути
        String curPath=devicePath;
        String host=Helper.GetFirstFile(file, "host");
        if (host==null)
           return "";
        
        curPath+="/"+host;
        // ищем target
        String target=Helper.GetFirstFile(new File(curPath), "target");
        if (target==null)
           return "";
        
        curPath+="/"+target;
                
        File targetDir = new File(curPath);
        // получаем список папок, в каждой из которых будет скрываться диск
        String[] diskDirs=Helper.GetFiles(targetDir, ":");
        if (diskDirs==null)
           return "";
        
        // Each folder whose name contains ":" (for example "6:0:0:1") is treated as one LUN to
        // check for a block device.
        for (String dir:diskDirs)
        {
            String blockPath=curPath+"/"+dir+"/block";
            File blockDir=new File(blockPath);
            if (blockDir.exists() == false)
                continue;
            
            String sdName=Helper.GetFirstFile(blockDir, "sd");
            if (sdName==null || sdName.startsWith("sd")==false)
                continue;
            
            File sizeFile=new File(blockPath+"/"+sdName+"/size");
            if (sizeFile.exists()==false)    // такого теоретически быть не должно
                continue;
            
            
            String letters=sdName.substring(2);
            long size=0;
            // выполняем тестовый запрос, если это не лайт чек
            if (!doLightCheck)
            	channel.NativeTestUnitReady(letters);
            
            try
            {
                // The size file holds a number; a read or parse failure is logged and that LUN is
                // skipped.
                size=Long.valueOf(Helper.ReadTextFile(sizeFile).trim());
            }
            catch(Exception ex)
            {
                AtolaLogger.WriteWarning(ex);
                continue;
            }
            
            // The first LUN with a non-zero size is chosen. Its LUN comes from the text after the
            // last colon ("6:0:0:1" gives 1), and "sdc" returns "c".
            if (size>0)
            {
                // запоминаем LUN
                channel.SetLun(Byte.valueOf(dir.substring(dir.lastIndexOf(":")+1)));
                return letters;
            }
        }
        
        return "";
    }
    
    /// возвращает идентификатор устройства, находящегося по USB
    public static int GetUsbDeviceId(USBChannel channel)
    {
    	if (channel==null)
    		throw new IllegalArgumentException("channel");
        
        // A missing maxchild file returns -1 before any other lookup is tried.
        File maxChild=new File(String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId())+"/maxchild");
        if (maxChild.exists()==false)
        {
            return -1;
        }    
        
        String num;
        try
        {
            num=Helper.ReadTextFile(maxChild).trim();
            // A maxchild value above zero marks the channel as a hub. A read or parse failure is
            // only logged and the id lookup continues.
            channel.SetIsUSBHub(Integer.valueOf(num)>0);
        }
        catch(Exception ex)
        {
            AtolaLogger.WriteWarning(ex);
        }        
    	
        String devicePath=USBDeviceIDPath(channel);
        File file=new File(devicePath);
        if (file.exists() == false)
            return -1;
        
        String hostDir=Helper.GetFirstFile(file, "host");
        if (hostDir==null)
            return -1;
        
        String target=Helper.GetFirstFile(new File(devicePath+"/"+hostDir), "target");
        if (target==null)
            return -1;
        
        // As with the PCI-e id, the id is the number between "target" and the first colon:
        // "target6:0:0" gives 6.
        int index=target.indexOf(':');
        if (index<=0)
            return -1;
        
        target=target.substring("target".length(), index);        
        return new Integer(target);
    }
    
    // получает номер хоста для USB-канала
    public static int GetUsbDeviceHost(USBChannel channel)
    {
    	if (channel==null)
    		throw new IllegalArgumentException("channel");
    	
    	try
    	{
	    	String devicePath=USBDeviceIDPath(channel);
	        File file=new File(devicePath);
	        if (file.exists() == false)
	            return -1;
	        
	        String host=Helper.GetFirstFile(file, "host");
	        if (host==null)
	           return -1;
       
	        // "host6" gives 6. A non-numeric remainder, or any other exception in this block,
	        // returns -1.
	        host=host.substring(BaseRecognizer.HOST_WORD.length());
	        return new Integer(host);
    	}
    	catch(Exception e)
    	{
    		AtolaLogger.WriteWarning(e);
    		return -1;
    	}               
    }

    // возвращает путь к устройству SCSI для указанного канала по шине USB 
    public static String ScsiUSBDevicePath(USBChannel channel)
    {
    	if (channel==null)
    		throw new IllegalArgumentException("channel");
    	
        String devicePath=USBDeviceIDPath(channel);
        File file=new File(devicePath);
        if (file.exists() == false)
            return "";
        
        String host=Helper.GetFirstFile(file, "host");
        if (host==null)
           return "";
        
        devicePath+="/"+host;
        
        String target=Helper.GetFirstFile(new File(devicePath), "target");
        if (target==null)
           return "";
        
        devicePath+="/"+target;
                
        File targetDir = new File(devicePath);
        
        String diskDir=null;
        // Only the LUN folder whose name ends with ":" plus the channel's LUN is kept; if several
        // match, the last one listed wins.
        for (String name : Helper.GetFiles(targetDir, ":"))
            if (name.endsWith(":"+channel.GetLun()))
                diskDir=name;
        if (diskDir==null)
        	return "";
        
        return devicePath + "/"+ diskDir;            
    }

    // возвращает путь к устройству на шине USB
    public static String USBDevicePath(USBChannel channel)
    {
    	// Unlike the other public helpers, this one has no null check on channel.
    	return String.format(USB_DEVICE_PATH, channel.GetBus(), channel.OSChannelId());
    }
    
    // возвращает путь к идентификатору устройства на шине USB
    private static String USBDeviceIDPath(USBChannel channel)
    {
    	return String.format(USB_DEVICE_ID_PATH, channel.GetBus(), channel.OSChannelId());
    }
}

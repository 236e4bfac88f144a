package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.HDDController;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeController;
import DalmeTix.IDEBridge.MSCBOTDevice;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

// базовый класс распознавателей дисков
public abstract class BaseRecognizer implements IRecognizer
{    
    // команда запуска утилиты lspci
    protected static final String LSPCI_COMMAND = "lspci -v";
    /**
     * The sbin variants are fallbacks. lspci tries /sbin first, while lsusb tries the plain
     * command first.
     */
    protected static final String LSPCI_COMMAND_FROM_SBIN = "/sbin/lspci -v";
    // команда запуска утилиты lsusb
    protected static final String LSUSB_COMMAND = "lsusb";
    protected static final String LSUSB_COMMAND_FROM_SBIN = "/usr/sbin/lsusb";   

    // "служебные" строки, по которым идет идентификация блоков в строке результата вызова lspci
    protected static final String IO_PORTS_PHRAZE = "I/O ports at";
    /**
     * Slot names from lspci are appended after "0000:", e.g. slot "00:1f.2" gives
     * /sys/devices/pci0000:00/0000:00:1f.2.
     */
    protected static final String BASE_DEVICE_DIRECTORY = "/sys/devices/pci0000:00";
    protected static final String SLOT_DIRECTORY_PREFIX = "0000:";
    // слово, по которому идет поиск в файле /sys/devices/pci0000:00/<slot_name>/
    protected static final String HOST_WORD = "host";
	// смещение для определения адреса альтернативного порта
	protected static final int ALT_PORT_OFFSET=2;	
    
    // строки, описывающие тип дисковых портов
    protected static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    protected static final String SATA_CONTROLLER_PHRAZE = "SATA Controller";
    protected static final String SATA_AHCI_CONTROLLER_PHRAZE = "SATA AHCI Controller";
    protected static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    // паттер строки, описывающей размер порта
    protected static final String SIZE_PATTERN = "[size=";
    // адреса портов IDE по умолчанию
    protected static final int IDE_PRIMARY_BASE_PORT = 0x1F0;
	protected static final int IDE_PRIMARY_ALT_PORT = 0x3F6;
	protected static final int IDE_SECONDARY_BASE_PORT = 0x170;
	protected static final int IDE_SECONDARY_ALT_PORT = 0x376;

	// объект , ответственный за распознование устройств, подключенных не через основную шину PCI-e
    protected IRecognizer __ExtensionRecogniser;
    
    // возвращает платформу компьютера
    protected static final String UNAME_LINUX_COMMAND = "uname -a";
    
    // возвращаем true, если в результатах lsusb фигурирует нужный нам bridge
    protected boolean IsIdeBridgePresent(String lsUsbOutput)
    {
    	// %x prints lowercase hex without leading zeros. The result is "vendor:product" in the
    	// same shape lsusb prints after "ID".
    	String bridge = String.format("%x:%x", MSCBOTDevice.IDE_BRIDGE_VENDOR_ID, MSCBOTDevice.IDE_BRIDGE_PRODUCT_ID);
    	return lsUsbOutput.contains(bridge);
    }
    
    // создание объекта IDE контроллера
    protected IDEBridgeController CreateIDEBridgeController()
    {    	
    	// The bridge controller always gets exactly one channel.
    	IDEBridgeController result = new IDEBridgeController();
    	IDEBridgeChannel channel = new IDEBridgeChannel(result);
    	result.Channels().add(channel);
    	
    	AtolaLogger.WriteInfo("IDE Bridge device channel is found");
    	
    	return result;
    }

    // создание контроллеров по строке, полученной от lspci
    protected abstract HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation);
    
    // определение списка номеров устройств на слоте
    protected Integer[] GetDeviceIdentifiers(String slotName)
    {
    	// получаем содержимое папки устройства
    	File file = new File(BASE_DEVICE_DIRECTORY+"/"+SLOT_DIRECTORY_PREFIX+slotName);
    	String[] children = file.list();
    	
    	ArrayList<Integer> deviceIdList = new ArrayList<Integer>();
    	
    	// отбираем только папки, начинающиеся с host - судя по всему, это имена назначаемых 
    	// устройствам адресов
    	for (int i=0;i<children.length;i++)
    	{
    		String childFile = children[i]; 
    		// Only entries named hostN count. Entries with a suffix that is not a number are
    		// skipped without a log.
    		if (!childFile.startsWith(HOST_WORD))
    			continue;
    		
    		// вырезаем слово host
    		childFile = childFile.substring(HOST_WORD.length());
    		
    		// парсим номер устройства
    		try
    		{
    			int deviceId = Integer.parseInt(childFile);
    			deviceIdList.add(deviceId);
    		}
    		catch(NumberFormatException e)
    		{
    			// ничего не делаем
    		}    		
    	}
    	
    	Integer[] deviceIds = Helper.ConvertToArray(deviceIdList,Integer.class);
    	// Sorted ascending, so host3 and host1 give [1, 3].
    	Arrays.sort(deviceIds);
    	
    	return deviceIds;
    }
    
    // определение слота устройства
    protected String GetSlotName(String deviceInfo)
    {
    	// The slot is the text before the first space, e.g. "00:1f.2 SATA controller: ..." gives
    	// "00:1f.2". The input must contain a space.
    	int firstSpaceIndex = deviceInfo.indexOf(" ");
    	return deviceInfo.substring(0,firstSpaceIndex);
    }
    
    // вернуть результат выполнения команды lspci    
    static String RunLsPciCommand()
	{
		// Empty output counts as failure and triggers the retry without the path.
		String result=Helper.RunShellCommand(LSPCI_COMMAND_FROM_SBIN);
		if (result.isEmpty())
			result=Helper.RunShellCommand(LSPCI_COMMAND);
		
		return result;
	}

    // вернуть результат выполнения команды lspci с учетом пользовательских параметров    
    static String RunLsPciCommand(String params)
	{
		// Same fallback as above. params is appended unchanged after "-v".
		String result=Helper.RunShellCommand(LSPCI_COMMAND_FROM_SBIN+" "+params);
		if (result.isEmpty())
			result=Helper.RunShellCommand(LSPCI_COMMAND+" "+params);
		
		return result;
	}

    // вернуть результат выполнения команды lsusb
    protected String RunLsUsbCommand()
    {
    	String result=Helper.RunShellCommand(LSUSB_COMMAND);
    	if (result.isEmpty())
    		result=Helper.RunShellCommand(LSUSB_COMMAND_FROM_SBIN);
    	
    	return result;    	
    }
        
    // создание контроллеров и каналов
    protected ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
    	// список контроллеров
    	ArrayList<ATAController> list=new ArrayList<ATAController>();
        
        // задаем тип внешнего интерфейса
        PortCommutation port = PortCommutation.SATA;
        
        // Only one SATA controller is created. When several phrases occur, the first one checked
        // wins: AHCI, then SATA IDE, then plain SATA.
        HDDController sataController=null;
        // выбор и создание контроллера в соответствии с полученной инфомацией
        if (deviceInfo.contains(SATA_AHCI_CONTROLLER_PHRAZE))
            sataController=CreateController(SATA_AHCI_CONTROLLER_PHRAZE, deviceInfo, port);
        else if (deviceInfo.contains(SATA_IDE_CONTROLLER_PHRAZE))
            sataController=CreateController(SATA_IDE_CONTROLLER_PHRAZE, deviceInfo, port);
        else if (deviceInfo.contains(SATA_CONTROLLER_PHRAZE))
            sataController=CreateController(SATA_CONTROLLER_PHRAZE, deviceInfo, port);
                
        // добавление контроллера в список, если он определен
        if (sataController!=null)
            list.add(sataController);
        
        // ищем IDE-bridge
        String lsUsbOutput=RunLsUsbCommand();
        // The USB bridge check runs whether or not a SATA controller was found.
        boolean ideBridgePresent=IsIdeBridgePresent(lsUsbOutput);
        
        // добавляем его
        if (ideBridgePresent)
        {
        	IDEBridgeController ideController= CreateIDEBridgeController();
        	list.add(ideController);
        }    
        
        // возвращаем массив контроллеров
        ATAController[] result=new ATAController[list.size()];
        list.toArray(result);
        
        return result;
    }
    
    // создание каналов контроллера (по умолчанию ничего не делает)
    protected void CreateChannels(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException
    {
        
    }
    
    // уточнение диапазонов контроллеров
    protected String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        // Walks back from the given index to the previous newline, so the result starts at the
        // beginning of that lspci line. With no newline before it, the whole string is returned.
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index=controllerPhrazeIndex;
        while (ch!=CommonConstants.NEW_LINE.charAt(0))           // поиск от указанной позиции к самому началу
        {
            index--;
            if (index<0)
                break;
            ch = deviceInfo.charAt(index);
        }
        
        return deviceInfo.substring(index + 1);
    }
    
    // проверяет размеры порта на валидность
    protected boolean IsPortSizeOK(String deviceInfo)
    {
    	// Expects text that starts with "[size=N]", e.g. "[size=8]" gives 8. Any other prefix, or
    	// a missing "]", leaves an unparsable string and portSize stays -1.
    	deviceInfo = deviceInfo.trim();
        int bracketSpaceIndex = deviceInfo.indexOf("]");        
        String size = deviceInfo.substring(0, bracketSpaceIndex + 1);
        String portSizeString = size.replace(SIZE_PATTERN, "").replace("]", "");
        int portSize = -1;
        try
        {
            portSize = Integer.parseInt(portSizeString);
        }    
        catch (NumberFormatException e)
        {
           AtolaLogger.WriteWarning(e.getMessage());
        }
                        
        // для IDE портов размер 8 байт
        // для SATA портов размер 4 байта
        return portSize == 8 || portSize == 4;    	
    }	
	
	@Override
	public ATAController[] FindDrives()
	{
        // получение необходимой информации от lspci
        String commandResult=RunLsPciCommand();
        // Empty lspci output gives an empty array, not null.
        if (commandResult.equals(""))
            return new ATAController[0];
        
        ATAController[] result=new ATAController[0];
        try
        {
            // An ATADeviceException is only logged, and the empty array is returned.
            result = CreateControllers(commandResult);
        } 
        catch (ATADeviceException ex)
        {
            AtolaLogger.WriteError("LinuxRecognizer.CreateControllers: "+ex.toString());
        } 
        
        return result;
	}	
}

/*
 * Finds one disk attached over PCI-e and wraps it in a controller. GetExtensionDeviceLetters scans
 * the /sys/bus/pci/devices entries, skipping bus 00 and any device whose class text lacks 0x0106.
 * For each remaining device it walks the first host* and target* subfolders down to an sd* block
 * device. It records the drive suffix, the device folder and a bus:device selector in
 * __PCIControllerPhraze. FindDrives then calls CreateController, which needs that selector to run
 * lspci and read the memory base address. It builds one PciExpressController with a single
 * channel, so the scan must come first.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.PciExpress.PciExpressChannel;
import DalmeTix.PciExpress.PciExpressController;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;

public class AppleSSDRecognizer implements IRecognizer
{
    // паттерн пути к файлам PCI-e шины
    private static final String PATH_TO_PCI_DEVICES="/sys/bus/pci/devices";
    private static final String PATH_TO_RESOURCE_FILE=PATH_TO_PCI_DEVICES+"/%s/resource";
    private static final String PATH_TO_CLASS_FILE=PATH_TO_PCI_DEVICES+"/%s/class";
    private static final String PATH_TO_VENDOR_FILE=PATH_TO_PCI_DEVICES+"/%s/vendor";
    private static final String PCI_DEVICE_CLASS="0x0106";
    // строка , по которой однозначно идентифицируется PCI-e контроллер
    private String __PCIControllerPhraze;
    
    // выполняет поиск PCI-e дисков
    @Override
    public ATAController[] FindDrives()
    {
        // проверка, нет ли в системе дисков, подключенных через PCI-e
        String[] diskLettersAndPath=GetExtensionDeviceLetters();
        // An empty or null first slot means no PCI-e drive was found; the method then returns null
        // rather than an empty array, so callers must check for null.
        if (diskLettersAndPath[0]==null || diskLettersAndPath[0].isEmpty())
            return null;

        // создание контроллера
        PciExpressController controller=CreateController();
        // CreateController yields null when the lspci output for the stored selector has no
        // "Memory at" text.
        if (controller==null)
           return null; 
 
        // The channel gets the drive suffix and the sysfs device folder from the scan, and this
        // controller is returned holding just that one channel.
        PciExpressChannel channel=new PciExpressChannel(controller,diskLettersAndPath[0],diskLettersAndPath[1]);
        controller.Channels().add(channel);
        return new ATAController[]{controller};
   }

    // возвращает буквы дисков
    private String[] GetExtensionDeviceLetters()
    {
        // получение списка PCI-устройств
        String[] files=Helper.GetFiles(new File(PATH_TO_PCI_DEVICES), "");        
        // Slot 0 receives the drive suffix after "sd" and slot 1 the PCI device folder; both stay
        // null when nothing matches or reading fails.
        String[] result=new String[2];
        
        try
        {
            // Entry names are read as domain:bus:device.function. For "0000:03:00.0", characters
            // 5-7 give bus "03", and characters 5-10 give "03:00".
            for (String f:files)
            {                
                // берем bus id
                String bus=f.substring(5, 7);
                // пропускаем PCI шину
                if (bus.equals("00"))
                    continue;
                
                // чтение class-файла
                String classText=Helper.ReadTextFile(new File(String.format(PATH_TO_CLASS_FILE, f)));
                if (!classText.contains(PCI_DEVICE_CLASS))
                    continue;
                String basePath=PATH_TO_PCI_DEVICES+"/"+f;
                // поиск диска
                String curPath=basePath;
                // ищем host
                String host=Helper.GetFirstFile(new File(curPath), "host");
                if (host==null)
                   continue;
                curPath+="/"+host;
                // ищем target
                String target=Helper.GetFirstFile(new File(curPath), "target");
                if (target==null)
                   continue;
                curPath+="/"+target;
                
                File targetDir = new File(curPath);
                // получаем список папок, в каждой из которых будет скрываться диск
                String[] diskDirs=Helper.GetFiles(targetDir, ":");
                if (diskDirs==null)
                   continue;
                
                for (String dir:diskDirs)
                {
                    String blockPath=curPath+"/"+dir+"/block";
                    File blockDir=new File(blockPath);
                    if (blockDir.exists() == false)
                        continue;
                    String sdName=Helper.GetFirstFile(blockDir, "sd");
                    if (sdName==null || sdName.startsWith("sd")==false)
                        continue;
                    
                    // The first sd* block entry found ends the whole scan; for "sdb" the suffix
                    // stored is "b". The "03:00"-style selector saved next is what
                    // CreateController and GetControllerAddressFromSysfs need.
                    result[0]=sdName.substring(2);
                    result[1]=basePath;                    
                    __PCIControllerPhraze=f.substring(5,10);
                    
                    return result;                    
                }
            }
            
            return result;
        }
        catch(IOException ex)
        {
            // A read failure is only logged, and the partly filled array is still returned.
            AtolaLogger.WriteError(ex);            
        }
        
        return result;    
    }
    
    
    // возвращает идентификатор устройства по указанному пути
    public static int GetDeviceId(String pathToDeviceFolder)
    {
        // ищем host
        String curPath=pathToDeviceFolder;
        String host=Helper.GetFirstFile(new File(curPath), "host");
        if (host==null)
           return -1;
        
        curPath+="/"+host;
        // ищем target
        String target=Helper.GetFirstFile(new File(curPath), "target");
        if (target==null)
           return -1;
        
        // The id is the number between "target" and the first colon: "target2:0:0" gives 2. A
        // missing host, a missing target or no colon after the start gives -1.
        int index=target.indexOf(':');
        if (index<=0)
            return -1;
        target=target.substring("target".length(), index);
        
        return new Integer(target);
    }
    
    private PciExpressController CreateController()
    {
    	// ищем строку с "Memory at"
    	String deviceInfo=BaseRecognizer.RunLsPciCommand("-s "+__PCIControllerPhraze);
    	// The stored selector is passed to lspci as "-s 03:00" so that only that device's
    	// description is parsed.
    	int memoryAt=deviceInfo.indexOf("Memory at");
    	if (memoryAt==-1)
    		return null;
    	// The address runs from one character past "Memory at" to the next space, so "Memory at
    	// a0600000 (64-bit" yields "a0600000", which is parsed as hex.
    	int memStartIndex=memoryAt+"Memory at".length() + 1;
        String resultString=deviceInfo.substring(memStartIndex, deviceInfo.indexOf(' ', memStartIndex));
        long baseAddress=Long.parseLong(resultString, 16);

        return new PciExpressController(baseAddress);    
    }
    
    // возвращает адрес контроллера из sysfs
    private long GetControllerAddressFromSysfs()
    {
        // получение списка PCI-устройств
        String[] files=Helper.GetFiles(new File(PATH_TO_PCI_DEVICES), "");

        long result=-1;
        
        try
        {
            for (String f:files)
            {
                // берем bus id
                String bus=f.substring(5, 10);
                // пропускаем все устройства, кроме Apple SSD
                if (!bus.equals(__PCIControllerPhraze))
                    continue;
                
                String resource=Helper.ReadTextFile(new File(String.format(PATH_TO_RESOURCE_FILE, f)));
                String[] res=resource.split("\\s");
                if (res.length<16)
                    continue;
                
                // The sixteenth whitespace-separated token of the resource file is used, with its
                // last 16 characters parsed as hex. This drops a leading "0x" from an 18-character
                // token. If several entries match, the last one parsed wins.
                String address=res[15];
                address=address.substring(address.length()-16, address.length());
                result=Long.parseLong(address, 16);
            }
        }
        catch(IOException ex)
        {
            AtolaLogger.WriteError(ex);            
        }
        
        return result;     	
    }
}

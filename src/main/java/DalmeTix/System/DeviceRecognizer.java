package DalmeTix.System;

import DalmeTix.ATAController;

import Common.AtolaLogger;
import Common.Helper;

// класс , ответственный за распознавание дисков в системе
public final class DeviceRecognizer
{
	// команды , позволяющие узнать платформу контроллера
	private final static String PROC_CPU_INFO_COMMAND="cat /proc/cpuinfo";
	private final static String DMIDECODE_COMMAND="/usr/sbin/dmidecode -t baseboard";
	
	// паттерн для распознавания различных плат
	private final static String DQ67EP_MOTHERBOARD = "DQ67EP";
	private final static String DH67CF_MOTHERBOARD = "DH67CF";
	
	private final static String DQ77KB_MOTHERBOARD = "DQ77KB";
	
	// признак того, не помечена ли данная система как "форензика"
	private static boolean __IsForensicUnit;

	// объект - контроллер узнавания 
	private final BaseRecognizer __Recognizer;
	
    // конструктор
    public DeviceRecognizer()
    {
    	// This is a static flag set by every construction. It reads false until the first
    	// DeviceRecognizer is created.
    	__IsForensicUnit=true;
    	
        // получение необходимой информации
        String dmidecodeRes=Helper.RunShellCommand(DMIDECODE_COMMAND);
        // All three boards share DQ77KBRecognizer. Any other board logs the dmidecode output and
        // makes the constructor throw.
        if (dmidecodeRes.contains(DQ77KB_MOTHERBOARD) == false && 
        		dmidecodeRes.contains(DQ67EP_MOTHERBOARD) == false &&
        		dmidecodeRes.contains(DH67CF_MOTHERBOARD) == false)
        {
            AtolaLogger.Write(dmidecodeRes);
            AtolaLogger.WriteCritical("Not supported motherboard");
            throw new UnsupportedOperationException("Not supported motherboard");            
        }
        
        __Recognizer=new DQ77KBRecognizer();
    }
    
    // выполняет поиск дисков среди найденных контроллеров	
	public ATAController[] Find()
	{
		return __Recognizer.FindDrives();
	}
	
	// узнает, не помечено ли оборудование по нашим стандартам
	public static boolean IsForensicUnit()
	{
		return __IsForensicUnit;
	}
	
	// добавляет к имени тип устройства
	public static String AddUnitTypeToName(String name)
	{
		// "Drive" becomes "Forensic Drive" when the flag is set.
		if (__IsForensicUnit)
			return "Forensic "+name;
		
		return name;
	}   
}

/*
 * Detects a SAS controller from Linux sysfs and maps its channels to block devices. FindDrives
 * builds at most one SasController from the scsi_device entry ending in :0:127:0, and gives it a
 * single channel at port 0. The static helpers turn a channel's controller id and channel index
 * into a scsi_device path, then read the disk letters and the sector count below it. They return
 * null, an empty string or -1 instead of throwing when sysfs lacks an entry.
 */
package DalmeTix.System;

import DalmeTix.ATAController;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Sas.SasController;
import DalmeTix.Sas.SasDisk;

import Common.AtolaLogger;
import Common.Helper;

import java.io.File;
import java.io.IOException;

public class SasDeviceRecognizer implements IRecognizer
{
    public static final String PHY_PATH = "/sys/class/sas_phy";
    public static final String PHY_PATTERN = "phy-%d:";
    public static final String END_DEVICE_PATH = "/sys/class/sas_device/end_device-%d:%d/device";
    public static final String END_DEVICE_TARGET = "target%d:0:";
    private static final String SCSI_HOST_PATH = "/sys/class/scsi_host";
    private static final String SAS_HOST_PATH  = "/sys/class/sas_host";
    private static final String SCSI_DEVICE_FOLDER = "/sys/class/scsi_device";
    private static final String SCSI_DEVICE_PATH = SCSI_DEVICE_FOLDER + "/%d:0:%d:0";
    private static final String MV94_CONTROLLER_DEVICE_FILTER = ":0:127:0";

    private void CreateSasChannel(SasController controller, byte portNumber)
    {
        SasChannel channel = new SasChannel(controller, portNumber);
        controller.Channels().add(channel);
    }

    /**
     * Each failure path stores a message instead of returning early, so the logging and the null
     * return happen in one place below.
     */
    private SasController CreateMv94SasController()
    {
        String errMessage = null;
        SasController result = null;
        File deviceDir = new File(SCSI_DEVICE_FOLDER);
        if (!deviceDir.exists())
            errMessage = "Path doesn't exist: " + SCSI_DEVICE_FOLDER;
        else if (!deviceDir.isDirectory())
            errMessage = "Path is not a directory: " + SCSI_DEVICE_FOLDER;
        else
        {
            String[] hostFiles = Helper.GetFiles(deviceDir, MV94_CONTROLLER_DEVICE_FILTER);
            if (hostFiles == null || hostFiles.length == 0)
                errMessage = "Controller device file is not found at: " + SCSI_DEVICE_FOLDER;
            else
            {
                String controllerFile = hostFiles[0];
                // The host id is the file name with the filter text removed, e.g. "6:0:127:0"
                // gives host 6; a remainder that is not an integer throws NumberFormatException
                // out of FindDrives.
                int hostId = new Integer(controllerFile.replaceAll(MV94_CONTROLLER_DEVICE_FILTER, ""));
                result = new SasController(hostId);
                CreateSasChannel(result, (byte)0);
            }
        }

        if (errMessage != null)
        {
            AtolaLogger.Write(errMessage);
            return null;
        }

        return result;
    }

    @Override
    public ATAController[] FindDrives()
    {
        // Null is returned rather than an empty array; ExtensionRecognizer treats both as finding
        // no controllers.
        SasController controller = CreateMv94SasController();
        if (controller == null)
            return null;
        return new ATAController[] { controller };
    }



    public static File GetScsiBlockDeviceFolder(SasChannel channel)
    {
        SasController controller = (SasController)channel.Controller();
        // e.g. controller 6 and channel 2 give /sys/class/scsi_device/6:0:2:0.
        String devicePath = String.format(SCSI_DEVICE_PATH, controller.SystemId(), channel.Index());
        File deviceFolder = new File(devicePath);
        if (!deviceFolder.exists())
            return null;

        // Null means that either the scsi_device entry or its block folder is absent, so callers
        // can't tell which one.
        File result = new File(deviceFolder.getAbsolutePath() + "/device/block");
        if (!result.exists())
            return null;

        return result;
    }

    public static String GetDiskLetters(SasChannel channel)
    {
        File diskFolder = GetScsiBlockDeviceFolder(channel);
        if (diskFolder == null)
            return "";

        String sdName = Helper.GetFirstFile(diskFolder, "sd");
        // Strips the sd prefix, so sdb yields b; a name without that prefix, or no name at all,
        // yields an empty string.
        if (sdName != null && sdName.startsWith("sd"))
            return sdName.substring(2);
        return "";
    }

    public static long SectorCountFromSysFs(SasDisk disk)
    {
        File deviceFolder = GetScsiBlockDeviceFolder(disk.SasChannel());
        if (deviceFolder != null)
        {
            // The device name is rebuilt from the disk's stored letters, so stale letters make the
            // file missing and the method returns -1.
            File sizeFile = new File(String.format("%s/sd%s/size", deviceFolder.getAbsoluteFile(), disk.DeviceLetters()));
            if (sizeFile.exists())
                try
                {
                    String text = Helper.ReadTextFile(sizeFile).trim();
                    return Long.valueOf(text);
                }
                catch (IOException ex)
                {
                    // A read failure is logged only as a warning and a malformed number as an
                    // error; both fall through to -1.
                    AtolaLogger.WriteWarning(ex);
                }
                catch (NumberFormatException t)
                {
                    AtolaLogger.WriteError(t);
                }

        }

        // -1 also covers a missing block folder or size file, and neither of those cases is
        // logged.
        return -1;
    }
}

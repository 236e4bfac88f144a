/*
 * Checks that discovery returns the AHCI SATA controller first and the USB controller second, and
 * that the USB controller has four channels.
 */
package DalmeTix.System;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.ATAController;
import DalmeTix.USB.USBController;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Discovery on the lspci/lsusb stand-ins: the SATA controller of 00:1f.2, then the USB controller.
 */
public class DQ77KBRecognizerTest
{
    @Test
    public void FindDrivesGivesTheSataAndUsbControllers()
    {
        ATAController[] controllers = new DQ77KBRecognizer().FindDrives();

        AHCIController sata = assertInstanceOf(AHCIController.class, controllers[0]);
        // Channel i keeps GPIO index i but takes port realPorts[i], so channel 2 is port 3 and
        // channel 3 is port 2.
        byte[] realPorts = { 0, 1, 3, 2 };
        for (int index = 0; index < 4; index++)
        {
            assertEquals(index, sata.Channel(index).GPIOIndex());
            assertEquals(realPorts[index], sata.Channel(index).Index());
        }
        assertEquals(4, assertInstanceOf(USBController.class, controllers[1]).Channels().size());
    }
}

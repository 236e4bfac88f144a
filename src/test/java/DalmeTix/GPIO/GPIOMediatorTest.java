package DalmeTix.GPIO;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.AHCI.SataBench;

import Common.Enums.SCSIResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The GPIO board on the libGPIO stand-in (jobs.md J18, J19): port power, LEDs, write-protect switch, service button,
 * short circuit. The source on real port 0, a target on real port 3 (GPIO index 2). Each test restores the inputs.
 */
public class GPIOMediatorTest
{
    private static final String INPUTS = "wp=0 service=0 short=0 power=0xF";
    private static final Path OUTPUT = Paths.get(System.getenv("GPIO_OUTPUT"));
    private static AHCIDisk __Source;
    private static AHCIDisk __Target;
    private static volatile int __BusyChannel = -1;

    @BeforeAll
    public static void SetUp() throws Exception
    {
        SataBench.SetGpioInput(INPUTS);
        SataBench.LayImage(0, 64);
        SataBench.LayImage(3, 64);
        AHCIController controller = SataBench.Controller();
        __Source = controller.FindSourceDisk();
        __Target = SataBench.Disk(controller.GetChannelByGPIOIndex(2));
    }

    @AfterAll
    public static void TearDown() throws Exception
    {
        SataBench.Clear();
        Files.deleteIfExists(OUTPUT);
    }

    /** Waits until the board's outputs contain the text. */
    private static void AwaitOutputs(String text) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            if (Files.exists(OUTPUT) && Files.readString(OUTPUT).contains(text))
            {
                return;
            }
            Thread.sleep(10);
        }
        fail("GPIO outputs never showed " + text);
    }

    @Test
    public void SetPowerAndGetPowerOnChannel() throws Exception
    {
        __Target.SetPower(false);
        assertEquals(SCSIResult.targetPowerOff, __Target.GetPowerOnChannel());
        assertFalse(GPIOMediator.Instance().DevicePower(2));
        __Target.SetPower(true);
        assertEquals(SCSIResult.scsiOk, __Target.GetPowerOnChannel());

        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xE");
        assertEquals(SCSIResult.sourcePowerOff, __Source.GetPowerOnChannel());
        SataBench.SetGpioInput(INPUTS);
    }

    @Test
    public void ActivityLedFollowsTheBusyChannelAndUnitReadyLights() throws Exception
    {
        GPIOMediator.Instance().AttachEventHander(new GPIOEventHandler()
        {
            @Override
            public void OnPowerChange(int channelIndex, boolean isOn)
            {
            }

            @Override
            public boolean IsChannelBusy(int channelIndex)
            {
                return channelIndex == __BusyChannel;
            }
        });
        __BusyChannel = 1;
        AwaitOutputs("leds=0,2,0,0");
        __BusyChannel = -1;
        AwaitOutputs("leds=0,0,0,0");

        GPIOMediator.Instance().SetUnitReady(true);
        AwaitOutputs("ready=1");
    }

    @Test
    public void WriteProtectSwitchRefusesSourceWrites() throws Exception
    {
        SataBench.SetGpioInput("wp=1 service=0 short=0 power=0xF");
        GPIOMediator.Instance().DevicePower(0); // a power query reads the switch
        assertTrue(GPIOMediator.Instance().IsWriteProtectedSource());
        assertEquals(SCSIResult.scsiError, __Source.WriteSectors(new byte[512], 1, 1).SCSIResult());
        assertArrayEquals(SataBench.SectorData(1), Arrays.copyOfRange(Files.readAllBytes(SataBench.Image(0)), 512, 1024));
        assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(new byte[512], 1, 1).SCSIResult());

        SataBench.SetGpioInput(INPUTS);
        GPIOMediator.Instance().DevicePower(0);
    }

    @Test
    public void ServiceButtonAndShortCircuit() throws Exception
    {
        SataBench.SetGpioInput("wp=0 service=1 short=1 power=0xF");
        assertTrue(GPIOMediator.Instance().HardResetButtonPressed());
        assertEquals(1, GPIOMediator.Instance().GetCheckCircuit());

        SataBench.SetGpioInput(INPUTS);
        assertFalse(GPIOMediator.Instance().HardResetButtonPressed());
        assertEquals(0, GPIOMediator.Instance().GetCheckCircuit());
    }
}

/*
 * Exercises the GPIOMediator singleton against the board. The tests write its inputs with
 * SataBench.SetGpioInput and read its outputs from the GPIO_OUTPUT file, covering port power,
 * activity LEDs, the unit-ready light, write protect, the service button, short circuit, recovery
 * from failing transfers, and stopping its threads. LEDs and power changes are driven by an
 * attached GPIOEventHandler and updated asynchronously, so tests poll the output file rather than
 * reading it once. Every test that alters the inputs writes INPUTS back, and where a cached value
 * depends on them it also issues a power query so the restored state is read.
 */
package DalmeTix.GPIO;

import DalmeTix.AHCI.AHCIController;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.AHCI.SataBench;

import Common.Enums.SCSIResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The GPIO board on the libGPIO stand-in: port power, LEDs, write-protect switch, service button,
 * short circuit. The source on real port 0, a target on real port 3 (GPIO index 2). Each test restores the inputs.
 */
public class GPIOMediatorTest
{
    /**
     * Baseline inputs: both switches off, no short, all four power bits set.
     */
    private static final String INPUTS = "wp=0 service=0 short=0 power=0xF";
    private static final Path OUTPUT = Paths.get(System.getenv("GPIO_OUTPUT"));
    private static AHCIDisk __Source;
    private static AHCIDisk __Target;
    /**
     * -1 matches no channel. The field is volatile because the test thread writes it while the
     * mediator calls IsChannelBusy on its own threads.
     */
    private static volatile int __BusyChannel = -1;

    @BeforeAll
    public static void SetUp() throws Exception
    {
        SataBench.SetGpioInput(INPUTS);
        SataBench.LayImage(0, 64);
        SataBench.LayImage(3, 64);
        AHCIController controller = SataBench.Controller();
        __Source = controller.FindSourceDisk();
        // GPIO index 2 is real port 3 in SataBench's wiring, where the target image is laid.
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
        // Up to 200 polls 10 ms apart, about 2 s in all; the file may not exist before the board's
        // first output.
        for (int i = 0; i < 200; i++)
        {
            // A substring test, so other fields in the file, such as ready=, do not interfere.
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
        // The power read back follows SetPower: off on the target's channel (GPIO index 2) gives
        // targetPowerOff.
        assertEquals(SCSIResult.targetPowerOff, __Target.GetPowerOnChannel());
        assertFalse(GPIOMediator.Instance().DevicePower(2));
        __Target.SetPower(true);
        assertEquals(SCSIResult.scsiOk, __Target.GetPowerOnChannel());

        // 0xE clears bit 0, the source's channel (GPIO index 0), so the source reports
        // sourcePowerOff.
        SataBench.SetGpioInput("wp=0 service=0 short=0 power=0xE");
        assertEquals(SCSIResult.sourcePowerOff, __Source.GetPowerOnChannel());
        SataBench.SetGpioInput(INPUTS);
    }

    @Test
    public void ActivityLedFollowsTheBusyChannelAndUnitReadyLights() throws Exception
    {
        // The LED updates ask this handler which channels are busy; only the channel in
        // __BusyChannel answers yes.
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
        // The outputs list one LED value per channel index: busy channel 1 shows 2 and the rest
        // show 0.
        AwaitOutputs("leds=0,2,0,0");
        __BusyChannel = -1;
        AwaitOutputs("leds=0,0,0,0");

        // The ready light is set directly, apart from the busy-driven LEDs.
        GPIOMediator.Instance().SetUnitReady(true);
        AwaitOutputs("ready=1");
    }

    @Test
    public void WriteProtectSwitchRefusesSourceWrites() throws Exception
    {
        SataBench.SetGpioInput("wp=1 service=0 short=0 power=0xF");
        GPIOMediator.Instance().DevicePower(0); // a power query reads the switch
        assertTrue(GPIOMediator.Instance().IsWriteProtectedSource());
        // The write is refused before it reaches the disk, so bytes 512–1023 of the source image
        // still hold the laid sector 1.
        assertEquals(SCSIResult.scsiError, __Source.WriteSectors(new byte[512], 1, 1).SCSIResult());
        assertArrayEquals(SataBench.SectorData(1), Arrays.copyOfRange(Files.readAllBytes(SataBench.Image(0)), 512, 1024));
        // The switch guards only the source; the target takes the same write.
        assertEquals(SCSIResult.scsiOk, __Target.WriteSectors(new byte[512], 1, 1).SCSIResult());

        SataBench.SetGpioInput(INPUTS);
        // A further power query picks up the restored switch, so later tests see writes allowed.
        GPIOMediator.Instance().DevicePower(0);
    }

    @Test
    public void ServiceButtonAndShortCircuit() throws Exception
    {
        SataBench.SetGpioInput("wp=0 service=1 short=1 power=0xF");
        // No power query is needed here: both values follow the input file as soon as it changes,
        // as the checks after restoring INPUTS show.
        assertTrue(GPIOMediator.Instance().HardResetButtonPressed());
        assertEquals(1, GPIOMediator.Instance().GetCheckCircuit());

        SataBench.SetGpioInput(INPUTS);
        assertFalse(GPIOMediator.Instance().HardResetButtonPressed());
        assertEquals(0, GPIOMediator.Instance().GetCheckCircuit());
    }

    /** A handler failing once, then an LED command failing on the board: the channel's LED still follows it. */
    @Test
    public void ActivityLedIsUpdatedAfterAFailedUpdate() throws Exception
    {
        AtomicBoolean failed = new AtomicBoolean();
        GPIOMediator.Instance().AttachEventHander(new GPIOEventHandler()
        {
            @Override
            public void OnPowerChange(int channelIndex, boolean isOn)
            {
            }

            @Override
            public boolean IsChannelBusy(int channelIndex)
            {
                // Throws on the first query for channel 3 only; getAndSet makes every later call
                // behave normally.
                if (channelIndex == 3 && !failed.getAndSet(true))
                {
                    throw new IllegalStateException("channel list is being rebuilt");
                }
                return channelIndex == __BusyChannel;
            }
        });
        // Waits up to about 2 s until the throw has happened, so the steps below follow the failed
        // update rather than race it.
        for (int i = 0; i < 200 && !failed.get(); i++)
        {
            Thread.sleep(10);
        }
        // fail=2 is added just before channel 3 turns busy; the LED output must still reach
        // 0,0,0,2.
        SataBench.SetGpioInput(INPUTS + " fail=2");
        __BusyChannel = 3;
        AwaitOutputs("leds=0,0,0,2");
        __BusyChannel = -1;
        // Clearing the busy channel must also reach the board after the failures.
        AwaitOutputs("leds=0,0,0,0");
        SataBench.SetGpioInput(INPUTS);
    }

    @Test
    public void FailedTransfersAreNotTakenForTheBoardsAnswer() throws Exception
    {
        GPIOMediator gpio = GPIOMediator.Instance();
        // Power is turned on first, so the off request below would be a real change.
        gpio.SetPower(2, true);
        List<String> changes = new CopyOnWriteArrayList<>();
        gpio.AttachEventHander(new GPIOEventHandler()
        {
            @Override
            public void OnPowerChange(int channelIndex, boolean isOn)
            {
                changes.add(channelIndex + "=" + isOn);
            }

            @Override
            public boolean IsChannelBusy(int channelIndex)
            {
                return channelIndex == __BusyChannel;
            }
        });
        SataBench.SetGpioInput(INPUTS + " fail=2");
        // With fail=2 the transfer fails: no OnPowerChange is reported, and DevicePower(2) still
        // reads on.
        gpio.SetPower(2, false);
        assertEquals(List.of(), changes);
        assertTrue(gpio.DevicePower(2));

        SataBench.SetGpioInput("wp=1 service=0 short=0 power=0xF");
        // wp=1 is read in by a working power query before failures are turned on.
        gpio.DevicePower(0);
        SataBench.SetGpioInput("wp=1 service=0 short=0 power=0xF fail=2");
        // The failing power query throws UnsupportedOperationException and leaves the
        // write-protect state read earlier at true.
        assertThrows(UnsupportedOperationException.class, () -> gpio.DevicePower(2));
        assertTrue(gpio.IsWriteProtectedSource());
        SataBench.SetGpioInput(INPUTS);
        // A power query with clean inputs resets write protect for later tests.
        gpio.DevicePower(0);
    }

    /** Each write error is followed by a good retry: no reload of the board. */
    @Test
    public void IsolatedWriteErrorsDoNotReloadTheBoard() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured into log with autoflush on, so the mediator's messages can be
        // searched afterwards.
        System.setErr(new PrintStream(log, true));
        try
        {
            for (int i = 0; i < 4; i++)
            {
                // A failing write followed at once by a clean one, four times over.
                SataBench.SetGpioInput(INPUTS + " fail=1");
                GPIOMediator.Instance().SetPower(2, true);
                SataBench.SetGpioInput(INPUTS);
                GPIOMediator.Instance().SetPower(2, true);
            }
        }
        finally
        {
            // Restored in finally, so a failing call does not leave stderr redirected for other
            // tests.
            System.setErr(err);
        }
        // log is passed as the message, so a failure shows everything that was printed.
        assertFalse(log.toString().contains("Reloading GPIO"), log.toString());
    }

    @Test
    public void StopEndsTheLedThreads() throws Exception
    {
        // Creates the singleton first, so its threads are already in the snapshot.
        GPIOMediator.Instance();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A second, separate mediator is built and stopped; its threads are the only new ones to
        // wait on.
        new GPIOMediator().Stop();
        // Polls for up to about 2 s until every live pool- thread is one that existed before the
        // new mediator.
        for (int i = 0; i < 200 && !before.containsAll(PoolThreads()); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(before.containsAll(PoolThreads()));
    }

    private static List<Thread> PoolThreads()
    {
        // pool- is the name prefix of threads made by the default executor thread factory.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).toList();
    }
}

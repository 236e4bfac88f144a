package DalmeTix.GPIO;

/**
 * Interface to handle user operations on gpio keyboard.
 */
public interface GPIOEventHandler {

    /**
     * Handle power state change.
     *
     * @param channelIndex Channel index.
     * @param isOn         True - if port is ON; false - if port is OFF
     */
    void OnPowerChange(int channelIndex, boolean isOn);

    /**
     * Test, if specified channel is busy.
     *
     * @param channelIndex Channel index.
     * @return Result of test.
     */
    boolean IsChannelBusy(int channelIndex);
}

/*
 * Drives a USB GPIO board through the Native bulk write and read calls, exposed as one shared
 * instance. Each request is a 16-byte array: signature bytes, a version byte, a command byte at
 * index 4, a feature byte at index 5, and payload after that. RunServerCommand writes the array
 * and then reads the reply back into the same array. Hooks after each write and read keep cached
 * power state, fire handler callbacks and track the write-protect flag. Four background tasks keep
 * each channel's LED in step with the handler's busy test, and server commands wait while the
 * client-operation flag is set.
 */
package DalmeTix.GPIO;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import Communication.BinaryDataFormatter;

import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GPIO Mediator
 */
public final class GPIOMediator {
    private static final int DISKSENSE_GPIO_VENDOR_ID = 0xA71A;
    /**
     * Product ID
     */
    public static final int DISKSENSE_GPIO_PRODUCT_ID = 0xF320;

    /**
     * Under the USB standard, bit 7 set in an endpoint address marks an IN (device-to-host)
     * endpoint, so endpoint 1 is read through 0x81 and written through 0x1.
     */
    private static final int READ_ENDPOINT_1 = 0x81;
    private static final int WRITE_ENDPOINT_1 = 0x1;

    /**
     * Every command starts with these two bytes at indexes 0 and 1.
     */
    private static final char GPIO_FIRST_SIGN = 'G';
    private static final char GPIO_SECOND_SIGN = 'C';

    /**
     * Placed at index 4 to tell a query from a change.
     */
    private static final byte GET_FEATURE_COMMAND = 0x3;
    private static final byte SET_FEATURE_COMMAND = 0x4;

    /**
     * SBV Command to retrieve power feature byte code
     */
    protected static final byte POWER_FEATURE = 0x0;

    /**
     * Only used in 4 port  boards
     */
    protected static final byte POWER2_FEATURE = 0x9;


    /**
     * GPIO Command to retrieve Diskence feture state byte code
     */
    protected static final byte BUTTON_FEATURE = 0x4;

    /**
     * Unit-state replies carry the write-protect bit in byte 6, per-channel power bits in byte 7
     * and the circuit check in byte 9.
     */
    private static final byte UNIT_STATE_COMMAND = 12;

    /**
     * Feature codes go at index 5 of a set command.
     */
    private static final byte UNIT_READY_FEATURE = 14;
    private static final byte SERVICE_BUTTON_FEATURE = 15;
    private static final byte CHANGE_POWER_FEATURE = 16;
    private static final byte CHANGE_LED_FEATURE = 17;

    private static final int DEFAULT_GPIO_TIMEOUT = 1000;
    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;
    /**
     * Both requests and replies are this size, and RunWithRetry and SetOperationLed treat a byte
     * count equal to command.length as success.
     */
    private static final int FEATURE_COMMAND_SIZE = 16;
    /**
     * A reload happens on the third negative write in a row, because the count must exceed this
     * value.
     */
    private static final int MAX_CONSECUTIVE_ERROR_COUNT = 2;

    /**
     * Channel count.
     */
    public static final int CHANNEL_COUNT = 4;

    /**
     * Built during class initialization, so native setup and the LED tasks start as soon as the
     * class is first used.
     */
    private static final GPIOMediator __Instance = new GPIOMediator();
    /**
     * Set only by Initialize. While it is false, writes retry initialization and reads throw.
     */
    private boolean __IsInitialized;
    private volatile boolean __IsStopped;

    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();
    /**
     * Serializes every native bulk call, whichever thread makes it.
     */
    private final Object __OperationLock;
    /**
     * Server commands spin in EnableServerOperationPerforming while this flag is true.
     */
    private volatile boolean __IsClientOperationPerforming;
    private volatile boolean __IsServerOperationPerforming;
    private final Object __ServerClientOperationLock;
    /**
     * Counts negative BulkWrite results in a row. It is reset by a successful write or by a
     * reload.
     */
    private int __ConsecutiveErrors;
    /**
     * Makes the not-initialized message log once per Initialize call instead of on every write.
     */
    private boolean __IsInitializationErrorLogged;
    private volatile boolean __IsWriteProtectedSource;
    /**
     * Stays null until AttachEventHander is called. While it is null, the LED tasks and power
     * callbacks do nothing.
     */
    private GPIOEventHandler __EventHandler;

    /**
     * Holds the last power state requested for each channel. All four channels start off, and
     * AfterUsbBulkWrite updates the map.
     */
    private final ConcurrentMap<Integer, Boolean> __ChannelToPowerState;
    /**
     * Holds the last LED state the device confirmed, so SetOperationLed sends a command only when
     * the state changes.
     */
    private final ConcurrentMap<Integer, Boolean> __ChannelToLedState;

    /**
     * Lends 16-byte buffers for LED and power commands, and the callers return them with Free.
     */
    private final ByteArrayPool __ByteArrayPool = new ByteArrayPool();
    private final ExecutorService __LedThreadPool;


    public GPIOMediator() {
        __OperationLock = new Object();
        __ServerClientOperationLock = new Object();

        __ChannelToPowerState = new MapMaker().initialCapacity(CHANNEL_COUNT).makeMap();
        for (int i = 0; i < CHANNEL_COUNT; ++i) {
            __ChannelToPowerState.put(i, false);
        }

        __ChannelToLedState = new MapMaker().initialCapacity(CHANNEL_COUNT).makeMap();
        for (int i = 0; i < CHANNEL_COUNT; ++i) {
            __ChannelToLedState.put(i, false);
        }

        // One thread per channel, because each task runs an endless polling loop.
        __LedThreadPool = Executors.newFixedThreadPool(CHANNEL_COUNT);

        // Flags are cleared before initialization and the LED tasks start last. Failures are only
        // logged, so creating the singleton never throws.
        try {
            SetServerOperationPerforming(false);
            SetClientOperationPerforming(false);
            Initialize();
            StartLedTasks();
        } catch (Throwable e) {
            AtolaLogger.WriteCritical(e);
        }
    }

    /**
     * Every 10 ms each task asks the handler whether its channel is busy and mirrors the answer on
     * the LED. Exceptions are logged and the loop goes on until Stop sets __IsStopped.
     */
    private void StartLedTasks() {
        for (int i = 0; i < CHANNEL_COUNT; ++i) {
            final int channelIndex = i;
            __LedThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    while (!__IsStopped) {
                        try {
                            if (__EventHandler != null) {
                                boolean enabled = __EventHandler.IsChannelBusy(channelIndex);
                                SetOperationLed(channelIndex, enabled);
                            }
                        } catch (Throwable e) {
                            AtolaLogger.Write(e);
                        }
                        Helper.ThreadSleep(10L);
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the instance, which is also the monitor of RunServerCommand, so a reload
     * cannot interleave with a command round trip. A native result of 0 counts as success.
     */
    private synchronized void Initialize() {
        int result = Native.Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        __IsInitialized = result == 0;
        __IsInitializationErrorLogged = false;
    }

    /**
     * Builds a get-feature query. Bytes 6 to 15 are cleared.
     */
    private byte[] CreateFeatureCommand(byte featureId) {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        UpdateCommandFields(command, featureId);
        return command;
    }

    /**
     * Performs one write-then-read round trip at a time, and the reply overwrites command. The
     * returned value is the read count, and finally clears the server flag even when the read
     * throws.
     */
    private synchronized int RunServerCommand(byte[] command) {
        try {
            EnableServerOperationPerforming();
            UsbBulkWrite(DISKSENSE_GPIO_PRODUCT_ID, WRITE_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
            return UsbBulkRead(DISKSENSE_GPIO_PRODUCT_ID, READ_ENDPOINT_1, command, FEATURE_COMMAND_SIZE, DEFAULT_GPIO_TIMEOUT);
        } finally {
            SetServerOperationPerforming(false);
        }
    }

    /**
     * Polls with a short sleep until no client operation is flagged, then marks the server as
     * busy.
     */
    private void EnableServerOperationPerforming() {
        while (__IsClientOperationPerforming) {
            Helper.ThreadSleep(0L, 100000);
        }
        SetServerOperationPerforming(true);
    }

    /**
     * Checks only the feature byte at index 5.
     */
    private boolean IsPowerCommand(byte[] bytes) {
        return bytes != null && bytes[5] == CHANGE_POWER_FEATURE;
    }

    /**
     * Byte 2 is left as zero, byte 3 is set to 1, and all bytes after the feature byte are zeroed.
     */
    private void UpdateCommandFields(byte[] command, byte featureId) {
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = GET_FEATURE_COMMAND;
        command[5] = featureId;
        for (int i = 6; i < FEATURE_COMMAND_SIZE; ++i) {
            command[i] = 0;
        }
    }

    /**
     * jniResult holds a 4-byte size, then the data, then the read result. For a size of 16, bytes
     * 4 to 19 are copied into bytes, and the result is read after the cursor skips that data. The
     * formatter is shared, so it is locked and reinitialized for the next call.
     */
    private int GetResults(byte[] jniResult, byte[] bytes) {
        synchronized (__Formatter) {
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);
            __Formatter.IncreaseDeserializationCursor(arraySize);
            int result = __Formatter.TakeIntegerBytes(jniResult);
            __Formatter.Reinitialize();
            return result;
        }
    }

    private byte[] SetFeatureCommand(byte featureCode) {
        return SetFeatureCommand(featureCode, false);
    }

    /**
     * Unlike UpdateCommandFields, this leaves bytes 6 to 15 as they are, and callers fill in the
     * payload.
     */
    private byte[] SetFeatureCommand(byte featureCode, boolean allocateArrayInPool) {
        byte[] command = allocateArrayInPool ? __ByteArrayPool.Allocate(FEATURE_COMMAND_SIZE) : new byte[FEATURE_COMMAND_SIZE];

        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = featureCode;

        return command;
    }

    /**
     * After a round trip, index 6 holds the device's reply value.
     */
    private byte GetCommandResult(byte[] command) {
        return command[6];
    }

    /**
     * Retries once when the count is short and returns the second count either way.
     */
    private int RunWithRetry(byte[] command) {
        int byteCount = RunServerCommand(command);
        if (byteCount != command.length) {
            byteCount = RunServerCommand(command);
        }
        return byteCount;
    }

    private byte[] GetUnitState() {
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = UNIT_STATE_COMMAND;

        if (RunWithRetry(command) != command.length) {
            throw new UnsupportedOperationException("Unable to read GPIO unit state");
        }
        return command;
    }

    /**
     * Each channel is one bit of reply byte 7. For example, a byte 7 of 0b0101 means channels 0
     * and 2 are on.
     */
    private boolean IsPowerOn(int channelIndex) {
        if (channelIndex < 0 || channelIndex > 3) {
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");
        }

        byte[] executedCommand = GetUnitState();
        return ((executedCommand[7] >> channelIndex) & 1) == 1;
    }

    /**
     * Payload: byte 6 is the channel, byte 7 the bits to clear and byte 8 the bits to set. Turning
     * on clears 0 and sets 2, and turning off does the reverse. The cache changes only after a
     * full-size reply, so a failed attempt is retried on the next poll.
     */
    public void SetOperationLed(int channelIndex, boolean value) {
        if (value == __ChannelToLedState.get(channelIndex)) {
            return;
        }

        byte[] cmd = SetFeatureCommand(CHANGE_LED_FEATURE, true);
        byte clearState = (byte) (value ? 0 : 2);
        byte setState = (byte) (value ? 2 : 0);

        cmd[6] = (byte) channelIndex;
        cmd[7] = clearState;
        cmd[8] = setState;
        if (RunWithRetry(cmd) == cmd.length) {
            __ChannelToLedState.put(channelIndex, value);
        }
        __ByteArrayPool.Free(cmd);
    }

    /**
     * Get GPIO singleton
     */
    public static final GPIOMediator Instance() {
        return __Instance;
    }

    /**
     * Performs BulkWrite command.
     *
     * @param gpioProductId GPIO Product   id
     * @param endPoint      End point code
     * @param bytes         Bytes to write
     * @param size          Size of command
     * @param timeOut       Operation Timeout in miliseconds .
     * @return Number of actual bytes written.
     */
    public final int UsbBulkWrite(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        // Logs once, tries to initialize again and returns -1. The read that RunServerCommand then
        // performs throws unless that retry succeeded.
        if (!__IsInitialized) {
            if (!__IsInitializationErrorLogged) {
                AtolaLogger.WriteCritical("Unable to do GPIO writing. GPIO is not initialized");
                __IsInitializationErrorLogged = true;
            }
            Initialize();
            return -1;
        }

        int result;
        synchronized (__OperationLock) {
            result = Native.BulkWrite(gpioProductId, endPoint, bytes, size, timeOut);
        }

        // After a third consecutive failure the native layer is reinitialized and the count
        // restarts.
        if (result < 0) {
            ++__ConsecutiveErrors;
            if (__ConsecutiveErrors > MAX_CONSECUTIVE_ERROR_COUNT) {
                AtolaLogger.WriteWarning("Reloading GPIO...");
                Initialize();
                __ConsecutiveErrors = 0;
            }
        } else {
            __ConsecutiveErrors = 0;
            AfterUsbBulkWrite(bytes);
        }

        return result;
    }


    /**
     * Performs BulkRead command.
     *
     * @param gpioProductId GPIO Product   id
     * @param endPoint      End point code
     * @param bytes         Bytes to write
     * @param size          Size of command
     * @param timeOut       Operation Timeout in miliseconds .
     * @return Number of actual bytes read.
     */
    public final int UsbBulkRead(int gpioProductId, int endPoint, byte[] bytes, int size, int timeOut) {
        // Reads throw instead of retrying initialization as writes do.
        if (!__IsInitialized) {
            throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");
        }

        byte[] jniResult;
        synchronized (__OperationLock) {
            jniResult = Native.BulkRead(gpioProductId, endPoint, bytes, size, timeOut);
        }

        // Captured before GetResults overwrites bytes with the reply.
        byte commandType = bytes[4];
        int result = GetResults(jniResult, bytes);
        // The hook runs only on a full-size read.
        if (result == size) {
            AfterUsbBulkRead(bytes, commandType);
        }
        return result;
    }

    /**
     * Uses the requested state, not a reply from the device. OnPowerChange fires only on a real
     * transition, and the cache is updated even when no handler is attached.
     */
    private void AfterUsbBulkWrite(byte[] bytes) {
        if (IsPowerCommand(bytes)) {
            boolean isOn = bytes[7] == 1;
            int channelIndex = bytes[6];
            if (__EventHandler != null) {
                if (isOn && !__ChannelToPowerState.get(channelIndex)) {
                    __EventHandler.OnPowerChange(channelIndex, true);
                } else if (!isOn && __ChannelToPowerState.get(channelIndex)) {
                    __EventHandler.OnPowerChange(channelIndex, false);
                }
            }
            __ChannelToPowerState.put(channelIndex, isOn);
        }
    }


    /**
     * Sets "Unit Ready" light
     *
     * @param isReady - light should be enabled?
     */
    public void SetUnitReady(boolean isReady) {
        // Sent once, without a retry, and the byte count is ignored.
        byte[] command = new byte[FEATURE_COMMAND_SIZE];
        command[0] = GPIO_FIRST_SIGN;
        command[1] = GPIO_SECOND_SIGN;
        command[3] = 1;
        command[4] = SET_FEATURE_COMMAND;
        command[5] = UNIT_READY_FEATURE;
        command[6] = (byte) (isReady ? 1 : 0);
        RunServerCommand(command);
    }

    /**
     * Gets is client operation performing
     */
    public final boolean IsClientOperationPerforming() {
        return __IsClientOperationPerforming;
    }

    /**
     * Sets is client operation performing.
     */
    public final void SetClientOperationPerforming(boolean value) {
        __IsClientOperationPerforming = value;
    }

    /**
     * Gets is server operation performing.
     */
    public final boolean IsServerOperationPerforming() {
        return __IsServerOperationPerforming;
    }

    /**
     * Sets is server operation performing.
     */
    public final void SetServerOperationPerforming(boolean value) {
        __IsServerOperationPerforming = value;
    }

    /**
     * Stops GPIO mediator.
     */
    public void Stop() {
        // The stop flag ends the LED loops. shutdown accepts no new tasks and leaves running ones
        // to finish, and then the native handle is closed.
        __IsStopped = true;
        __LedThreadPool.shutdown();
        Native.Close(DISKSENSE_GPIO_PRODUCT_ID);
    }

    /**
     * Determines, if GPIO mediator is initialized
     */
    public boolean IsInitialized() {
        return __IsInitialized;
    }

    /**
     * Gets Server client operation lock.
     */
    public final Object ServerClientOperationLock() {
        return __ServerClientOperationLock;
    }

    /**
     * Get is source device read-only export
     */
    public final boolean IsWriteProtectedSource() {
        return __IsWriteProtectedSource;
    }

    /**
     * Resets any running operations.
     */
    public void ResetOperations() {
        SetClientOperationPerforming(false);
        SetServerOperationPerforming(false);
    }

    /**
     * Return true if revivery button was pressed in time power was plugged.
     */
    public boolean HardResetButtonPressed() {
        // The byte count of the round trip is not checked. A reply byte 6 of 1 means pressed.
        byte[] cmd = CreateFeatureCommand(SERVICE_BUTTON_FEATURE);
        RunServerCommand(cmd);
        byte result = GetCommandResult(cmd);
        return result == 1;
    }

    /**
     * Test for USB power.
     */
    public boolean SourceDevicePower() {
        return IsPowerOn(0);
    }


    /**
     * Test if power are on for the supplied channelIndex
     *
     * @param channelIndex - int 0-3
     */
    public boolean DevicePower(int channelIndex) {
        return IsPowerOn(channelIndex);
    }

    /**
     * Sets source device power.
     *
     * @param value - Value to set.
     */
    public void SetSourceDevicePower(boolean value) {
        SetPower(0, value);
    }


    /**
     * Sets port  device power.
     *
     * @param channelIndex - Port Number index. 0-3
     * @param value        - Value to set.
     */
    public void SetPower(int channelIndex, boolean value) {
        if (channelIndex < 0 || channelIndex > 3) {
            throw new IllegalArgumentException("channelIndex < 0 || channelIndex > 3");
        }

        // Channel goes in byte 6 and on/off in byte 7, the same bytes AfterUsbBulkWrite reads to
        // update the power cache.
        byte[] cmd = SetFeatureCommand(CHANGE_POWER_FEATURE, true);
        cmd[6] = (byte) channelIndex;
        cmd[7] = (byte) (value ? 1 : 0);

        RunWithRetry(cmd);
        __ByteArrayPool.Free(cmd);
    }

    /**
     * Attach event handler.
     *
     * @param handler Handler to attach.
     */
    public void AttachEventHander(GPIOEventHandler handler) {
        __EventHandler = handler;
    }


    /**
     * @return 0 if no error, 1 if there is short ciruit
     */

    public byte GetCheckCircuit() {
        // Reads byte 9 of the unit-state reply.
        byte[] unitState = GetUnitState();
        return unitState[9];
    }


    /**
     * commandType comes from the request, because bytes now holds the reply. Bit 0 of reply byte 6
     * sets the write-protect flag.
     */
    private void AfterUsbBulkRead(byte[] bytes, byte commandType) {
        if (commandType == UNIT_STATE_COMMAND) {
            __IsWriteProtectedSource = (bytes[6] & 1) == 1;
        }
    }
}

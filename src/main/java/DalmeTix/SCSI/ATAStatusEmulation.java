/*
 * Maintains an emulated ATA status byte whose busy, ready and error bits are set and cleared
 * independently by the setters. Clear resets only the status byte, leaving the error byte
 * untouched.
 */
package DalmeTix.SCSI;

public class ATAStatusEmulation {
    /**
     * 0x50 sets two bits (0x40 and 0x10), so SetReady(false) clears both of them.
     */
    private final static byte READY_STATUS = 0x50;
    private final static byte BUSY_STATUS = (byte)0x80;
    private final static byte ERROR_STATUS = 0x01;
    private byte __StatusByte;
    private byte __ErrorByte;

    public void SetBusy(boolean value) {
        if (value)
            __StatusByte |= BUSY_STATUS;
        else
            __StatusByte &= ~BUSY_STATUS;
    }

    public void SetReady(boolean value) {
        if (value)
            __StatusByte |= READY_STATUS;
        else
            __StatusByte &= ~READY_STATUS;
    }

    public void SetError(boolean value) {
        if (value)
            __StatusByte |= ERROR_STATUS;
        else
            __StatusByte &= ~ERROR_STATUS;
    }

    public byte StatusByte() {
        return __StatusByte;
    }

    public byte ErrorByte() {
        return __ErrorByte;
    }

    public void Clear() {
        __StatusByte = 0x00;
    }
}

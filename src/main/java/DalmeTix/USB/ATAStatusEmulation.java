/*
 * Holds an emulated ATA status byte whose busy, ready and error bits are set or cleared
 * independently.
 */
package DalmeTix.USB;

public class ATAStatusEmulation
{
    /**
     * Ready sets bits 6 and 4 together, and clearing ready clears both of them.
     */
    private static final byte READY_STATUS = (byte)0x50;    //(byte)0b01010000
    private static final byte  BUSY_STATUS = (byte)0x80;    //(byte)0b10000000
    private static final byte  ERROR_STATUS = (byte)0x01;   //(byte)0b00000001

    private byte __StatusByte ;
    private byte __ErrorByte;

    public void SetBusy(boolean value)
    {
        if (value)
            __StatusByte |= BUSY_STATUS;
        else
            __StatusByte &= (BUSY_STATUS ^ (byte) 0b11111111);
    }

    public void SetReady(boolean value)
    {
        if (value)
            __StatusByte |= READY_STATUS;
        else
            __StatusByte &= (READY_STATUS ^ (byte) 0b11111111);
    }

    public void SetError(boolean value)
    {
        if (value)
            __StatusByte |= ERROR_STATUS;
        else
            __StatusByte &= (ERROR_STATUS ^ (byte) 0b11111111);
    }

    public byte StatusByte()
    {
        return __StatusByte;
    }

    public byte ErrorByte()
    {
        return __ErrorByte;
    }

    public void Clear()
    {
        // Only the status byte is reset; the error byte keeps its value.
        __StatusByte = 0;
    }

}

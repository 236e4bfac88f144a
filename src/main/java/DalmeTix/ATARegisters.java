/*
 * Holds nine register bytes indexed by IDERegister ordinal, plus a bit mask recording which
 * registers were set.
 */
package DalmeTix;

import DalmeTix.Enums.IDERegister;

public class ATARegisters
{
    private byte[] __Regs;
    private short __RegsMask;

    public ATARegisters()
    {
        __Regs= new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        __RegsMask= 0;
    }

    /**
     * Keeps the given array and mask as they are; the array length is not checked, so Get or Set
     * past its end throws.
     */
    public ATARegisters(byte[] regs, short mask)
    {
        if (regs == null) {
            throw new IllegalArgumentException("regs");
        }
        __Regs = regs;
        __RegsMask= mask;
    }

    public byte Get(IDERegister reg) {
        return __Regs[reg.ordinal()];
    }

    public void Set(IDERegister reg, byte value) {
        __Regs[reg.ordinal()] = value;
        // Bit n marks register ordinal n as set; setting a register again keeps its bit set.
        __RegsMask |= (1 << reg.ordinal());
    }

    public void Set(IDERegister reg, int value) {
        Set(reg, (byte)value);
    }

    public short GetRegMask() {
        return __RegsMask;
    }

    /**
     * Keeps mask bits 1..7, drops bit 0 and moves bit 8 into bit 0. Example: 0x181 & 0xfe = 0x80,
     * and bit 8 is set, so the result is 0x81.
     */
    public byte DriveMateCompatibleRegMask() {
        byte mask = (byte)(__RegsMask & 0xfe); //mask bits 1..7
        if((__RegsMask & 0x100) == 0x100) //mask bit 8 is moved to bit 0
        {
            mask |= 0x01;
        }
        return mask;
    }
}

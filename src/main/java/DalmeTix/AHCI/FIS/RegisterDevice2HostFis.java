/*
 * Decodes a 20-byte Register Device to Host frame into immutable fields in one pass of the
 * inherited cursor from byte 0. The constructor reads the type byte and splits the second byte
 * into port and flag bits. It then takes the next twelve bytes one at a time in frame order and
 * ends with six reserved bytes, so the cursor lands exactly on 20. Getters return only what the
 * constructor stored, and toString formats the status, device, LBA and count bytes.
 */
package DalmeTix.AHCI.FIS;

/**
 * Register Device to Host FIS.
 */
public class RegisterDevice2HostFis extends BaseFis
{
    //
    // Constant size as in specification.
    //
    public static final int LENGTH = 20;
    //
    // FIS type.
    //
    public static final byte TYPE = 0x34;
    //
    // Fields of the FIS.
    //
    private final byte __FisType;
    /**
     * Fields are declared in the order the constructor reads them; Pmport through Reserved1 all
     * come from the single second byte.
     */
    private final byte __Pmport;
    private final byte __Reserved0;
    private final byte __InterruptBit;
    private final byte __Reserved1;
    private final byte __Status;
    private final byte __Error;
    private final byte __Lba0;
    private final byte __Lba1;
    private final byte __Lba2;
    private final byte __Device;
    private final byte __Lba3;
    private final byte __Lba4;
    private final byte __Lba5;
    private final byte __Reserved2;
    private final byte __CountLow;
    private final byte __CountHigh;
    private final byte[] __Reserved3;
    //
    // `registerFis` must be large exactly as `RegisterDevice2HostFis.LENGTH`.
    //
    public RegisterDevice2HostFis(final byte[] registerFis)
    {
        super(registerFis);
        __FisType = this.TakeByte(registerFis);
        byte pmPortAndFlags = TakeByte(registerFis);
        // First 4 bits form the PM port.
        __Pmport = (byte)(pmPortAndFlags & 0x0F);
        // Unlike the other flags, bits 4 and 5 are masked but not shifted down, so this holds
        // 0x00, 0x10, 0x20 or 0x30 rather than 0 or 1.
        __Reserved0 = (byte)(pmPortAndFlags & 0x30);
        // Shift binds tighter than &, so this is (flags >> 6) & 1; for flags 0x4A the port is
        // 0x0A, this bit is 1 and bit 7 is 0.
        __InterruptBit = (byte)(pmPortAndFlags >> 6 & 0x01);
        // A byte is sign-extended before shifting, so 0x80 becomes -1 after >> 7, and the & 0x01
        // mask brings it back to 1.
        __Reserved1 = (byte)(pmPortAndFlags >> 7 & 0x01);
        __Status = TakeByte(registerFis);
        __Error = TakeByte(registerFis);
        __Lba0 = TakeByte(registerFis);
        __Lba1 = TakeByte(registerFis);
        __Lba2 = TakeByte(registerFis);
        __Device = TakeByte(registerFis);
        __Lba3 = TakeByte(registerFis);
        __Lba4 = TakeByte(registerFis);
        __Lba5 = TakeByte(registerFis);
        __Reserved2 = TakeByte(registerFis);
        __CountLow = TakeByte(registerFis);
        __CountHigh = TakeByte(registerFis);
        // These six bytes, after the 14 already taken, make up the full 20; TakeBytes draws this
        // array from LargeByteArrayPool instead of allocating it here.
        __Reserved3 = TakeBytes(registerFis, 6);
    }
    //
    // Length of the FIS array.
    //
    @Override
    protected  int Length()
    {
        return LENGTH;
    }
    //
    // FIS type field.
    //
    public byte FisType()
    {
        return __FisType;
    }
    //
    // PM port field.
    //
    public byte Pmport()
    {
        return __Pmport;
    }
    //
    // Interrupt bit field.
    //
    public byte InterruptBit()
    {
        return __InterruptBit;
    }
    //
    // Status field.
    //
    public byte Status()
    {
        return __Status;
    }
    //
    // Error field.
    //
    public byte Error()
    {
        return __Error;
    }
    //
    // Lba0 field.
    //
    public byte Lba0()
    {
        return __Lba0;
    }
    //
    // Lba1 field.
    //
    public byte Lba1()
    {
        return __Lba1;
    }
    //
    // Lba2 field.
    //
    public byte Lba2()
    {
        return __Lba2;
    }
    //
    // Device field.
    //
    public byte Device()
    {
        return __Device;
    }
    //
    // Lba3 field.
    //
    public byte Lba3()
    {
        return __Lba3;
    }
    //
    // Lba4 field.
    //
    public byte Lba4()
    {
        return __Lba4;
    }
    //
    // Lba5 field.
    //
    public byte Lba5()
    {
        return __Lba5;
    }
    //
    // CountLow field.
    //
    public byte CountLow()
    {
        return __CountLow;
    }
    //
    // CountHigh field.
    //
    public byte CountHigh()
    {
        return __CountHigh;
    }
    //
    // To string conversion.
    //
    @Override
    public String toString()
    {
        // Bytes are formatted with %d as signed decimals, so a status of 0xD0 prints as -48.
        String result =
                String.format("[D2H] Status: %dh, Device: %d, L0: %d, L1: %d, L2: %d, L3: %d, L4: %d, " +
                                "L5: %d, CL: %d, CH: %d",
                        Status(),
                        Device(),
                        Lba0(),
                        Lba1(),
                        Lba2(),
                        Lba3(),
                        Lba4(),
                        Lba5(),
                        CountLow(),
                        CountHigh());
        return result;
    }
}

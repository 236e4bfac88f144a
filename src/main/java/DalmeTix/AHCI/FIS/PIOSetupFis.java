package DalmeTix.AHCI.FIS;

import Common.Helper;

/**
 * PIO Setup Device to Host FIS.
 */
public class PIOSetupFis extends BaseFis
{
    //
    // Constant size constant as in specification.
    //
    public static final int LENGTH = 20;
    //
    // Type of the FIS.
    //
    public static final byte TYPE = 0x5F;
    //
    // Fields of the FIS.
    //
    private final byte __FisType;
    private final byte __Pmport;
    private final byte __Reserved0;// Not used.
    private final byte __Direction;
    private final byte __InterruptBit;
    private final byte __Reserved1;// Not used.
    private final byte __Status;
    private final byte __Error;
    private final byte __Lba0;
    private final byte __Lba1;
    private final byte __Lba2;
    private final byte __Device;
    private final byte __Lba3;
    private final byte __Lba4;
    private final byte __Lba5;
    private final byte __Reserved2;// Not used.
    private final byte __CountLow;
    private final byte __CountHigh;
    private final byte __Reserved3;// Not used.
    private final byte __EndStatus;
    private final short __TransferCount;
    private final byte[] __Reserved4;
    //
    // `pioSetupFis` must be large exactly as `PIOSetupFis.LENGTH`.
    //
    public PIOSetupFis(final byte[] pioSetupFis)
    {
        // The layout is type, flags, status, error, LBA 0-2, device, LBA 3-5, reserved, count
        // low/high, reserved, end status, 2-byte transfer count and 2 reserved bytes. That is 20
        // bytes, matching LENGTH.
        super(pioSetupFis);
        // Byte 0 is stored as read and is not compared with TYPE.
        __FisType = TakeByte(pioSetupFis);
        byte pmPortAndFlags = TakeByte(pioSetupFis);
        // Setting initial 4 bits to form PM Port.
        __Pmport = (byte)(pmPortAndFlags & 0x0f);
        // Reserved bit (index 4).
        __Reserved0 = (byte)((pmPortAndFlags >> 4) & 0x01);
        // Direction bit (index 5).
        __Direction = (byte)((pmPortAndFlags >> 5) & 0x01);
        // Interrupt bit (index 6).
        __InterruptBit = (byte)((pmPortAndFlags >> 6) & 0x01);
        // Reserved bit (index 7).
        __Reserved1 = (byte)((pmPortAndFlags >> 7) & 0x01);
        __Status = TakeByte(pioSetupFis);
        __Error = TakeByte(pioSetupFis);
        __Lba0 = TakeByte(pioSetupFis);
        __Lba1 = TakeByte(pioSetupFis);
        __Lba2 = TakeByte(pioSetupFis);
        __Device = TakeByte(pioSetupFis);
        __Lba3 = TakeByte(pioSetupFis);
        __Lba4 = TakeByte(pioSetupFis);
        __Lba5 = TakeByte(pioSetupFis);
        __Reserved2 = TakeByte(pioSetupFis);
        __CountLow = TakeByte(pioSetupFis);
        __CountHigh = TakeByte(pioSetupFis);
        __Reserved3 = TakeByte(pioSetupFis);
        __EndStatus = TakeByte(pioSetupFis);
        // Bytes 16-17 are decoded by Helper.ConvertToShort in that helper's byte order. The pooled
        // array returned by TakeBytes is not kept.
        __TransferCount = Helper.ConvertToShort(TakeBytes(pioSetupFis, 2));
        __Reserved4 = TakeBytes(pioSetupFis, 2);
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
    // Field getters.
    //
    // Type of the FIS.
    //
    public byte FisType()
    {
        return __FisType;
    }
    //
    // PM Port (first 4 bits).
    //
    public byte Pmport()
    {
        return __Pmport;
    }
    //
    // Direction bit.
    //
    public byte Direction()
    {
        return __Direction;
    }
    //
    // Interrupt bit.
    //
    public byte InterruptBit()
    {
        return __InterruptBit;
    }
    //
    // Status of the FIS.
    //
    public byte Status()
    {
        return __Status;
    }
    //
    // Error status of FIS.
    //
    public byte Error()
    {
        return __Error;
    }
    //
    // First LBA parameter.
    //
    public byte Lba0()
    {
        // LBA and count getters return signed bytes, so stored values above 0x7F come back
        // negative.
        return __Lba0;
    }
    //
    // Second LBA parameter.
    //
    public byte Lba1()
    {
        return __Lba1;
    }
    //
    // Third LBA parameter.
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
    // Fourth LBA parameter.
    //
    public byte Lba3()
    {
        return __Lba3;
    }
    //
    // Fifth LBA parameter.
    //
    public byte Lba4()
    {
        return __Lba4;
    }
    //
    // Sixth LBA parameter.
    //
    public byte Lba5()
    {
        return __Lba5;
    }
    //
    // Count parameter (first 8 bits).
    //
    public byte CountLow()
    {
        // To combine the count, mask both bytes: (CountHigh & 0xFF) << 8 | (CountLow & 0xFF). For
        // example, high 0x02 and low 0x10 give 528.
        return __CountLow;
    }
    //
    // Count parameter (higher 8 bits).
    //
    public byte CountHigh()
    {
        return __CountHigh;
    }
    //
    // End status.
    //
    public byte EndStatus()
    {
        return __EndStatus;
    }
}

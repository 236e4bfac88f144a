package DalmeTix.AHCI.FIS;

/**
 * DMA Setup Host FIS.
 */
public class DMASetupFis extends BaseFis
{
    //
    // Constant length.
    //
    public static final int LENGTH = 28;
    //
    // Fields of the FIS.
    //
    private final byte __FisType;
    private final byte __Pmport;
    private final byte __Reserved0;
    private final byte __Direction;
    private final byte __InterruptBit;
    private final byte __AutoActivate;
    private final byte[] __Reserved1;
    private final long __DMABufferId;
    private final int __Reserved2;
    private final int __DMABufferOffset;
    private final int __TransferCount;
    private final int __Reserved3;
    //
    // `dmaSetupFis` must be large exactly as `DMASetupFis.LENGTH`.
    //
    public DMASetupFis(final byte[] dmaSetupFis)
    {
        // Reads add up to 1+1+2+8+4+4+4+4 = 28 = LENGTH, so the cursor ends exactly at the end of
        // the array.
        super(dmaSetupFis);
        __FisType = TakeByte(dmaSetupFis);
        // Byte 1 holds the port in bits 0-3, then one flag per bit 4-7. For example, 0xA3 gives
        // port 3, reserved 0, direction 1, interrupt 0 and auto activate 1.
        final byte pmPortAndFlags = TakeByte(dmaSetupFis);
        // Setting first 4 bits to the `pmport` field.
        __Pmport = (byte)(pmPortAndFlags & 0x0f);
        __Reserved0 = (byte)((pmPortAndFlags >> 4) & 0x01);
        __Direction = (byte)((pmPortAndFlags >> 5) & 0x01);
        __InterruptBit = (byte)((pmPortAndFlags >> 6) & 0x01);
        // The byte is sign-extended to int before the shift. The mask keeps one bit, so negative
        // bytes still give 0 or 1.
        __AutoActivate = (byte)((pmPortAndFlags >> 7) & 0x01);
        __Reserved1 = TakeBytes(dmaSetupFis, 2);
        __DMABufferId = TakeLongBytes(dmaSetupFis);
        __Reserved2 = TakeIntegerBytes(dmaSetupFis);
        __DMABufferOffset = TakeIntegerBytes(dmaSetupFis);
        __TransferCount = TakeIntegerBytes(dmaSetupFis);
        __Reserved3 = TakeIntegerBytes(dmaSetupFis);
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
    // FIS type.
    //
    public byte FisType()
    {
        return __FisType;
    }
    //
    // PM Port.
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
    // Auto activate bit.
    //
    public byte AutoActivate()
    {
        return __AutoActivate;
    }
    //
    // DMA buffer identifier.
    //
    public long DMABufferId()
    {
        return __DMABufferId;
    }
    //
    // DMA buffer offset.
    //
    public int DMABufferOffset()
    {
        return __DMABufferOffset;
    }
    //
    // Transfer count.
    //
    public int TransferCount()
    {
        return __TransferCount;
    }
}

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
        // Performing base constructor.
        super(dmaSetupFis);
        // Setting out fields. First one - FIS type.
        // Here we take next byte with cursor pushed further.
        __FisType = TakeByte(dmaSetupFis);
        // We take one byte again and divide it into 5 fields.
        final byte b5 = TakeByte(dmaSetupFis);
        // Setting first 4 bits to the `pmport` field.
        __Pmport = (byte)(b5 & 0x0f);
        // `b5` is shifted by 4, and bit 4 is extracted.
        __Reserved0 = (byte)((b5 >> 4) & 0x01);
        // `b5` is shifted by 5, and bit 5 is extracted.
        __Direction = (byte)((b5 >> 5) & 0x01);
        // `b5` is shifted by 6, and bit 6 is extracted.
        __InterruptBit = (byte)((b5 >> 6) & 0x01);
        // `b5` is shifted by 7, and bit 7 is extracted.
        __AutoActivate = (byte)((b5 >> 7) & 0x01);
        // Filling reserved field with next two bytes.
        __Reserved1 = TakeBytes(dmaSetupFis, 2);
        // Taking next long field from the array.
        __DMABufferId = TakeLongBytes(dmaSetupFis);
        // Reserved field 2.
        __Reserved2 = TakeIntegerBytes(dmaSetupFis);
        // Taking next integer field from the array.
        __DMABufferOffset = TakeIntegerBytes(dmaSetupFis);
        // Taking next integer field from the array.
        __TransferCount = TakeIntegerBytes(dmaSetupFis);
        // Reserved field 3.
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

package DalmeTix.AHCI.FIS;

/**
 * Representation of the Received FIS structure.
 */
public class ReceivedFis extends BaseFis
{
    //
    // Constant as in specification.
    //
    public static final int LENGTH = 256;
    //
    // Fields of the structure.
    //
    private final DMASetupFis __DmaSetupFis;
    private final byte[] __Padding0;
    private final PIOSetupFis __PioSetupFis;
    private final byte[] __Padding1;
    private final RegisterDevice2HostFis __RegisterFis;
    private final byte[] __Padding2;
    private final byte[] __SetDeviceBitsFis;// Do not need.
    private final byte[] __UnknownFis;// Do not need.
    private final byte[] __Reserved;
    //
    // `receivedFis` must be large exactly as `ReceivedFis.LENGTH`.
    //
    public ReceivedFis(final byte[] receivedFis)
    {
        // Offsets: DMA setup 0-27, pad 28-31, PIO setup 32-51, pad 52-63, register 64-83, pad
        // 84-87, set device bits 88-95, unknown 96-159, reserved 160-255. Each sub-FIS parses its
        // own copy with its own cursor.
        super(receivedFis);
        // DMA Setup Host FIS.
        byte[] dmaSetup = TakeFisBytes(receivedFis, DMASetupFis.LENGTH);
        __DmaSetupFis = new DMASetupFis(dmaSetup);
        __Padding0 = TakeBytes(receivedFis, 4);
        // PIO Setup Device to Host FIS.
        byte[] pioSetup = TakeFisBytes(receivedFis, PIOSetupFis.LENGTH);
        __PioSetupFis = new PIOSetupFis(pioSetup);
        __Padding1 = TakeBytes(receivedFis, 12);
        // Register Device to Host FIS.
        final byte[] registerFis = TakeFisBytes(receivedFis, RegisterDevice2HostFis.LENGTH);
        __RegisterFis = new RegisterDevice2HostFis(registerFis);
        __Padding2 = TakeBytes(receivedFis, 4);
        // Set Device Bits FIS.
        __SetDeviceBitsFis = TakeBytes(receivedFis, 8);
        // Unknown FIS.
        __UnknownFis = TakeBytes(receivedFis, 64);
        // Reserved to fill to the 256 FIS length.
        int reservedLength = LENGTH - __DeserializationCursor;
        // With the sizes above this is 256-160 = 96. If the earlier sizes grew past 256, it would
        // go negative and TakeBytes would throw.
        __Reserved = TakeBytes(receivedFis, reservedLength);
    }
    //
    // Takes next `length` bytes as a separate FIS array.
    //
    private byte[] TakeFisBytes(final byte[] fis, final int length)
    {
        // A fresh array of exactly length bytes is used because each sub-FIS constructor rejects
        // any other length. A null fis makes System.arraycopy throw NullPointerException.
        byte[] result = new byte[length];
        System.arraycopy(fis, __DeserializationCursor, result, 0, length);
        __DeserializationCursor += length;
        return result;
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
    // DMA Setup FIS.
    //
    public DMASetupFis DmaSetupFis()
    {
        return __DmaSetupFis;
    }
    //
    // PIO Setup FIS.
    //
    public PIOSetupFis PioSetupFis()
    {
        return __PioSetupFis;
    }
    //
    // Register FIS.
    //
    public RegisterDevice2HostFis RegisterFis()
    {
        return __RegisterFis;
    }
}

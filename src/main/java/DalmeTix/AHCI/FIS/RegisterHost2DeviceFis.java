package DalmeTix.AHCI.FIS;

import Common.Helper;

/**
 * Register Host to Device FIS.
 */
public class RegisterHost2DeviceFis extends BaseFis
{
    //
    // Constant as in specification.
    //
    public static final int LENGTH = 20;
    //
    // Constructor.
    //
    public RegisterHost2DeviceFis(final byte[] registerFis)
    {
        super(registerFis);
    }
    //
    // Command bit (highest bit of the second byte).
    //
    public byte CBit()
    {
        return (byte)((Array(0x01) >> 7) & 0x01);
    }
    //
    // Grabs command code.
    //
    public byte Command()
    {
        return Array(0x02);
    }
    //
    // Grabs LBA parameters from scattered bytes.
    //
    public long LBA()
    {
        // Rebuilding fragmented snippet into byte array and then into long.
        byte[] attentionPlease = { Array(0x04), Array(0x05),  Array(0x06),
                Array(0x08),  Array(0x09),  Array(0x0A) };
        long res = Helper.ConvertByteParamsToLong(attentionPlease);
        return res;
    }
    //
    // Grabs feature code.
    //
    public int Feature()
    {
        byte[] toReconstruct = { Array(0x03), Array(0x0B) };
        int result = Helper.ConvertByteParamsToInt(toReconstruct);
        return result;
    }
    //
    // Grabs sector counts.
    //
    public int SectorCount()
    {
         byte[] piece = { Array(0x0C), Array(0x0D) };
         int count = Helper.ConvertByteParamsToInt(piece);
         return count;
    }
    //
    // Access to device field.
    //
    public byte Device()
    {
        byte device = this.Array(0x07);
        return device;
    }
    //
    // Access to control field.
    //
    public byte Control()
    {
        byte control = this.Array(0x0F);
        return control;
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
    // Converting object to String.
    //
    public String toString()
    {
        String result = String.format("CBit: %x, Command: %xh, Feature: %d, LBA: %d, SectorCount: %d, " +
                        "Control: %d, Device: %d",
                CBit(),
                Command(),
                Feature(),
                LBA(),
                SectorCount(),
                Control(),
                Device());
        return result;
    }
}

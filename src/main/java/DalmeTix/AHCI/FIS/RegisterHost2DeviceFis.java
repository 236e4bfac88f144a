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
        // No fields are parsed here. Every getter reads the stored array on each call, so later
        // changes to the caller's array show up.
        super(registerFis);
    }
    //
    // Command bit (highest bit of the second byte).
    //
    public byte CBit()
    {
        // The int promotion sign-extends the byte. The mask keeps only bit 7, giving 0 or 1.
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
        // LBA bytes sit at 4-6 and 8-10 around the device byte at 7. They are passed in that
        // order, and Helper decides how they combine.
        byte[] lbaBytes = { Array(0x04), Array(0x05),  Array(0x06),
                Array(0x08),  Array(0x09),  Array(0x0A) };
        return Helper.ConvertByteParamsToLong(lbaBytes);
    }
    //
    // Grabs feature code.
    //
    public int Feature()
    {
        // Feature bytes are 3 and 11. Count bytes are 12 and 13.
        byte[] featureBytes = { Array(0x03), Array(0x0B) };
        return Helper.ConvertByteParamsToInt(featureBytes);
    }
    //
    // Grabs sector counts.
    //
    public int SectorCount()
    {
         byte[] countBytes = { Array(0x0C), Array(0x0D) };
         return Helper.ConvertByteParamsToInt(countBytes);
    }
    //
    // Access to device field.
    //
    public byte Device()
    {
        return this.Array(0x07);
    }
    //
    // Access to control field.
    //
    public byte Control()
    {
        return this.Array(0x0F);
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
        // %x prints a negative byte unsigned, so 0x80 shows as 80, while the %d fields print
        // signed.
        return String.format("CBit: %x, Command: %xh, Feature: %d, LBA: %d, SectorCount: %d, " +
                        "Control: %d, Device: %d",
                CBit(),
                Command(),
                Feature(),
                LBA(),
                SectorCount(),
                Control(),
                Device());
    }
}

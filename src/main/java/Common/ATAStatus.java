/*
 * Decodes a raw ATA Status byte and Error byte into named flags, keeping both raw bytes for
 * StatusByte, ErrorByte and AsInt. IsValid rejects bit combinations it treats as impossible, and
 * IsReady requires not busy, ready, DSC set and a valid status.
 */
package Common;

/**
 * Decoded ATA Status and Error registers.
 */
public class ATAStatus
{
    public final boolean Busy;
    public final boolean Ready;
    public final boolean Wrflt;
    public final boolean Drsc;
    public final boolean Dreq;
    public final boolean Error;

    private final byte __Status;
    private final byte __Error;

    private ATAStatus(byte status, byte error)
    {
        this.__Status = status;
        this.__Error = error;
        // Status bit 7 is BSY, 6 DRDY, 5 DF (write fault), 4 DSC, 3 DRQ and 0 ERR; bits 1 and 2
        // are read only inside IsValid.
        this.Busy = (status & 0x80) != 0;
        this.Ready = (status & 0x40) != 0;
        this.Wrflt = (status & 0x20) != 0;
        this.Drsc = (status & 0x10) != 0;
        this.Dreq = (status & 0x08) != 0;
        this.Error = (status & 0x01) != 0;
    }

    public static ATAStatus Create(byte status, byte error)
    {
        return new ATAStatus(status, error);
    }
    //
    // DRDY + DSC, no error.
    //
    public static ATAStatus ReadyStatus()
    {
        return new ATAStatus((byte) 0x50, (byte) 0x00);
    }
    //
    // DRDY + DSC + ERR, ABRT.
    //
    public static ATAStatus ErrorStatus()
    {
        return new ATAStatus((byte) 0x51, (byte) 0x04);
    }

    public byte StatusByte()
    {
        return this.__Status;
    }

    public byte ErrorByte()
    {
        return this.__Error;
    }

    /**
     * Puts the Error byte in bits 8 to 15 and the Status byte in bits 0 to 7, so ErrorStatus()
     * gives 0x0451.
     */
    public int AsInt()
    {
        return ((this.__Error & 0xFF) << 8) | (this.__Status & 0xFF);
    }
    //
    // False for status values a device cannot return (the rule of PortState.IsValidStatus).
    //
    public boolean IsValid()
    {
        boolean index = (this.__Status & 0x02) != 0;
        boolean corr = (this.__Status & 0x04) != 0;
        // For example, 0x00 matches the all-clear term and is invalid; 0x50 (ReadyStatus) matches
        // none of the terms and is valid; 0x80 (busy only) also matches none and is valid, but
        // IsReady still rejects it because Busy is set.
        boolean invalid =
                (corr && this.Wrflt && this.Busy && this.Ready && this.Drsc)
                        || (!this.Error && !index && !corr && !this.Dreq && !this.Drsc && !this.Wrflt && !this.Ready && !this.Busy)
                        || (!corr && !this.Busy && !this.Ready && !this.Drsc)
                        || (this.Ready && this.Wrflt && this.Drsc && this.Dreq && corr && index)
                        || (this.Ready && !this.Drsc && !this.Busy)
                        || (!this.Ready && this.Drsc && !this.Busy)
                        || (this.Wrflt && this.Ready && !this.Busy && !corr && !this.Dreq && !this.Drsc && !this.Error && !index);
        return !invalid;
    }

    public boolean IsReady()
    {
        return !this.Busy && this.Ready && this.Drsc && IsValid();
    }
}

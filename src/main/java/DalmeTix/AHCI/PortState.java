/*
 * Keeps a snapshot of one AHCI port's registers in a 128-byte direct little-endian buffer, which
 * Update refills through Native.UpdatePortState for the channel's index. Register getters read
 * 32-bit words at fixed offsets from 0 to 64. The predicates test interrupt status bits or the ATA
 * status and error bytes at offsets 32 and 33. Every reading reflects only the last Update, and
 * after the public constructor alone each register reads as zero.
 */
package DalmeTix.AHCI;

import Common.Helper;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PortState
{
    //
    // Size of the port state buffer.
    //
    private static final int STATE_SIZE = 128;
    //
    // List of interrupts - bits correspond to bits in AHCI specification.
    //
    public static final int IS_TASK_FILE_ERROR = 0x40000000;
    /**
     * Each constant is a single bit; CheckInterruptStatus given several of them ORed together is
     * true only when all are set.
     */
    public static final int IS_HOST_BUST_FATAL_ERROR = 0x20000000;
    public static final int IS_HOST_BUST_DATA_ERROR = 0x10000000;
    public static final int IS_INTERFACE_FATAL_ERROR = 0x08000000;
    public static final int IS_OVERFLOW_ERROR = 0x01000000;
    public static final int IS_PORT_CONNECT_CHANGE = 0x00000040;
    public static final int IS_DATA_TRANSFERRED = 0x00000020;
    public static final int IS_DMA_SETUP_FIS_RECEIVED = 0x00000004;
    public static final int IS_PIO_SETUP_FIS_RECEIVED = 0x00000002;
    public static final int IS_REGISTER_FIS_RECEIVED = 0x00000001;
    //
    // Private fields.
    //
    private ByteBuffer __Buffer;
    private final AHCIChannel __Channel;
    //
    // Constructor.
    //
    public PortState(final AHCIChannel Channel)
    {
        Preconditions.checkNotNull(Channel);
        __Channel = Channel;
        //
        // Allocate state buffer.
        //
        __Buffer = ByteBuffer.allocateDirect(STATE_SIZE);
        // Without this the buffer would default to big-endian and getInt would return each
        // register with its bytes reversed; with it, the low byte of the word at 32 sits at index
        // 32.
        __Buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    //
    // Special constructor to fast-clone the object.
    //
    private PortState(final AHCIChannel Channel, final ByteBuffer Buffer)
    {
        // Allocates a fresh buffer through the public constructor, which the next line then
        // replaces.
        this(Channel);
        __Buffer = Helper.Clone(Buffer);
    }
    //
    // Checks for bit in state variable.
    //
    private boolean Bit(final int State, final int Bit)
    {
        // True only when every bit of the mask is set: state 0x01 with mask 0x03 gives false.
        return (State & Bit) == Bit;
    }
    //
    // Checks for ATA bits in task file structure.
    //
    private boolean Error(final int Status)
    {
        // Status bits, lowest first: 0x01 error, 0x02 index, 0x04 corr, 0x08 dreq, 0x10 drsc, 0x20
        // wrflt, 0x40 ready, 0x80 busy; a negative status byte is sign-extended when passed as
        // int, which leaves these low bits unchanged.
        return Bit(Status, 0x01);
    }

    private boolean Index(final int Status)
    {
        return Bit(Status, 0x02);
    }

    private boolean Corr(final int Status)
    {
        return Bit(Status, 0x04);
    }

    private boolean Dreq(final int Status)
    {
        return Bit(Status, 0x08);
    }

    private boolean Drsc(final int Status)
    {
        return Bit(Status, 0x10);
    }

    private boolean Wrflt(final int Status)
    {
        return Bit(Status, 0x20);
    }

    private boolean Ready(final int Status)
    {
        return Bit(Status, 0x40);
    }

    private boolean Busy(final int Status)
    {
        return Bit(Status, 0x80);
    }
    //
    // Update self state with the latest state of the port.
    //
    public final void Update()
    {
        // Resets the position to zero before the native call; the getters below use absolute
        // indexes and are unaffected by position.
        __Buffer.rewind();
        Native.UpdatePortState(__Channel.Index(), __Buffer);
    }
    //
    // Values stored in the state object.
    //
    public int CommandListBaseAddress()
    {
        return __Buffer.getInt(0);
    }

    public int CommandListBaseAddressUpper()
    {
        return __Buffer.getInt(4);
    }

    public int FisBaseAddress()
    {
        return __Buffer.getInt(8);
    }

    public int FisBaseAddressUpper()
    {
        return __Buffer.getInt(12);
    }

    public int InterruptStatus()
    {
        return __Buffer.getInt(16);
    }

    public int InterruptEnable()
    {
        return __Buffer.getInt(20);
    }

    public int CommandAndStatus()
    {
        return __Buffer.getInt(24);
    }

    public int Reserved0()
    {
        return __Buffer.getInt(28);
    }

    public int TaskFileData()
    {
        return __Buffer.getInt(32);
    }

    public int Signature()
    {
        return __Buffer.getInt(36);
    }

    public int SataStatus()
    {
        return __Buffer.getInt(40);
    }

    public int SataControl()
    {
        return __Buffer.getInt(44);
    }

    public int SataError()
    {
        return __Buffer.getInt(48);
    }

    public int SataActive()
    {
        return __Buffer.getInt(52);
    }

    public int CommandIssue()
    {
        return __Buffer.getInt(56);
    }

    public int SataNotification()
    {
        return __Buffer.getInt(60);
    }

    public int FisBasedSwitchControl()
    {
        return __Buffer.getInt(64);
    }

    public byte StatusByte()
    {
        // The low byte of the little-endian task file word that TaskFileData reads; ErrorByte is
        // the byte just above it.
        return __Buffer.get(32);
    }

    public byte ErrorByte()
    {
        return __Buffer.get(33);
    }
    //
    // Checks for state and command flags.
    //
    public boolean CheckInterruptStatus(final int InterruptMask)
    {
        return Bit(InterruptStatus(), InterruptMask);
    }

    public boolean IsCommandCompleted()
    {
        // Tests only bit 0, so a CommandIssue of 0x2 still counts as completed.
        return (CommandIssue() & 0x00000001) != 1;
    }
    //
    // Checks for FISes that indicate data transfer completion.
    //
    boolean HasReceivedFis()
    {
        // Unlike CheckInterruptStatus with a combined mask, any one of these three bits is enough.
        return Bit(InterruptStatus(), IS_DMA_SETUP_FIS_RECEIVED)
                || Bit(InterruptStatus(), IS_PIO_SETUP_FIS_RECEIVED)
                || Bit(InterruptStatus(), IS_REGISTER_FIS_RECEIVED);
    }
    //
    // Allocates a self copy.
    //
    PortState Clone()
    {
        // The absolute getters ignore position, so the rewind only matters for what Helper.Clone
        // receives.
        __Buffer.rewind();
        return new PortState(__Channel,  __Buffer);
    }
    //
    // Get string representation of the state.
    //
    public String toString()
    {
        // Bytes and ints print as signed decimals, so status 0xD0 shows as -48 and a register with
        // bit 31 set shows negative.
        String Result =
                String.format("Status: %d, Error: %d, CI: %d, CMD: %d, IS: %d, IE: %d, SErr: %d, SSts: %d, SAct: %d, SCtl: %d",
                        StatusByte(),
                        ErrorByte(),
                        CommandIssue(),
                        CommandAndStatus(),
                        InterruptStatus(),
                        InterruptEnable(),
                        SataError(),
                        SataStatus(),
                        SataActive(),
                        SataControl());
        return Result;
    }
    //
    // Checks for flag of engine started.
    //
    boolean CommandEngineStarted()
    {
        return (CommandAndStatus() & 0x00000001) == 1;
    }
    //
    // Checks for readiness to accept new command.
    //
    boolean IsReadyStatus()
    {
        byte Status = StatusByte();
        // Status 0x50 (ready and drsc) passes every test here and in IsValidStatus; 0x58 fails
        // only because dreq is set.
        return !Dreq(Status) && !Busy(Status) && Ready(Status) && Drsc(Status) && IsValidStatus();
    }

    boolean IsSimpleReadyStatus()
    {
        byte Status = StatusByte();
        // Drops the dreq and validity checks, so 0x58 passes here while IsReadyStatus rejects it.
        return !Busy(Status) && Ready(Status) && Drsc(Status);
    }
    //
    // Checks for PxTFD register correctness.
    //
    boolean IsValidStatus()
    {
        byte Status = StatusByte();
        // The || chain is the condition of the ternary, so the result negates all seven patterns
        // and any match means invalid: 0x00 matches the second, 0x40 the fifth (ready without
        // drsc), while 0x50 matches none.
        boolean Result =
                (Corr(Status) && Wrflt(Status) && Busy(Status) && Ready(Status) && Drsc(Status))
                        || (!Error(Status) && !Index(Status) && !Corr(Status) && !Dreq(Status) && !Drsc(Status) && !Wrflt(Status) && !Ready(Status) && !Busy(Status))
                        || (!Corr(Status) && !Busy(Status) && !Ready(Status) && !Drsc(Status))
                        || (Ready(Status) && Wrflt(Status) && Drsc(Status) && Dreq(Status) && Corr(Status) && Index(Status))
                        || (Ready(Status) && !Drsc(Status) && !Busy(Status))
                        || (!Ready(Status) && Drsc(Status) && !Busy(Status))
                        || (Wrflt(Status) && Ready(Status) && !Busy(Status) && !Corr(Status) && !Dreq(Status) && !Drsc(Status) && !Error(Status) && !Index(Status))
                        ? false
                        : true;
        return Result;
    }
    //
    // Checks for error status.
    //
    boolean IsErrorStatus()
    {
        return (StatusByte() & 0x01) == 1;
    }
    //
    // Checks for data transfer requested.
    //
    boolean IsDREQStatus()
    {
        return (StatusByte() & 0x08) == 8;
    }

    boolean IsBusyStatus()
    {
        return Busy(StatusByte());
    }
    //
    // Checks for data overflow error.
    //
    boolean IsDataOverflow()
    {
        return CheckInterruptStatus(IS_OVERFLOW_ERROR);
    }
    //
    // Checks for zero status value.
    //
    boolean IsZeroStatus()
    {
        // Compares the raw bytes at offsets 32 and 33, so any set bit in either makes this false.
        return StatusByte() == 0 && ErrorByte() == 0;
    }
}

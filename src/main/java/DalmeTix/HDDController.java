package DalmeTix;

/**
 * Base class for ATA controllers that may have a source port
 */
public abstract class HDDController extends ATAController
{
    /**
     * Fixed at construction; it cannot change for the controller's lifetime.
     */
    private final boolean __HasSourcePort;

    public HDDController(int index, String description, String friendlyName, boolean hasSourcePort)
    {
        super(index, description, friendlyName);
        this.__HasSourcePort = hasSourcePort;
    }

    public boolean HasSourcePort()
    {
        return __HasSourcePort;
    }

    /**
     * Each subclass decides how the source disk is found.
     */
    public abstract ATADisk FindSourceDisk();
}

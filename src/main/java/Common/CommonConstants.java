package Common;

/**
 * Constants shared by the library.
 */
public final class CommonConstants
{
    /**
     * A line feed only, whatever the platform's separator is.
     */
    public static final String NEW_LINE = "\n";

    private CommonConstants()
    {
    }
}

/*
 * Checks that Helper.RunShellCommand returns only a command's standard output: text on stderr is
 * dropped, and an unknown command yields an empty string.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class HelperTest
{
    @Test
    public void RunShellCommandReturnsStandardOutputOnly()
    {
        assertEquals("out\n", Helper.RunShellCommand("echo out; echo err >&2"));
        assertEquals("", Helper.RunShellCommand("no-such-command-h1 -v"));
    }
}

/*
 * Asks each built-in recognizer in turn, Apple SSD first and then SAS, and returns the first
 * non-empty controller array it gets, or null when none finds anything.
 */
package DalmeTix.System;

import DalmeTix.ATAController;

public class ExtensionRecognizer implements IRecognizer
{
    private final IRecognizer[] __Recognizers = { new AppleSSDRecognizer(), new SasDeviceRecognizer() };

    @Override
    public ATAController[] FindDrives()
    {
        for (IRecognizer recognizer : __Recognizers)
        {
            ATAController[] foundControllers = recognizer.FindDrives();
            if (foundControllers != null && foundControllers.length > 0)
                return foundControllers;
        }
        return null;
    }
}

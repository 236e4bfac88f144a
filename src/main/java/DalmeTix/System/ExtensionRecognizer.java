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
            ATAController[] foundedControllers = recognizer.FindDrives();
            if (foundedControllers != null && foundedControllers.length > 0)
                return foundedControllers;
        }
        return null;
    }
}

package DalmeTix.System;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class DeviceRecognizerTest
{
    /** This machine's board (dmidecode) is not the unit's DQ77KB, DQ67EP or DH67CF. */
    @Test
    public void RefusesABoardThatIsNotTheUnits()
    {
        // The constructor itself refuses, so this passes only on a machine whose board is none of
        // the three.
        UnsupportedOperationException refusal = assertThrows(UnsupportedOperationException.class, DeviceRecognizer::new);
        assertEquals("Not supported motherboard", refusal.getMessage());
    }
}

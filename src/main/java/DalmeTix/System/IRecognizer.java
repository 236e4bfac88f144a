/*
 * Contract for probes that return the drive controllers they detect.
 */
package DalmeTix.System;

import DalmeTix.ATAController;

interface IRecognizer
{
    ATAController[] FindDrives();
}

/*
 * Three media scan kinds: Linear, Backward and Fast.
 */
package DalmeTix.Enums;

public enum MediaScanType
{
    Linear,
    Backward,
    Fast,
}

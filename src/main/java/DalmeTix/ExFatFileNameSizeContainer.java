/*
 * Mutable holder for an exFAT preview result and a size.
 */
package DalmeTix;

import DalmeTix.Enums.ExFatFilePreviewResult;

public class ExFatFileNameSizeContainer
{
    public ExFatFilePreviewResult Result;
    public long Size;
}

/*
 * Result of listing files on a target: OK, a device error, or an invalid file system.
 */
package DalmeTix.Enums;

public enum ListFilesOnTargetResult
{
    OK,
    DeviceError,
    InvalidFileSystem
}

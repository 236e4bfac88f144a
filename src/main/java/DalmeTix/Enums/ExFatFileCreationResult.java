/*
 * Result of creating an exFAT file: OK or one of five failures.
 */
package DalmeTix.Enums;

public enum ExFatFileCreationResult
{
    OK,
    NoFreeSpace,
    AlreadyExist,
    InvalidFileSystem,
    FileError,
    DeviceError
}

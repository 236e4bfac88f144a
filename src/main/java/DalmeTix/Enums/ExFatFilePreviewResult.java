/*
 * Result of previewing an exFAT file: OK or one of four failures.
 */
package DalmeTix.Enums;

public enum ExFatFilePreviewResult
{
    OK,
    NotExists,
    FileSystemError,
    DeviceError,
    InvalidFileSystem
}

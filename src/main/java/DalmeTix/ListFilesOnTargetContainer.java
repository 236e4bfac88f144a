/*
 * Mutable holder for a target file listing: result code, files and free space.
 */
package DalmeTix;

import DalmeTix.Enums.ListFilesOnTargetResult;

import java.util.List;

public class ListFilesOnTargetContainer
{
  public ListFilesOnTargetResult Result;
  public List<FileOnTargetContainer> Files;
  public long FreeSpace;
}

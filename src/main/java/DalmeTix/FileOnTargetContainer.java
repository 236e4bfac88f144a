/*
 * Mutable holder for a file's name, size and creation value.
 */
package DalmeTix;

public class FileOnTargetContainer {
    public String Name;
    public long Size;
    public long Created;
}

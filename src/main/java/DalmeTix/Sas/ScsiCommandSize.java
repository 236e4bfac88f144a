/*
 * CDB lengths in bytes. Create maps 6, 10, 12 or 16 to its constant and throws
 * UnsupportedOperationException for any other size.
 */
package DalmeTix.Sas;

public enum ScsiCommandSize {
    B6, B10, B12, B16;

    public static ScsiCommandSize Create(byte size) {
        switch (size) {
            case 6:
                return B6;
            case 10:
                return B10;
            case 12:
                return B12;
            case 16:
                return B16;
            default:
                throw new UnsupportedOperationException("size: " + size);
        }
    }
}

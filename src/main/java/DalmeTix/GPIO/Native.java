package DalmeTix.GPIO;

import Common.Helper;

/**
 * Provides access to GPIO vendor library
 */
class Native {

    static {
        // Runs once, when the class is first used, before any native method can be called.
        // GPIOMediator's constructor makes that first use through Initialize, so anything thrown
        // here reaches its catch and is logged.
        Helper.LoadNativeLibrary("GPIO");
    }

    /**
     * Initializes GPIO.
     *
     * @param productId - Product identifier.
     * @param vendorId  - Vendor identifier.
     * @return Result of initialization.
     */
    static native int Initialize(int productId, int vendorId);

    /**
     * Closes GPIO.
     *
     * @param productId -  Product identifier.
     */
    static native void Close(int productId);

    /**
     * Performs bulk write operation.
     *
     * @param productId - Product identifier.
     * @param endPoint  - Endpoint identifier.
     * @param data      - Data to send.
     * @param size      - Size of data.
     * @param timeOut   - Operation timeout.
     * @return Number of written bytes.
     */
    static native int BulkWrite(int productId, int endPoint, byte[] data, int size, int timeOut);

    /**
     * Performs bulk read write operation.
     *
     * @param productId - Product identifier.
     * @param endPoint  - Endpoint identifier.
     * @param data      - Data to receive including schema header.
     * @param size      - Size of data excluding schema header.
     * @param timeOut   - Operation timeout.
     * @return Serialized result: data size, received data and read result.
     */
    static native byte[] BulkRead(int productId, int endPoint, byte[] data, int size, int timeOut);
}

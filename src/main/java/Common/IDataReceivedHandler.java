package Common;

/**
 * Called when serial data has arrived.
 */
public interface IDataReceivedHandler
{
    /**
     * Takes no arguments, so the handler has to fetch the data that arrived itself.
     */
    void DataReceived();
}

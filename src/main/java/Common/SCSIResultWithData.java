/*
 * Holds the outcome of one sector read or write: a status code, optional data, the bytes handled,
 * a long and an int result, the operation time, a caught exception, and an ATA status and error
 * byte pair. The long result, operation time and status pair can be set after construction. All
 * other fields are fixed. CloneWithoutData makes a copy that drops the data array.
 */
package Common;

import Common.Enums.SCSIResult;

/**
 * Result of a sector read or write in the pipeline.
 */
public class SCSIResultWithData
{
    private final SCSIResult __SCSIResult;
    private final byte[] __Data;
    private final int __BytesProcessed;
    private long __LongResult;
    private final int __IntegerSubresult;
    private long __OperationTime;
    private final Exception __Exception;
    /**
     * Status and error stay 0 until SetStatus is called.
     */
    private byte __Status;
    private byte __Error;

    public SCSIResultWithData(Exception exception)
    {
        // A failure caught as an exception maps to scsiError, with no data and every count and
        // time set to zero.
        this(SCSIResult.scsiError, null, 0, 0, 0, 0, exception);
    }

    public SCSIResultWithData(SCSIResult result, byte[] data, int bytesProcessed)
    {
        this(result, data, bytesProcessed, 0, 0, 0, null);
    }

    public SCSIResultWithData(SCSIResult result, int bytesProcessed, long longResult, int integerSubresult)
    {
        // The long and int results carry the values named by the caller; the data stays null.
        this(result, null, bytesProcessed, longResult, integerSubresult, 0, null);
    }

    public SCSIResultWithData(SCSIResult result, int bytesProcessed, long longResult, int integerSubresult, long operationTime)
    {
        this(result, null, bytesProcessed, longResult, integerSubresult, operationTime, null);
    }

    private SCSIResultWithData(SCSIResult result, byte[] data, int bytesProcessed, long longResult,
                               int integerSubresult, long operationTime, Exception exception)
    {
        this.__SCSIResult = result;
        this.__Data = data;
        this.__BytesProcessed = bytesProcessed;
        this.__LongResult = longResult;
        this.__IntegerSubresult = integerSubresult;
        this.__OperationTime = operationTime;
        this.__Exception = exception;
    }

    public static SCSIResultWithData Create(SCSIResult result, int bytesProcessed)
    {
        // Same as the three-argument constructor with null data.
        return new SCSIResultWithData(result, null, bytesProcessed, 0, 0, 0, null);
    }

    public SCSIResult SCSIResult()
    {
        return this.__SCSIResult;
    }

    public int BytesProcessed()
    {
        return this.__BytesProcessed;
    }

    public long LongResult()
    {
        return this.__LongResult;
    }

    public void SetLongResult(long value)
    {
        this.__LongResult = value;
    }

    public int IntegerSubresult()
    {
        return this.__IntegerSubresult;
    }

    public Exception Exception()
    {
        return this.__Exception;
    }

    public void SetStatus(byte status, byte error)
    {
        this.__Status = status;
        this.__Error = error;
    }

    public void SetOperationTime(long time)
    {
        this.__OperationTime = time;
    }

    public SCSIResultWithData CloneWithoutData()
    {
        // Copies every field except the data array, which becomes null. Status and error are not
        // constructor arguments, so they are copied through SetStatus afterwards.
        SCSIResultWithData result = new SCSIResultWithData(this.__SCSIResult, null, this.__BytesProcessed,
                this.__LongResult, this.__IntegerSubresult, this.__OperationTime, this.__Exception);
        result.SetStatus(this.__Status, this.__Error);
        return result;
    }
}

/*
 * Holds the result of one ATA command: the ATAResult code and elapsed time, a sector-info figure
 * and optional data, all set at construction, plus the Feature, LBA, SectorCount and Device shadow
 * registers, which are filled in afterwards. Helper converts these results to and from
 * SCSIResultWithData.
 */
package Common;

import Common.Enums.ATAResult;

/**
 * Outcome of one ATA command: result code, time (ns), sector info (bytes transferred), data and shadow registers.
 */
public class ATAResultWithData
{
    private final ATAResult __Result;
    /**
     * Not final, because SetTime can replace the time after construction.
     */
    private long __Time;
    private final long __SectorInfo;
    private final byte[] __Data;
    /**
     * These four shadow-register fields start at zero and stay there until SetShadowRegisters or
     * SetFeature is called.
     */
    private int __Feature;
    private long __LBA;
    private int __SectorCount;
    private byte __Device;

    public ATAResultWithData(ATAResult result, long time)
    {
        this(result, time, 0, null);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo)
    {
        this(result, time, sectorInfo, null);
    }

    /**
     * This overload differs from (result, time, sectorInfo) only by its third parameter type, and
     * it always records a time of 0.
     */
    public ATAResultWithData(ATAResult result, long sectorInfo, byte[] data)
    {
        this(result, 0, sectorInfo, data);
    }

    public ATAResultWithData(ATAResult result, long time, long sectorInfo, byte[] data)
    {
        this.__Result = result;
        this.__Time = time;
        this.__SectorInfo = sectorInfo;
        this.__Data = data;
    }

    /**
     * Returns a fresh ataERR result with time 0, no data and sector info 0.
     */
    public static ATAResultWithData Error()
    {
        return new ATAResultWithData(ATAResult.ataERR, 0);
    }

    public ATAResult Result()
    {
        return this.__Result;
    }

    public boolean IsOK()
    {
        return this.__Result == ATAResult.ataOk;
    }

    public boolean IsError()
    {
        return this.__Result == ATAResult.ataERR;
    }

    /**
     * Either of the two timeout codes counts, so ataRDYTimeout and ataDRQTimeout both give true,
     * while ataHangUp and ataUserAborted give false.
     */
    public boolean IsTimeout()
    {
        return this.__Result == ATAResult.ataRDYTimeout || this.__Result == ATAResult.ataDRQTimeout;
    }

    public long Time()
    {
        return this.__Time;
    }

    public void SetTime(long time)
    {
        this.__Time = time;
    }

    public long SectorInfo()
    {
        return this.__SectorInfo;
    }

    public byte[] Data()
    {
        return this.__Data;
    }

    public int Feature()
    {
        return this.__Feature;
    }

    public void SetFeature(int feature)
    {
        this.__Feature = feature;
    }

    public long LBA()
    {
        return this.__LBA;
    }

    public int SectorCount()
    {
        return this.__SectorCount;
    }

    public byte Device()
    {
        return this.__Device;
    }

    /**
     * Sets all four registers in one call; Helper.ConvertToATAResultWithData passes only the LBA
     * and zeros for the rest.
     */
    public void SetShadowRegisters(int feature, long lba, int sectorCount, byte device)
    {
        this.__Feature = feature;
        this.__LBA = lba;
        this.__SectorCount = sectorCount;
        this.__Device = device;
    }
}

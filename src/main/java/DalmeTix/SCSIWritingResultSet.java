package DalmeTix;

import Common.SCSIResultWithData;

/**
 * Holds the write results together with whether writing is still in progress. Null results are
 * rejected, and the array is kept as given, so the caller and this object share it.
 */
public class SCSIWritingResultSet
{
  private SCSIResultWithData[] __Results;
  private boolean __IsWritingNow;
  
  public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow)
  {
    if (results == null)
    {
      throw new IllegalArgumentException("results");
    }
    
    __Results = results;
    __IsWritingNow = isWritingNow;
  }
  
  public boolean IsWritingNow()
  {
    return __IsWritingNow;
  }
  
  public SCSIResultWithData[] Results()
  {
    return __Results;
  }

  @Override
  public String toString()
  {
    return super.toString();
  }
}

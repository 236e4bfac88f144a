package DalmeTix;

import Common.Buffers.CopyBuffer;
import Common.Enums.FillType;

/**
 * Fixed-size buffer plus the fill type and pattern that describe its content. Fill writes bytes at
 * a position, and Clear zeroes the whole capacity.
 */
public final class PatternBuffer
{
  private final CopyBuffer __Buffer;
  private FillType __FillType;
  private String __Pattern;
  
  public PatternBuffer(int bufferSize, Object bufferOwner)
  {
    if (bufferSize <= 0)
    {
      throw new IllegalArgumentException("bufferSize <= 0");
    }
    if (bufferOwner == null)
    {
      throw new IllegalArgumentException("bufferOwner");
    }
    
    __Buffer = new CopyBuffer(bufferSize);
    __Buffer.Allocate(1, bufferOwner);
    
    // The fill type stays null until SetPatternType is called.
    __FillType = null;
    __Pattern = "";
  }
  
  public final void SetPatternType(FillType type, String pattern)
  {
    if (type == null)
    {
      throw new IllegalArgumentException("type");
    }
    
    __FillType = type;
    __Pattern = pattern;
  }
  
  public final void Fill(int position, byte[] bytes)
  {
    if (bytes == null)
    {
      throw new IllegalArgumentException("bytes");
    }
    
    // Position must lie within the limit, and bytes that run past it make put throw
    // BufferOverflowException.
    __Buffer.Buffer().position(position);
    __Buffer.Buffer().put(bytes);
  }
  
  public final CopyBuffer Buffer()
  {
    return __Buffer;
  }
  
  public final FillType FillType()
  {
    return __FillType;
  }
  
  public String Pattern()
  {
    return __Pattern;
  }
  
  public void Clear()
  {
    // After clear, the whole capacity is zeroed; the fill type and pattern are kept.
    __Buffer.Buffer().clear();
    __Buffer.Fill(0, __Buffer.Buffer().capacity(), (byte)0);
  }
}

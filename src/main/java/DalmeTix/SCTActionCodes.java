package DalmeTix;

/// <summary>
/// Action codes for SCT Command
/// </summary>
public final class SCTActionCodes
{
  /// <summary>
  /// Long sector access
  /// </summary>
  public static final short LONG_SECTORS = 0x0001;
  
  /// <summary>
  /// LBA segment access
  /// </summary>
  public static final short LBA_SEGMENTS_ACCESS = 0x0002;
  
  /// <summary>
  /// Error-recovery control & power parameters
  /// </summary>
  public static final short ERROR_RECOVERY_CONTROL = 0x0003;
  
  /// <summary>
  /// Feature-control & temperature-logging parameters
  /// </summary>
  public static final short FEATURE_CONTROL = 0x0004;
  
  /// <summary>
  /// Data tables
  /// </summary>
  public static final short SCT_DATA_TABLES = 0x0005;
}

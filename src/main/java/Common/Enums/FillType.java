package Common.Enums;

/**
 * Kind of data a pattern buffer is filled with.
 */
public enum FillType
{
    Pattern,
    LBANumber
}

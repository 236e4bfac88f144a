package Hashing;

/**
 * Hash algorithms of the imaging checksums.
 */
public enum HashType
{
    /**
     * The order of the constants is the iteration order of the EnumMaps keyed by HashType.
     */
    MD5,
    SHA1,
    SHA256,
    SHA512
}

/*
 * Holds, per HashType, a checksum and the DigestState reached, in two EnumMaps that Add fills
 * together; Add for a type already present overwrites both entries, and a type never added reads
 * back as null.
 */
package Hashing;

import java.util.EnumMap;

/**
 * Checksum and calculation state of each hash type of a disk.
 */
public class ChecksumCollection
{
    private final EnumMap<HashType, byte[]> __Checksums;
    private final EnumMap<HashType, DigestState> __States;

    public ChecksumCollection()
    {
        this.__Checksums = new EnumMap<HashType, byte[]>(HashType.class);
        this.__States = new EnumMap<HashType, DigestState>(HashType.class);
    }

    public void Add(HashType type, byte[] checksum, DigestState state)
    {
        this.__Checksums.put(type, checksum);
        this.__States.put(type, state);
    }

    public byte[] Checksum(HashType type)
    {
        return this.__Checksums.get(type);
    }

    public DigestState State(HashType type)
    {
        return this.__States.get(type);
    }
}

package DalmeTix.Enums;

/**
 * ATA registers to communicate HOST with device
 */
public enum IDERegister {
    /**
     * Ordinals 0 to 7 match the names ir0 to ir7; irAlt is last, ordinal 8.
     */
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    irAlt
}

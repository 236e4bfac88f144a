/*
 * Transfer mode passed to sector reads: DMA or PIO.
 */
package DalmeTix.Enums;

public enum IOMode {
    DMA,
    PIO;

    private IOMode() {
    }
}

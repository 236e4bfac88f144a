/*
 * Six port choices: SATA, IDE, USB, PCI, SAS, or None.
 */
package DalmeTix.Enums;

public enum PortCommutation {
    SATA,
    IDE,
    USB,
    PCI,
    SAS,
    None;

    private PortCommutation() {
    }
}

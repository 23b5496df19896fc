package dev.bellevo.features.cape;

/** The animated cape designs; the ordinal picks the design in the cape shader and the swatch
 *  atlas, the label names it in the design setting and the wardrobe. */
enum CapeDesign {
    POLAR("Polar"),
    NEBULA("Nebula"),
    EMBER("Ember"),
    TIDE("Tide"),
    CIRCUIT("Circuit"),
    PRISM("Prism");

    final String label;

    CapeDesign(String label) {
        this.label = label;
    }
}

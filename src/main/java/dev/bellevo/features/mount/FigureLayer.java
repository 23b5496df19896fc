/*
 * The drive modes the cockpit screen can switch between, as the gearbox setting names them.
 */
package dev.bellevo.features.mount;

final class FigureLayer {
    private FigureLayer() {
    }

    enum Mode { AUTOMATIC, MANUAL }
}

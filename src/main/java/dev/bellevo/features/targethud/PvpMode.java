/*
 * The fight styles PvpScoring tells apart; NONE until one scores high enough. A mode's ordinal
 * indexes PvpScoring's score arrays, and on a tie the later mode wins.
 */
package dev.bellevo.features.targethud;

public enum PvpMode {
    NONE(""),
    SWORD("Sword"),
    AXE("Axe"),
    CRYSTAL("Crystal"),
    MACE("Mace"),
    NETH_POT("Neth Pot"),
    POT("Pot"),
    SMP("SMP"),
    SPEAR("Spear"),
    UHC("UHC");

    final String title;

    PvpMode(String title) {
        this.title = title;
    }
}

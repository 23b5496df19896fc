/*
 * Fixed set of menu categories, each carrying a display name, an icon glyph name and a one-line
 * tagline. The declaration order below is the order values() returns, so moving a constant moves
 * its category in any list built from values().
 */
package dev.bellevo.module;

/** The menu's categories, in the order the orbit shows them. */
public enum Category {
    RENDER("Render", "eye", "How the world looks around you"),
    COMBAT("Combat", "swords", "Feedback for every fight"),
    COSMETICS("Cosmetics", "shirt", "Make your character your own"),
    HUD("HUD", "layout-dashboard", "What stays on screen while you play"),
    CLIENT("Client", "settings", "How Bellevo looks, sounds and feels"),
    PROFILE("Profile", "user", "Your name, your photo and your story"),
    CONFIGS("Configs", "folder", "Save, share and switch setups");

    /**
     * Title text shown for the category; the enum constant name is separate from it.
     */
    public final String displayName;
    /** Icon-font glyph name. */
    public final String icon;
    public final String tagline;

    Category(String displayName, String icon, String tagline) {
        this.displayName = displayName;
        this.icon = icon;
        this.tagline = tagline;
    }
}

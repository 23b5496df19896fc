// Stand-in for Minecraft's class_11876 (intermediary name, the standard cursors): the cursors the mod names.
package net.minecraft;

public class class_11876 {
    public static final class_11876 field_62453 = new class_11876();
    public static final class_11876 field_62455 = new class_11876();
    public static final class_11876 field_62458 = new class_11876();
}

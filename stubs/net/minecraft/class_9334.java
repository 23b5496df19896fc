// Stand-in for Minecraft's class_9334 (the data component types): the types the mod reads, plain defaults.
package net.minecraft;

public class class_9334 {
    public static class_9331<class_9296> field_49617;
    public static class_9331<class_9304> field_49633;
    public static class_9331<class_1844> field_49651;
    public static class_9331<class_10192> field_54196;
    public static class_9331<?> field_54197, field_54274, field_56396;
}

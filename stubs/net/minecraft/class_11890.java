// Stand-in for Minecraft's class_11890 (player-like entity, the base of players and mannequins).
package net.minecraft;

public class class_11890 extends class_1309 {}

// Stand-in for Minecraft's class_290 (intermediary name, the vertex formats): the formats the mod names, laid out as in the game.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public class class_290 {
    /** Empty. */
    public static final VertexFormat field_60033 = VertexFormat.builder().build();
    /** Position, texture. */
    public static final VertexFormat field_1585 = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0)
            .build();
    /** Position, texture, colour, normal. */
    public static final VertexFormat field_1577 = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0)
            .add("Color", VertexFormatElement.COLOR)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();
    /** Entity: position, colour, texture, overlay, light, normal. */
    public static final VertexFormat field_1580 = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV1", VertexFormatElement.UV1)
            .add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL)
            .padding(1)
            .build();
}

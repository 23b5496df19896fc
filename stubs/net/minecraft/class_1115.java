// Stand-in for Minecraft's class_1115 (intermediary name, the sound entry reader): a Gson deserializer that reads nothing.
package net.minecraft;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class class_1115 implements JsonDeserializer<class_1110> {
    @Override
    public class_1110 deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        return null;
    }
}

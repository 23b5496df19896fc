// Stand-in for Minecraft's class_5348 (intermediary name, visitable text): members the mod calls, plain defaults.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_5348 {
    <T> Optional<T> method_27657(class_5245<T> visitor);

    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    default String getString() {
        StringBuilder text = new StringBuilder();
        method_27657(part -> {
            text.append(part);
            return Optional.empty();
        });
        return text.toString();
    }

    static class_5348 method_29430(String text) {
        return method_29431(text, class_2583.field_24360);
    }

    static class_5348 method_29431(String text, class_2583 style) {
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27657(class_5245<T> visitor) {
                return visitor.accept(text);
            }

            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
                return visitor.accept(style.method_27702(parent), text);
            }
        };
    }

    static class_5348 method_29432(List<? extends class_5348> parts) {
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27657(class_5245<T> visitor) {
                Optional<T> result = Optional.empty();
                for (int i = 0; result.isEmpty() && i < parts.size(); i++) result = parts.get(i).method_27657(visitor);
                return result;
            }

            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
                Optional<T> result = Optional.empty();
                for (int i = 0; result.isEmpty() && i < parts.size(); i++) result = parts.get(i).method_27658(visitor, style);
                return result;
            }
        };
    }

    interface class_5245<T> {
        Optional<T> accept(String text);
    }

    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}

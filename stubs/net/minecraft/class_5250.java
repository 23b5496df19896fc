// Stand-in for Minecraft's class_5250 (intermediary name, a mutable text component): members the mod calls, plain defaults.
// A plain text value: literal content, a style, and siblings appended after it. Visiting passes the
// content and then each sibling, each with its style laid over the parent's.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_5250 implements class_2561 {
    private final String content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content) {
        this.content = content;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    @Override
    public <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
        Optional<T> result = visitor.accept(content);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) result = siblings.get(i).method_27657(visitor);
        return result;
    }

    @Override
    public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) {
        class_2583 own = style.method_27702(parent);
        Optional<T> result = visitor.accept(own, content);
        for (int i = 0; result.isEmpty() && i < siblings.size(); i++) result = siblings.get(i).method_27658(visitor, own);
        return result;
    }
}

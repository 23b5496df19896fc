// Stand-in for Minecraft's class_437 (intermediary name, a screen): members the mod calls, plain defaults.
// method_25423 (init with the client and the scaled size, called by class_310.method_1507) sets the client,
// text renderer, width and height fields and calls method_25426. Escape closes the screen through
// method_25419 when method_25422 allows it; method_25419 sets no screen. Everything else does nothing.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

public class class_437 implements class_364 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25432() {
    }

    public void method_25393() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    protected void method_57728(class_332 graphics, float delta) {
    }

    public void method_29638(List<Path> paths) {
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    public class_364 method_25399() {
        return null;
    }

    protected <T extends class_364> T method_37063(T child) {
        return child;
    }

    protected void method_37066(class_364 child) {
    }

    protected void method_37067() {
    }
}

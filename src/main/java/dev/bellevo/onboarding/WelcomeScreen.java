/*
 * Runs a multi-step onboarding UI, or only the profile-photo step, on top of an animated backdrop.
 * The constructor fixes the ordered step list. Each call to method_25394 then advances the
 * springs, draws the top bar, slides the outgoing step out and the current step in, and maps the
 * hover target to a cursor. next, back and go change index and record the leaving step and its
 * time. finish and leave call close, which fades the screen out; the stored action runs from the
 * render pass once the fade is nearly done. Mouse, key and dev input all pass through toCanvas and
 * the same pointer methods, and they share index, leaving, closing, after and pointerDown.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.gui.cards.MenuScreen;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Category;
import dev.bellevo.module.Modules;
import dev.bellevo.photo.ProfilePhoto;
import dev.bellevo.session.SessionState;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11876;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The onboarding flow: a sequence of steps from the intro through language, name,
 * profile photo and first settings to a completion step that can hand off to the
 * menu. {@code Enter} continues and {@code Esc} goes back.
 */
public final class WelcomeScreen extends class_437 {

  /**
   * COLUMN caps the width of the centred content column; NAV is the height of the back and next
   * buttons and is also part of the layout height.
   */
  private static final float COLUMN = 600;
  private static final float NAV = 46;

  /**
   * These textures are static, so every instance shares them. The first constructor loads them
   * when mark is null, and topBar reads them directly.
   */
  private static @Nullable ImageTexture mark;
  private static @Nullable ImageTexture wordmark;

  private final @Nullable class_437 parent;
  private final boolean photoOnly;
  /**
   * Taken in method_25426 and released and nulled in method_25432; null whenever no lease is held.
   */
  private AutoCloseable rendererLease;

  @Override
  protected void method_25426() {
    // The null guard means repeated calls keep a single lease.
    if (rendererLease == null) {
      rendererLease = VisualManager.acquire("welcome");
    }
  }
  private final List<OnboardingStep> steps = new ArrayList<>();
  /**
   * Null only in photo-only mode. finish reads the chosen game language from it.
   */
  private final @Nullable LanguageStep language;

  private final UiContext frame = new UiContext();
  private final SkyBackground backdrop = new SkyBackground();
  /**
   * Drives the whole screen's fade. The constructor targets it to 1 and close targets it to 0.
   */
  private final Spring open = new Spring(0, 150, 24);
  private final Spring progress = Spring.smooth(0);
  private final Spring chrome = Spring.smooth(0);
  private final Spring scale;
  /**
   * One dot per step, excluding the first and last steps.
   */
  private final Spring[] dots;

  private final StartButton back = new StartButton();
  private final StartButton next = new StartButton();
  private final StartButton skip = new StartButton();

  private int index;
  /**
   * The step still fading out after go, kept until its transition ends.
   */
  private @Nullable OnboardingStep leaving;
  /**
   * +1 when moving forward and -1 when moving back; it sets which side steps slide to.
   */
  private int direction = 1;
  /**
   * Starting far in the past makes transitions measured from these times already complete. For
   * example, languageAt of -100 makes the text fade factor in drawStep clamp to 1.
   */
  private float leftAt = -100, languageAt = -100;
  private boolean closing;
  /**
   * Set by close and run once, after the fade-out, by the render pass.
   */
  private @Nullable Runnable after;
  private boolean pointerDown;
  /**
   * The first render enters the first step and plays the open sound.
   */
  private boolean started;
  /**
   * Lets the hover sound play only when the hovered target changes.
   */
  private @Nullable Object lastHover;

  /**
   * NaN means the real mouse position is used; the dev actions move and click set these values.
   */
  private float devMouseX = Float.NaN, devMouseY = Float.NaN;

  public WelcomeScreen(@Nullable class_437 parent) {
    this(parent, false);
  }

  private WelcomeScreen(@Nullable class_437 parent, boolean photoOnly) {
    super(class_2561.method_43470("Welcome to Bellevo"));
    this.parent = parent;
    this.photoOnly = photoOnly;
    if (photoOnly) {
      language = null;
      steps.add(new ProfilePhotoStep(this, true));
    } else {
      language = new LanguageStep(this);
      steps.add(new WelcomeStep(this));
      steps.add(language);
      steps.add(new NameStep(this));
      steps.add(new ProfilePhotoStep(this, false));
      steps.add(new ComfortStep(this));
      steps.add(new EssentialsStep(this));
      // The completion step is told whether the parent is already a MenuScreen.
      steps.add(new CompletionStep(this, parent instanceof MenuScreen));
    }
    // With 7 steps there are 5 dots. Dot i is active when index is i+1. Math.max keeps the
    // one-step photo-only flow at zero dots.
    dots = new Spring[Math.max(0, steps.size() - 2)];
    for (int i = 0; i < dots.length; i++) dots[i] = Spring.snappy(0);
    open.target(1);
    // Starts at the current scale so the first frame doesn't animate up from zero.
    scale = Spring.smooth(Modules.INTERFACE.scale.floatValue());
    if (mark == null) {
      mark = ImageTexture.load("textures/brand/mark.png");
      wordmark = ImageTexture.load("textures/brand/wordmark.png");
    }
  }

  /**
   * The profile-photo editor alone, without the rest of the onboarding flow.
   */
  public static WelcomeScreen photo(@Nullable class_437 parent) {
    return new WelcomeScreen(parent, true);
  }

  private OnboardingStep current() {
    return steps.get(index);
  }

  @Override public boolean method_25421() { return true; }
  @Override public boolean method_25422() { return false; }

  @Override
  public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    if (field_22787.field_1687 == null) method_57728(graphics, partialTick);
  }

  @Override
  public void method_25432() {
    // Session state is saved first. An exception from close is swallowed so the field is still
    // cleared.
    SessionState.save();
    if (rendererLease != null) {
      try {
        rendererLease.close();
      } catch (Exception ignored) {
      }
      rendererLease = null;
    }
  }

  @Override
  public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    GuiRenderer renderer = GuiRenderer.get();
    float dt = renderer.delta();
    // The scale spring is retargeted every frame, so changes to the interface scale animate in.
    renderer.setUserScale(scale.target(Modules.INTERFACE.scale.floatValue()).update(MotionPreset.MENU.dt(dt)));
    GuiPainter canvas = renderer.canvas();
    float t = renderer.time();
    if (!started) {
      started = true;
      // The first step's entrance starts 0.12 seconds after the first frame.
      current().enter(t + 0.12F);
      SoundPlayer.play(UiSound.OPEN);
    }
    float mx = Float.isNaN(devMouseX) ? renderer.mouseX() : devMouseX;
    float my = Float.isNaN(devMouseY) ? renderer.mouseY() : devMouseY;
    UiContext ui = frame;
    ui.begin(canvas, t, dt, mx, my, pointerDown);

    float openK = clamp01(open.update(MotionPreset.MENU.dt(dt)));
    // Once closing, the frame stops drawing when the fade drops below 0.02. after is cleared
    // before it runs, so the action runs only once.
    if (closing && openK < 0.02F) {
      Runnable action = after;
      after = null;
      if (action != null) action.run();
      return;
    }
    // Progress fraction: for example, index 3 of 7 steps gives 3/6 = 0.5. Photo-only mode is fixed
    // at 0.6. This spring moves at 0.45 times the usual rate.
    float target = photoOnly ? 0.6F : (float) index / (steps.size() - 1);
    float progressP = progress.target(target).update(MotionPreset.MENU.dt(dt) * 0.45F);

    backdrop.render(ui, openK, progressP);
    canvas.captureBackdrop();
    ui.mask(closing);
    canvas.pushAlpha(openK);
    topBar(ui, canvas, t);

    OnboardingStep current = current();
    if (leaving != null) {
      // The leaving step's progress from 0 to 1 over 0.26 seconds, scaled by motion speed. Once it
      // reaches 1 the step is dropped.
      float k = clamp01((t - leftAt) * MotionPreset.MENU.speed() / 0.26F);
      if (k >= 1) {
        leaving = null;
      } else {
        float e = Easing.CUBIC_OUT.apply(k);
        canvas.pushAlpha(1 - e);
        canvas.push();
        // The leaving step drifts up to 44 px against the travel direction; going forward it moves
        // left.
        canvas.translate(-direction * 44 * e, 0);
        // The leaving step is always drawn masked. The mask is then reset to the closing state.
        ui.mask(true);
        drawStep(ui, leaving, false);
        ui.mask(closing);
        canvas.pop();
        canvas.popAlpha();
      }
    }
    // enteredAt can lie in the future (go adds 0.08 s), so k stays 0 until then. The step slides
    // in from 44 px on the travel side over 0.55 seconds, scaled by speed.
    float k = Easing.EMPHASIZED.apply(clamp01((t - current.enteredAt) * MotionPreset.MENU.speed() / 0.55F));
    canvas.push();
    canvas.translate(leaving != null || k < 1 ? direction * 44 * (1 - k) : 0, 0);
    // The step becomes interactive only once its entrance passes 0.35 and the screen isn't
    // closing.
    drawStep(ui, current, !closing && k > 0.35F);
    canvas.pop();
    canvas.popAlpha();

    Object hovered = ui.hoverTarget();
    if (hovered != null && hovered != lastHover) SoundPlayer.play(UiSound.HOVER);
    lastHover = hovered;
    switch (ui.cursor()) {
      case HAND -> graphics.method_74037(class_11876.field_62455);
      case TEXT -> graphics.method_74037(class_11876.field_62453);
      case MOVE -> graphics.method_74037(class_11876.field_62458);
      default -> {}
    }
  }

  /** Brand on the left, the progress dots in the middle, the skip button on the right. */
  private void topBar(UiContext ui, GuiPainter canvas, float t) {
    float w = canvas.width(), m = margin(w);
    float cy = 40;
    // The brand and dots fade out while a full-canvas step is shown.
    float chromeK = chrome.target(current().full() ? 0 : 1).update(MotionPreset.MENU.dt(ui.dt));
    if (chromeK > 0.01F) {
      canvas.pushAlpha(chromeK);
      float mh = 24, mw = mh * mark.aspect();
      canvas.glowCircle(m + mw / 2, cy, mh * 0.5F, mh * 1.2F, Colors.withAlpha(Palette.MAGENTA, 0.16F));
      canvas.logo(mark, m, cy - mh / 2, mw, mh, 0xFFFFFFFF);
      float wh = 11, ww = wh * wordmark.aspect();
      canvas.image(wordmark, m + mw + 12, cy - wh / 2, ww, wh, 0, Colors.withAlpha(0xFFFFFFFF, 0.9F));

      if (dots.length > 0) {
        // The active indicator stretches into a pill and glows.
        float gap = 8, pillW = 18, total = 0;
        float[] wid = new float[dots.length];
        for (int i = 0; i < dots.length; i++) {
          // Each dot is 6 px wide plus up to 18 px while active. Five dots with one active total
          // 24 + 4×6 + 4×8 = 80 px, which is then centred.
          wid[i] = 6 + pillW * dots[i].target(i + 1 == index ? 1 : 0).update(MotionPreset.TOGGLE.dt(ui.dt));
          total += wid[i] + (i > 0 ? gap : 0);
        }
        float x = w / 2 - total / 2;
        for (int i = 0; i < dots.length; i++) {
          float active = dots[i].value();
          // Dots for steps already passed get the tinted colour; later ones stay dim.
          boolean done = i + 1 < index;
          int idle = done ? Colors.withAlpha(AccentTheme.tint(0xFFC9A6FF), 0.75F) : 0x2EFFFFFF;
          canvas.roundRect(x, cy - 3, wid[i], 6, 3, idle);
          if (active > 0.01F) {
            canvas.pushAlpha(active);
            canvas.glow(x, cy - 3, wid[i], 6, 3, 10, Colors.withAlpha(Palette.MAGENTA, 0.4F));
            canvas.roundRectGradient(x, cy - 3, wid[i], 6, 3, 0, Palette.PURPLE, Palette.PINK);
            canvas.popAlpha();
          }
          x += wid[i] + gap;
        }
      }
      canvas.popAlpha();
    }

    // On the last step of the full flow the skip button is hidden. Photo-only mode shows a Close
    // button with an icon instead.
    boolean finishing = index == steps.size() - 1 && !photoOnly;
    if (!finishing) {
      String label = photoOnly ? "Close" : "Skip setup";
      String icon = photoOnly ? "x" : null;
      float bw = StartButton.width(canvas, label, icon, null, 34);
      skip.render(ui, w - m - bw, cy, 34, label, icon, null, StartButton.Style.GHOST, true, !closing);
    }
  }

  private void drawStep(UiContext ui, OnboardingStep step, boolean live) {
    GuiPainter canvas = ui.canvas;
    float w = canvas.width(), h = canvas.height(), t = ui.time;
    // Full steps take the whole canvas and draw no header, subtitle or navigation.
    if (step.full()) {
      step.render(ui, 0, 0, w, live);
      return;
    }
    float m = margin(w);
    float cw = Math.min(COLUMN, w - m * 2);
    float cx = (w - cw) / 2;
    float centerX = w / 2;

    float subW = Math.min(cw + 100, w - m * 2);
    // Subtitle height is the wrapped line count × 14 × 1.45; two lines give 40.6 px.
    float subHeight = TextWrapper.wrap(FontWeight.REGULAR, step.subtitle, 14, subW, 0).size() * 14 * 1.45F;
    float headline = 76 + subHeight;
    float bodyGap = 34;
    float bodyHeight = step.height(cw);
    float total = headline + bodyGap + bodyHeight + 40 + NAV;
    // Centre the block slightly above true centre, kept within the screen's bounds.
    float top = Math.max(84, (h - total) / 2 - 6);
    // Example: with h = 800 and total = 500, (800−500)/2−6 = 144, and min(144, 688−500) leaves
    // 144. Tall content is raised so its bottom stays within 86% of the height, but never above
    // 76.
    top = Math.max(76, Math.min(top, h * 0.86F - total));

    // After a language change the text drops to 25% opacity and returns over 0.4 seconds.
    float enter = 0.25F + 0.75F * Easing.SMOOTHSTEP.apply(clamp01((t - languageAt) / 0.4F));
    // Each index passed to in staggers one element's entrance: eyebrow, title, subtitle and,
    // later, the navigation row (index 6).
    float b0 = step.in(t, 0), b1 = step.in(t, 1), b2 = step.in(t, 2);
    Painter.eyebrow(canvas, step.eyebrow, centerX, top + 6 + (1 - b0) * 8, b0 * enter);
    canvas.pushAlpha(b1 * enter);
    canvas.text(FontWeight.BOLD, step.title(), centerX, top + 42 + (1 - b1) * 10, 30, Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE, -0.012F);
    canvas.popAlpha();
    canvas.pushAlpha(b2 * enter);
    canvas.paragraph(FontWeight.REGULAR, step.subtitle, centerX - subW / 2, top + 66 + (1 - b2) * 8, 14, subW, 1.45F, Palette.TEXT_2, HorizontalAlign.CENTER);
    canvas.popAlpha();

    float bodyTop = top + headline + bodyGap;
    step.render(ui, cx, bodyTop, cw, live);

    float navY = bodyTop + bodyHeight + 40 + 46 / 2F;
    float b6 = step.in(t, 6);
    canvas.pushAlpha(b6);
    // Navigation becomes clickable before its fade-in has finished.
    boolean navLive = live && b6 > 0.7F;
    // Back is hidden on the first step and in photo-only mode.
    if (index > 0 && !photoOnly) {
      back.render(ui, cx, navY, NAV, "Back", "arrow-left", null, StartButton.Style.GHOST, true, navLive);
    }
    String primary = step.nextLabel();
    float nw = StartButton.width(canvas, primary, null, "arrow-right", NAV);
    float nx = cx + cw - nw;
    // next is drawn enabled only when the step reports ready.
    next.render(ui, nx, navY, NAV, primary, null, "arrow-right", StartButton.Style.PRIMARY, step.ready(), navLive);
    // Key hint showing that Enter continues.
    float capW = Math.max(21f, canvas.textWidth(FontWeight.SEMIBOLD, "Enter", 10) + 12);
    canvas.pushAlpha(0.8F);
    Widgets.keyCap(canvas, "Enter", nx - 14 - capW, navY, 10, Palette.TEXT_3);
    canvas.popAlpha();
    // The two pops undo the 0.8 hint alpha and the navigation fade.
    canvas.popAlpha();
  }

  /**
   * Scales with width and is clamped to 32–72; w = 1000 gives 45.
   */
  private static float margin(float w) { return Math.max(32, Math.min(72, w * 0.045F)); }

  // ── flow ──

  boolean next() {
    if (closing) return false;
    OnboardingStep step = current();
    if (!step.ready()) {
      SoundPlayer.play(UiSound.DENY);
      return false;
    }
    if (photoOnly) {
      leave();
    } else if (index >= steps.size() - 1) {
      finish(false);
    } else {
      go(index + 1, 1);
    }
    return true;
  }

  private void back() {
    if (photoOnly) {
      leave();
    } else if (index > 0) {
      // On the first step back does nothing.
      go(index - 1, -1);
    }
  }

  private void go(int to, int direction) {
    float t = GuiRenderer.get().time();
    OnboardingStep out = current();
    out.leave();
    leaving = out;
    leftAt = t;
    this.direction = direction;
    // The target is clamped into the list, so a dev jump to step 99 with 7 steps lands on index 6.
    index = Math.max(0, Math.min(steps.size() - 1, to));
    // The new step enters 0.08 seconds after the old one starts leaving.
    current().enter(t + 0.08F);
    SoundPlayer.play(direction > 0 ? UiSound.SELECT : UiSound.TAB);
  }

  void languageChanged() {
    // Restarts the text fade in drawStep.
    languageAt = GuiRenderer.get().time();
  }

  void finish(boolean openMenu) {
    // The closing guard makes repeated calls do nothing. The client, parent and game language are
    // captured before fading, for the deferred action.
    if (closing) return;
    current().leave();
    WelcomeManager.markDone();
    SessionState.save();
    String game = language != null ? language.gameLanguage() : null;
    class_310 mc = field_22787;
    class_437 back = parent;
    close(() -> {
      // The menu opens only when asked for and the parent isn't already a MenuScreen; otherwise
      // the parent is shown again.
      if (openMenu && !(back instanceof MenuScreen)) {
        // Open the menu on the Profile category.
        SessionState.lastCategory = Category.PROFILE;
        mc.method_1507(new MenuScreen(back));
      } else {
        mc.method_1507(back);
      }
      // The game language is applied after the screen switch, and only when one was chosen and
      // method_4668 finds it.
      if (game != null && mc.method_1526().method_4668(game) != null) {
        mc.field_1690.field_1883 = game;
        mc.method_1526().method_4667(game);
        mc.field_1690.method_1640();
        mc.method_1521();
      }
    });
    SoundPlayer.play(UiSound.CLOSE);
  }

  private void leave() {
    // The photo frame is saved before returning to the parent.
    ProfilePhoto.saveFrame();
    class_437 back = parent;
    class_310 mc = field_22787;
    close(() -> mc.method_1507(back));
    SoundPlayer.play(UiSound.CLOSE);
  }

  private void close(Runnable action) {
    // The screen switch itself waits until the render pass sees the fade finish.
    closing = true;
    open.target(0);
    after = action;
  }

  // ── input ──

  private float toCanvas(double gui) {
    return GuiRenderer.get().fromGui(gui);
  }

  @Override
  public boolean method_25402(class_11909 event, boolean doubleClick) {
    return pointerPressed(toCanvas(event.comp_4798()), toCanvas(event.comp_4799()), event.method_74245());
  }

  @Override
  public boolean method_25406(class_11909 event) {
    return pointerReleased(toCanvas(event.comp_4798()), toCanvas(event.comp_4799()));
  }

  @Override
  public boolean method_25403(class_11909 event, double ox, double oy) {
    // Drag and scroll are still consumed while closing but don't reach the step.
    if (!closing) current().mouseDrag(toCanvas(event.comp_4798()), toCanvas(event.comp_4799()));
    return true;
  }

  @Override
  public boolean method_25401(double x, double y, double ox, double oy) {
    if (!closing) current().scroll(toCanvas(x), toCanvas(y), oy);
    return true;
  }

  private boolean pointerPressed(float mx, float my, int button) {
    // pointerDown is set even while closing, so the matching release still clears it.
    pointerDown = true;
    if (closing) return true;
    // Only button 0 reaches the skip, back and next buttons, checked in that order; any other
    // press goes to the current step.
    if (button == 0 && skip.hit(mx, my)) {
      if (photoOnly) leave();
      else finish(false);
    } else if (button == 0 && back.hit(mx, my)) {
      back();
    } else if (button == 0 && next.hit(mx, my)) {
      next();
    } else {
      current().mouseDown(mx, my, button);
    }
    return true;
  }

  private boolean pointerReleased(float mx, float my) {
    pointerDown = false;
    // The release is always forwarded, even while closing.
    current().mouseUp(mx, my);
    return true;
  }

  @Override
  public boolean method_25404(class_11908 event) {
    int code = event.comp_4795();
    if (closing) return true;
    OnboardingStep step = current();
    // A step that captures keys gets every key, so Escape and Enter don't navigate. Otherwise the
    // step handles a key first, before Escape and Enter are checked.
    if (step.capturesKeys()) {
      step.keyPressed(code);
      return true;
    }
    if (step.keyPressed(code)) return true;
    switch (code) {
      case GLFW.GLFW_KEY_ESCAPE -> back();
      case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> next();
      default -> {}
    }
    return true;
  }

  @Override
  public boolean method_25400(class_11905 event) {
    if (!closing) current().charTyped(event.comp_4793());
    return true;
  }

  @Override
  public void method_29638(List<Path> paths) {
    // Dropped files are offered as profile photo imports, and the sound reflects the result.
    if (ProfilePhoto.importFiles(paths)) SoundPlayer.play(UiSound.EXPAND);
    else SoundPlayer.play(UiSound.DENY);
  }

  // ── dev / test actions ──

  /**
   * Scripted actions that drive the onboarding: navigation, values and synthetic
   * input, the latter going through the same pointer paths as real mouse input.
   */
  public void devAction(String action, String argument) {
    // Arguments are ';'-separated; for example, click takes "120;80".
    String[] args = argument.split(";");
    switch (action) {
      case "step" -> {
        int to = Integer.parseInt(args[0]);
        // The slide direction is the sign of the jump.
        if (to != index) go(to, Integer.signum(to - index));
      }
      case "next" -> next();
      case "back" -> back();
      case "lang" -> {
        // An argument starting with "ru" selects option 1 and anything else option 0; the optional
        // second argument is parsed as a boolean.
        if (language != null) language.dev(args[0].startsWith("ru") ? 1 : 0, args.length > 1 && Boolean.parseBoolean(args[1]));
      }
      // The whole argument, not split, becomes the name.
      case "name" -> Modules.PROFILE.name.set(argument);
      case "move" -> {
        devMouseX = Float.parseFloat(args[0]);
        devMouseY = Float.parseFloat(args[1]);
      }
      case "click" -> {
        float x = Float.parseFloat(args[0]), y = Float.parseFloat(args[1]);
        devMouseX = x;
        devMouseY = y;
        // Presses and releases at one point and moves the dev cursor there.
        pointerPressed(x, y, 0);
        pointerReleased(x, y);
      }
      case "drag" -> {
        float x0 = Float.parseFloat(args[0]), y0 = Float.parseFloat(args[1]);
        float x1 = Float.parseFloat(args[2]), y1 = Float.parseFloat(args[3]);
        pointerPressed(x0, y0, 0);
        // Eight evenly spaced drag points; dragging x from 0 to 80 visits 10, 20, … 80.
        for (int i = 1; i <= 8; i++) {
          float k = i / 8F;
          current().mouseDrag(x0 + (x1 - x0) * k, y0 + (y1 - y0) * k);
        }
        pointerReleased(x1, y1);
      }
      case "scroll" -> current().scroll(Float.parseFloat(args[0]), Float.parseFloat(args[1]), Double.parseDouble(args[2]));
      case "key" -> current().keyPressed(Integer.parseInt(args[0]));
      case "import" -> ProfilePhoto.importFiles(List.of(Path.of(argument)));
      // Opens the menu only when the argument is exactly "open".
      case "finish" -> finish(argument.equals("open"));
      default -> VisualManager.LOGGER.warn("Unknown welcome dev action {}", action);
    }
  }

  /**
   * Values below 0 become 0 and values above 1 become 1.
   */
  private static float clamp01(float v) { return v < 0 ? 0 : Math.min(v, 1); }
}

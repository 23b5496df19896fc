/*
 * Roles: a role you give a player, written with & or § colour codes, shown before their name in the
 * tab list and on their name tag. Roles are kept in the module's "roles" list and managed from chat
 * with .fr (RoleCommands routes it here) or with bellevo:roles chat buttons, whose text is taken as
 * the words after .fr. Running, it owns PlayerDisplayHooks and listens to ChatCommands' chat and
 * click channels; the preview shows your own tag.
 */
package dev.bellevo.features.roles;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ChatCommands;
import dev.bellevo.loader.fabric.visual.PlayerDisplayHooks;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.ReplacementListSetting.Replacement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_10017;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

public final class RolesModule extends FabricModule {
    private static final String USAGE = "Usage: .fr add <player> <role> | .fr remove <player> | .fr list | .fr clear";

    /**
     * Each entry maps a player name (from, matched ignoring case) to role text in & or § codes
     * (to).
     */
    final ReplacementListSetting roles = add(new ReplacementListSetting("roles", "Roles", "Players and the role shown before their name"));
    final BooleanSetting tab = bool("tab", "Tab list", "Show roles in the tab list", true);
    final BooleanSetting nameTags = bool("name_tags", "Name tags", "Show roles on name tags", true);

    public RolesModule() {
        super("roles", "Roles", "Give players roles beside their names", "badge");
    }

    @Override
    protected void attach(ModuleContext context) {
        // This listener and the two chat listeners below are all handed to context.own along with
        // attach.
        context.own(PlayerDisplayHooks.install(new PlayerDisplayHooks.PlayerDisplayListener() {
            @Override
            public class_2561 prefix() {
                // Returns empty text rather than null when your own name has no role.
                class_2561 role = role(ownName());
                return role != null ? role : class_2561.method_43473();
            }

            @Override
            public boolean any() {
                return !roles.get().isEmpty();
            }

            @Override
            public class_2561 withRoles(class_2561 display, String name) {
                return RolesModule.this.withRoles(display, name);
            }

            @Override
            public class_2561 own(class_2561 display) {
                return RolesModule.this.withRoles(display, RolesModule.ownName());
            }

            @Override
            public void decorate(class_1297 entity, class_10017 state) {
                // Replaces the state's name only when name tags are on and the state has a name.
                // name() adds a role only for player entities.
                if (nameTags.enabled() && state.field_53337 != null) state.field_53337 = name(entity, state.field_53337);
            }

            @Override
            public class_2561 name(class_1297 entity, class_2561 name) {
                return entity instanceof class_1657 player ? RolesModule.this.withRoles(name, player.method_7334().name()) : name;
            }

            @Override
            public class_2561 tab(class_640 info, class_2561 name) {
                // Uses the name from the entry's profile. With the tab option off or no profile,
                // the name is returned unchanged.
                return tab.enabled() && info.method_2966() != null ? RolesModule.this.withRoles(name, info.method_2966().name()) : name;
            }
        }));
        context.own(ChatCommands.chat(this::command));
        // Reacts only to custom click events whose id is bellevo:roles. Their string payload, or
        // "" when there is none, runs as the words after .fr. Because run always returns true, a
        // matching event is reported as handled.
        context.own(ChatCommands.click(event -> event instanceof class_2558.class_11506 custom
                && custom.comp_4378().equals(class_2960.method_60655("bellevo", "roles"))
                && run(custom.comp_4379().flatMap(tag -> tag.method_68658()).orElse(""))));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new RolesHudElement(this);
    }

    static String ownName() {
        return class_310.method_1551().method_1548().method_1676();
    }

    /** The player's role as styled text, or null when they have none. */
    @Nullable class_2561 role(String name) {
        // The first entry whose name matches wins. Edits made through run remove any same-name
        // entry before adding, so such edits leave one entry per name.
        for (Replacement entry : roles.get()) {
            if (entry.from().equalsIgnoreCase(name)) return LegacyText.legacy(entry.to(), class_2583.field_24360);
        }
        return null;
    }

    private class_2561 withRoles(class_2561 display, String name) {
        class_2561 role = role(name);
        // For example, role "&6Owner" and display "Steve" give the styled role, a space, then
        // "Steve".
        return role == null ? display : class_2561.method_43473().method_10852(role).method_10852(class_2561.method_43470(" ")).method_10852(display);
    }

    /** Handles chat text that is a .fr command (the rest is not ours). */
    private boolean command(String text) {
        String stripped = text.strip();
        // Accepts ".fr" alone or ".fr" followed by a space, in any case. "&&" binds tighter than
        // "||", so ".friend" is rejected because its fourth character is not a space.
        if (!stripped.regionMatches(true, 0, ".fr", 0, 3) || stripped.length() > 3 && stripped.charAt(3) != ' ') return false;
        return run(stripped.substring(3));
    }

    /** Runs the words after .fr and answers in chat. */
    boolean run(String arguments) {
        // The limit of 3 lets a role keep its spaces. ".fr add Steve &6Head Admin" splits into
        // add, Steve and "&6Head Admin". Empty input yields a single "" word, which falls through
        // to the usage reply.
        String[] words = arguments.strip().split(" +", 3);
        String action = words[0].toLowerCase(Locale.ROOT);
        // Edits go to a copy, which is written back through roles.set only once an edit has
        // succeeded.
        List<Replacement> list = new ArrayList<>(roles.get());
        // Listing returns early, so nothing is stored.
        if (action.equals("list") && words.length == 1) {
            reply(list.isEmpty() ? "No roles yet" : "Roles (" + list.size() + "):");
            for (Replacement entry : list) {
                reply(class_2561.method_43470(entry.from() + " ").method_10852(LegacyText.legacy(entry.to(), class_2583.field_24360)));
            }
            return true;
        }
        if (action.equals("clear") && words.length == 1) {
            list.clear();
            reply("All roles removed");
        } else if (action.equals("add") && words.length == 3 && !LegacyText.plain(words[2]).isBlank()) {
            // Replaces an existing role for the same name, whatever its case.
            list.removeIf(entry -> entry.from().equalsIgnoreCase(words[1]));
            list.add(new Replacement(words[1], words[2]));
            reply(class_2561.method_43470(words[1] + " is now ").method_10852(LegacyText.legacy(words[2], class_2583.field_24360)));
        } else if (action.equals("remove") && words.length == 2) {
            // Removing a name that has no role replies and returns before saving.
            if (!list.removeIf(entry -> entry.from().equalsIgnoreCase(words[1]))) {
                reply(words[1] + " has no role");
                return true;
            }
            reply("Removed the role of " + words[1]);
        } else {
            reply(USAGE);
            return true;
        }
        // The setting is updated first, then written out. If writing fails, the error is only
        // logged and the in-memory change stays.
        roles.set(list);
        try {
            ModulePages.storeSettings(id(), values());
        } catch (IOException error) {
            VisualManager.LOGGER.warn("Roles could not be saved", error);
        }
        // Every .fr input counts as handled, including usage errors, so command() consumes any
        // text that starts with .fr.
        return true;
    }

    private static void reply(String text) {
        reply(class_2561.method_43470(text).method_10862(class_2583.field_24360.method_10977(class_124.field_1080)));
    }

    private static void reply(class_2561 text) {
        class_746 player = class_310.method_1551().field_1724;
        // Nothing is shown while there is no player. The false argument sends the text as an
        // ordinary chat message rather than an overlay.
        if (player != null) player.method_7353(text, false);
    }
}

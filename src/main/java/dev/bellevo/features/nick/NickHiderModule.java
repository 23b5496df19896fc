/*
 * Streamer mode: hides the player's own name, other players' names, extra words and skins behind
 * stand-ins, and applies custom name replacements. NickHiderState reads these settings; running,
 * it owns NickContract with NickHiderState's handler and refreshes the chat each tick the names
 * change.
 */
package dev.bellevo.features.nick;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.NickContract;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.module.setting.TextSetting;

/**
 * Holds the streamer-mode settings and wires NickHiderState into the game on attach. The state is
 * installed with this module as its settings source and switched on, then its handler goes into
 * NickContract and its tick method is hooked. Both registrations are given to the context. On
 * disable the state is released.
 */
public final class NickHiderModule extends FabricModule {
    final BooleanSetting hideSelf = bool("hide_self", "Hide my name", "Show a stand-in wherever your name appears", true);
    final TextSetting selfName = add(new TextSetting("self_name", "My stand-in", "Shown instead of your name", "You", 16));
    final TextSetting extraNames = add(new TextSetting("extra_names", "Also hide", "Other names of yours, separated by commas", "", 256));
    final BooleanSetting hideSelfSkin = bool("hide_self_skin", "Hide my skin", "Show a default skin instead of yours", false);
    final BooleanSetting hideOthers = bool("hide_others", "Hide other names", "Show a stand-in for every other player", false);
    final TextSetting othersName = add(new TextSetting("others_name", "Others' stand-in", "Shown instead of other players' names", "Player", 16));
    final BooleanSetting hideOthersSkin = bool("hide_others_skin", "Hide other skins", "Show default skins for other players", false);
    final ReplacementListSetting replacements = add(new ReplacementListSetting("replacements", "Custom names", "Show chosen players under a name you pick"));

    public NickHiderModule() {
        super("nick_hider", "Streamer Mode", "Hide names and skins on screen", "venetian-mask");
    }

    @Override
    protected void attach(ModuleContext context) {
        // Installing comes first so the state has its settings before it is enabled and before its
        // handler is handed out.
        NickHiderState.install(this);
        NickHiderState.setEnabled(true);
        // This registration and the tick hook below are both handed to the context to own.
        context.own(NickContract.install(NickHiderState.handler()));
        context.own(GameHooks.onTick(NickHiderState::tick));
    }

    @Override
    protected void onDisable() {
        // Releases the state that attach installed and enabled.
        NickHiderState.release();
    }
}

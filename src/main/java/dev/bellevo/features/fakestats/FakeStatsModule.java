/*
 * Fake stats: keeps a local balance, shown in place of the amount on every sidebar line that holds
 * one (in short form, "1.5m"), and lets payments (fake pay) come out of it. The balance starts at
 * the setting each time the module starts.
 */
package dev.bellevo.features.fakestats;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ChatCommands;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.TextSetting;

import net.minecraft.class_2561;

public final class FakeStatsModule extends FabricModule {
    final TextSetting balance = add(new TextSetting("balance", "Balance", "Shown on the sidebar, for example 1.5m", "1m", 24));
    final BooleanSetting payFromBalance = bool("pay_from_balance", "Pay from balance", "Payments with fake pay lower the balance", true);
    private double current;

    public FakeStatsModule() {
        super("fake_stats", "Fake Stats", "Show a balance of your choice", "chart-no-axes-column");
    }

    @Override
    protected void attach(ModuleContext context) {
        current = StatValueFormatter.parse(balance.get());
        context.own(ChatCommands.stats(new ChatCommands.LocalStatsHandler() {
            @Override
            public boolean paysFromBalance() {
                return payFromBalance.enabled();
            }

            @Override
            public double balance() {
                return current;
            }

            @Override
            public void pay(double amount) {
                current -= amount;
            }

            @Override
            public void beginSidebar() {
            }

            @Override
            public class_2561 lineForWidth(class_2561 line) {
                return lineForDraw(line);
            }

            @Override
            public class_2561 lineForDraw(class_2561 line) {
                return Double.isNaN(current) ? line : StatValueFormatter.replaceNumber(line, StatValueFormatter.shortForm(current));
            }
        }));
    }
}

/*
 * Fake pay: a "/pay <player> <amount>" typed while the local balance pays for payments (see the
 * fake stats module) is paid from that balance and not sent. The amount may carry a $, € or £
 * prefix and a short suffix ("2.5k"); a command whose amount does not read as a positive number
 * goes to the server as usual.
 */
package dev.bellevo.features.fakepay;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.ChatCommands;

public final class FakePayModule extends FabricModule {
    public FakePayModule() {
        super("fake_pay", "Fake Pay", "Pay from your local balance", "banknote");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(ChatCommands.command(command -> {
            String[] words = command.strip().split(" +");
            if (!ChatCommands.name(command).equals("pay") || words.length != 3 || !ChatCommands.paysFromBalance()) return false;
            double amount = AmountFormatter.parse(words[2]);
            if (!(amount > 0)) return false;
            ChatCommands.pay(amount);
            return true;
        }));
    }
}

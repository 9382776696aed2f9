// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.util.CommandExecutor;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared reward-kind registry with the built-in kinds: {@code Item} / {@code Stamped_Item} (see
 * {@link LootRewardKinds}), {@code Command} (a console or player command with {@code {player}}, {@code {uuid}},
 * {@code {source}} and {@code {<param>}} placeholders) and {@code Currency} (a wallet credit).
 */
public final class RewardKinds {

    private static final RewardKindRegistry SHARED = build();

    private RewardKinds() {}

    @Nonnull
    public static RewardKindRegistry shared() {
        return SHARED;
    }

    @Nonnull
    private static RewardKindRegistry build() {
        RewardKindRegistry r = new RewardKindRegistry();
        LootRewardKinds.register(r);
        r.register("Command", new CommandKind());
        r.register("Currency", new CurrencyKind());
        return r;
    }

    /** The command of a spec ({@code command}, else {@code id}) with its placeholders filled, or null. */
    @Nullable
    static String commandOf(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
        String command = spec.param("command") != null ? spec.param("command") : spec.param("id");
        if (command == null || command.isBlank()) return null;
        String out = command.replace("{player}", subject.name())
                .replace("{uuid}", subject.id().toString())
                .replace("{source}", sourceId);
        for (Map.Entry<String, String> e : spec.params().entrySet()) out = out.replace("{" + e.getKey() + "}", e.getValue());
        return out.trim().startsWith("/") ? out.trim().substring(1) : out.trim();
    }

    private static final class CommandKind implements RewardHandler {
        @Override
        public boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            String command = commandOf(spec, subject, sourceId);
            if (command == null) return false;
            if ("player".equals(spec.paramOr("runas", "").trim().toLowerCase(Locale.ROOT))) {
                PlayerRef ref = subject.playerRef();
                if (ref == null) return false;
                CommandExecutor.executeAsPlayer(ref, command);
                return true;
            }
            return CommandRunner.run(command, null, null);
        }

        @Nullable
        @Override
        public String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            return commandOf(spec, subject, sourceId);
        }
    }

    private static final class CurrencyKind implements RewardHandler {
        @Nullable
        private static String currencyOf(@Nonnull RewardSpec spec) {
            String id = spec.param("currency") != null ? spec.param("currency") : spec.param("currencyid");
            return id == null || id.isBlank() ? null : id.trim();
        }

        @Override
        public boolean grant(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            String id = currencyOf(spec);
            long amount = spec.longParam("amount", 0L);
            CurrencyEngine engine = CommerceDefaults.currencyEngine();
            CurrencyDef def = id == null ? null : engine.definition(id);
            if (def == null || amount <= 0) return false;
            if (def.isItemBacked() && subject.player() == null) return false;
            long before = engine.balance(subject, id);
            return engine.credit(subject, id, amount) > before || (!def.isUncapped() && before >= def.cap());
        }

        @Nullable
        @Override
        public String retryCommand(@Nonnull RewardSpec spec, @Nonnull Subject subject, @Nonnull String sourceId) {
            String id = currencyOf(spec);
            long amount = spec.longParam("amount", 0L);
            return id == null || amount <= 0 ? null
                    : "mmocurrency give --player=" + subject.name() + " --currency=" + id + " --amount=" + amount;
        }
    }
}

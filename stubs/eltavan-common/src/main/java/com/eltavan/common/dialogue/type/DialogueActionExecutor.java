// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.type;

import com.eltavan.common.dialogue.DialogueExecContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The registered action types, by name and by class, and the running of a chosen option's actions. */
public final class DialogueActionExecutor {

    private static final Logger LOG = Logger.getLogger("EltavanCommon");

    /** What running actions reports back: the quests they completed. */
    public static final class Mut {
        private final List<String> completedQuests = new ArrayList<>();

        public void reportCompleted(@Nonnull String questId) {
            completedQuests.add(questId);
        }

        @Nonnull
        public List<String> completedQuests() {
            return List.copyOf(completedQuests);
        }
    }

    private final Map<String, DialogueActionType<?>> byName = new LinkedHashMap<>();
    private final Map<Class<?>, DialogueActionType<?>> byClass = new LinkedHashMap<>();
    private final Map<String, String> owners = new LinkedHashMap<>();

    /** Registers (or replaces, for the same owner) an action type. False when another owner holds the name. */
    public synchronized boolean register(@Nonnull String owner, @Nonnull DialogueActionType<?> type) {
        String key = type.name().toLowerCase(Locale.ROOT);
        String holder = owners.get(key);
        if (holder != null && !holder.equals(owner)) return false;
        DialogueActionType<?> old = byName.put(key, type);
        if (old != null) byClass.remove(old.type());
        byClass.put(type.type(), type);
        owners.put(key, owner);
        return true;
    }

    public synchronized boolean handles(@Nonnull Class<? extends DialogueAction> type) {
        return byClass.containsKey(type);
    }

    @Nullable
    public synchronized DialogueActionType<?> type(@Nullable String name) {
        return name == null ? null : byName.get(name.trim().toLowerCase(Locale.ROOT));
    }

    @Nullable
    public synchronized DialogueActionType<?> typeOf(@Nullable DialogueAction action) {
        return action == null ? null : byClass.get(action.getClass());
    }

    @Nonnull
    public synchronized Collection<DialogueActionType<?>> types() {
        return List.copyOf(byName.values());
    }

    /** Runs the actions in order; an action of no registered type, or one that throws, is logged and skipped. */
    public void execute(@Nonnull List<DialogueAction> actions, @Nonnull DialogueExecContext ctx, @Nonnull Mut out) {
        for (DialogueAction action : actions) {
            DialogueActionType<?> type = typeOf(action);
            if (type == null) {
                LOG.warning("Dialogue '" + ctx.dialogue().getId() + "': no handler for " + action.getClass().getSimpleName());
                continue;
            }
            try {
                type.run(action, ctx, out);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Dialogue '" + ctx.dialogue().getId() + "' action " + type.name() + " failed", e);
            }
        }
    }

    /** The once-flag key of an option's action: the same option of the same node pays once per player. */
    @Nonnull
    public static String rewardOnceKey(@Nonnull String dialogueId, @Nullable String nodeId, int optionIndex) {
        return "once:" + dialogueId + "/" + (nodeId == null ? "" : nodeId) + "/" + optionIndex;
    }
}

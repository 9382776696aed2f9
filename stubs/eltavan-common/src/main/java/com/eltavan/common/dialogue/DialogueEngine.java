// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue;

import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.DialogueOption;
import com.eltavan.common.dialogue.schema.DialogueStart;
import com.eltavan.common.dialogue.schema.DialogueSugarLeaf;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.state.DialogueMemories;
import com.eltavan.common.dialogue.style.DialogueOptionStyle;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.dialogue.type.DialogueActionExecutor;
import com.eltavan.common.dialogue.type.DialogueActionType;
import com.eltavan.common.dialogue.type.DialogueCondition;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.dialogue.RuntimeDialogueQuests;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.subject.Subject;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The conversation interpreter shared by every mod: reads dialogues with the registered action and condition types,
 * opens a conversation for a player (start beats, memories, payloads), lists the options whose conditions hold and
 * runs the chosen option's actions.
 */
public final class DialogueEngine {

    private static final DialogueEngine SHARED = new DialogueEngine();

    /** The type name of the built-in page action. */
    public static final String OPEN_PAGE = "OpenPage";
    /** The type name of the built-in talked-to action. */
    public static final String MARK_TALKED = "MarkTalked";

    private record ConditionType(String owner, Class<? extends DialogueCondition> type,
                                 BuilderCodec<? extends DialogueCondition> codec) {}

    /** What choosing an option did: the node it leads to (null ends the conversation) and what its actions reported. */
    public record Step(@Nullable String nextNode, @Nonnull DialogueActionExecutor.Mut reported) {}

    private final DialogueActionExecutor executor = new DialogueActionExecutor();
    private final Map<String, ConditionType> conditions = new LinkedHashMap<>();
    private final Map<String, RuntimeDialogueQuests> quests = new LinkedHashMap<>();
    private volatile int vocabulary;

    private DialogueEngine() {
        executor.register("EltavanCommon", DialogueActionType.of(MARK_TALKED, DialogueAction.MarkTalked.class,
                DialogueAction.MarkTalked.CODEC, (action, ctx, out) -> markTalked(action.getTarget(), ctx)));
        executor.register("EltavanCommon", DialogueActionType.of(OPEN_PAGE, DialogueAction.OpenPage.class,
                DialogueAction.OpenPage.CODEC, (action, ctx, out) -> openPage(action.getTarget(), ctx)));
    }

    @Nonnull
    public static DialogueEngine shared() {
        return SHARED;
    }

    /** Registers an action type on the shared engine. */
    public static void registerShared(@Nonnull String owner, @Nonnull DialogueActionType<?> type) {
        if (!SHARED.executor.register(owner, type)) {
            throw new IllegalStateException("Dialogue action '" + type.name() + "' is already registered by another mod");
        }
        SHARED.vocabulary++;
    }

    /** Registers a condition type ({@code {"Type": name, ...}} in a {@code When} list) on the shared engine. */
    public static synchronized <C extends DialogueCondition> void registerConditionShared(
            @Nonnull String owner, @Nonnull String name, @Nonnull Class<C> type, @Nonnull BuilderCodec<C> codec) {
        SHARED.conditions.put(name.trim().toLowerCase(Locale.ROOT), new ConditionType(owner, type, codec));
        SHARED.vocabulary++;
    }

    /** Installs a mod's quest vocabulary: how a conversation's talker becomes a progression subject. */
    public static synchronized void installQuests(@Nonnull String owner, @Nonnull RuntimeDialogueQuests vocabulary) {
        SHARED.quests.put(owner, vocabulary);
    }

    /** Changes whenever an action or condition type is registered, so read dialogues can be read again. */
    public int vocabulary() {
        return vocabulary;
    }

    @Nonnull
    public DialogueActionExecutor executor() {
        return executor;
    }

    /** The talker as a progression subject, through the first installed quest vocabulary; null when none is. */
    @Nullable
    public synchronized Subject subject(@Nonnull DialogueContext ctx) {
        for (RuntimeDialogueQuests q : quests.values()) {
            Subject s = q.subject(ctx);
            if (s != null) return s;
        }
        return null;
    }

    // ------------------------------------------------------------------ running

    /** Opens {@code dialogue} for the player (payloads captured now). */
    @Nonnull
    public DialogueContext open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull Player player, @Nonnull NpcDialogue dialogue, @Nullable String npcId) {
        var playerRef = PlayerAccess.playerRef(store, ref);
        DialogueMemories.Flags flags = playerRef != null
                ? DialogueMemories.of(playerRef.getUuid()) : new DialogueMemories.Flags();
        return new DialogueContext(dialogue, store, ref, player, playerRef, npcId,
                DialoguePayloads.capture(store, ref, player), flags);
    }

    /**
     * Runs the opening: the first beat (of {@code First} on the first talk, else of {@code Then}) whose conditions hold
     * runs its actions; returns the node the conversation opens at (null when the dialogue has no node).
     */
    @Nullable
    public String start(@Nonnull DialogueContext ctx) {
        NpcDialogue d = ctx.dialogue();
        String seenKey = "seen:" + d.getId();
        boolean firstTime = !ctx.flags().has(seenKey);
        ctx.flags().set(seenKey);
        List<DialogueStart.Beat> beats = firstTime && !d.getStart().first().isEmpty()
                ? d.getStart().first() : d.getStart().then();
        for (DialogueStart.Beat beat : beats) {
            if (beat == null || !holds(beat.getWhen(), ctx)) continue;
            executor.execute(beat.getActions(), new DialogueExecContext(ctx, null, -1), new DialogueActionExecutor.Mut());
            if (beat.getNode() != null && d.getNode(beat.getNode()) != null) return beat.getNode();
            break;
        }
        return d.entryNodeId();
    }

    /** The node's options whose conditions hold for the talker, in authored order. */
    @Nonnull
    public List<DialogueOption> visibleOptions(@Nonnull DialogueContext ctx, @Nonnull String nodeId) {
        DialogueNode node = ctx.dialogue().getNode(nodeId);
        if (node == null) return List.of();
        List<DialogueOption> out = new ArrayList<>();
        for (DialogueOption o : node.getOptions()) if (holds(o.getConditions(), ctx)) out.add(o);
        return out;
    }

    /**
     * Chooses the option at {@code optionIndex} (its index within the node): refused (null) when it does not exist or
     * its conditions do not hold; otherwise runs its actions and answers where the conversation goes.
     */
    @Nullable
    public Step choose(@Nonnull DialogueContext ctx, @Nonnull String nodeId, int optionIndex) {
        DialogueNode node = ctx.dialogue().getNode(nodeId);
        if (node == null || optionIndex < 0 || optionIndex >= node.getOptions().size()) return null;
        DialogueOption option = node.getOptions().get(optionIndex);
        if (!holds(option.getConditions(), ctx)) return null;
        ctx.flags().set("chose:" + ctx.dialogue().getId() + "/" + nodeId + "/" + optionIndex);
        DialogueActionExecutor.Mut out = new DialogueActionExecutor.Mut();
        executor.execute(option.getActions(), new DialogueExecContext(ctx, nodeId, optionIndex), out);
        String next = option.getNext();
        return new Step(next != null && ctx.dialogue().getNode(next) != null ? next : null, out);
    }

    /** The option's style: authored, else that of its first action whose type has one, else NEUTRAL. */
    @Nonnull
    public DialogueOptionStyle styleOf(@Nonnull DialogueOption option) {
        if (option.getStyle() != null) return option.getStyle();
        for (DialogueAction a : option.getActions()) {
            DialogueActionType<?> t = executor.typeOf(a);
            if (t != null && t.style() != null) return t.style();
        }
        return DialogueOptionStyle.NEUTRAL;
    }

    private static boolean holds(@Nonnull List<DialogueCondition> when, @Nonnull DialogueContext ctx) {
        for (DialogueCondition c : when) {
            try {
                if (c != null && !c.test(ctx)) return false;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    private void markTalked(@Nullable String npcId, @Nonnull DialogueExecContext ctx) {
        String target = npcId != null && !npcId.isBlank() ? npcId : ctx.npcId();
        if (target == null || target.isBlank()) return;
        ctx.flags().set(DialogueMemories.talkedKey(target));
        Subject subject = subject(ctx);
        if (subject == null) return;
        ProgressionRuntime.questScope().run(subject, s -> ProgressionRuntime.quests()
                .dispatch(s, "TALK_TO_NPC", target, null, 1L, null, DispatchOptions.FULL));
    }

    private static void openPage(@Nullable Destination target, @Nonnull DialogueExecContext ctx) {
        if (target == null) return;
        Destinations.open(target, DestinationContext.of(ctx.store(), ctx.ref(), ctx.player())
                .withNpc(null, ctx.npcId(), null));
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads one conversation body: {@code Npc}, {@code Start {First, Then}} (beats: {@code When}, {@code Actions},
     * {@code Node}) and {@code Nodes} (each: {@code TextKey}/{@code Text}, {@code Options}: {@code TextKey}/{@code Text},
     * {@code When}, {@code Actions}, {@code Next}, {@code Style}, plus sugar keys). Problems are reported and the part
     * is left out.
     */
    @Nonnull
    public NpcDialogue read(@Nonnull String id, @Nonnull JsonObject body, @Nonnull Consumer<String> problems) {
        Map<String, DialogueNode> nodes = new LinkedHashMap<>();
        JsonObject nodesJson = object(body, "Nodes");
        for (Map.Entry<String, JsonElement> e : nodesJson.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject n = e.getValue().getAsJsonObject();
            List<DialogueOption> options = new ArrayList<>();
            JsonElement list = n.get("Options");
            if (list != null && list.isJsonArray()) {
                int i = 0;
                for (JsonElement o : list.getAsJsonArray()) {
                    String where = "node '" + e.getKey() + "' option " + i++;
                    if (o.isJsonObject()) options.add(option(o.getAsJsonObject(), id, where, problems));
                }
            }
            nodes.put(e.getKey(), new DialogueNode(e.getKey(), string(n, "TextKey"), string(n, "Text"), options));
        }
        JsonObject start = object(body, "Start");
        DialogueStart s = new DialogueStart(beats(start.get("First"), id, problems), beats(start.get("Then"), id, problems));
        return new NpcDialogue(id, string(body, "Npc"), s, nodes);
    }

    @Nonnull
    private DialogueOption option(@Nonnull JsonObject o, @Nonnull String id, @Nonnull String where,
                                  @Nonnull Consumer<String> problems) {
        List<DialogueAction> actions = actions(o.get("Actions"), id, where, problems);
        List<DialogueActionType<?>> sugared = new ArrayList<>();
        for (DialogueActionType<?> t : executor.types()) if (t.sugar() != null && o.has(t.sugar().key())) sugared.add(t);
        sugared.sort(Comparator.comparingInt(t -> t.sugar().priority()));
        for (DialogueActionType<?> t : sugared) {
            DialogueSugarLeaf<?> leaf = t.sugar();
            try {
                DialogueAction a = leaf.read(o);
                if (a != null) actions.add(a);
            } catch (Exception ex) {
                problems.accept("Dialogue '" + id + "' " + where + " " + leaf.key() + " cannot be read: " + ex.getMessage());
            }
        }
        DialogueOptionStyle style = null;
        String styleName = string(o, "Style");
        if (styleName != null) {
            try {
                style = DialogueOptionStyle.valueOf(styleName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                problems.accept("Dialogue '" + id + "' " + where + " has unknown style '" + styleName + "'");
            }
        }
        return new DialogueOption(string(o, "TextKey"), string(o, "Text"), conditions(o.get("When"), id, where, problems),
                actions, string(o, "Next"), style, string(o, "InjectedBy"));
    }

    @Nonnull
    private List<DialogueStart.Beat> beats(@Nullable JsonElement list, @Nonnull String id,
                                           @Nonnull Consumer<String> problems) {
        List<DialogueStart.Beat> out = new ArrayList<>();
        if (list == null || !list.isJsonArray()) return out;
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject b = el.getAsJsonObject();
            out.add(new DialogueStart.Beat(conditions(b.get("When"), id, "start beat", problems),
                    actions(b.get("Actions"), id, "start beat", problems), string(b, "Node")));
        }
        return out;
    }

    @Nonnull
    private List<DialogueAction> actions(@Nullable JsonElement list, @Nonnull String id, @Nonnull String where,
                                         @Nonnull Consumer<String> problems) {
        List<DialogueAction> out = new ArrayList<>();
        if (list == null || !list.isJsonArray()) return out;
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject a = el.getAsJsonObject();
            String type = string(a, "Type");
            try {
                if (OPEN_PAGE.equalsIgnoreCase(type)) {
                    out.add(new DialogueAction.OpenPage(destination(a.get("Target"))));
                    continue;
                }
                DialogueActionType<?> t = executor.type(type);
                if (t == null) {
                    problems.accept("Dialogue '" + id + "' " + where + " has an action of unknown type '" + type + "'");
                    continue;
                }
                DialogueAction action = t.codec().decodeJson(RawJsonReader.fromJsonString(a.toString()), new ExtraInfo());
                if (action != null) out.add(action);
            } catch (Exception ex) {
                problems.accept("Dialogue '" + id + "' " + where + " action '" + type + "' cannot be read: " + ex.getMessage());
            }
        }
        return out;
    }

    @Nonnull
    private synchronized List<DialogueCondition> conditions(@Nullable JsonElement list, @Nonnull String id,
                                                            @Nonnull String where, @Nonnull Consumer<String> problems) {
        List<DialogueCondition> out = new ArrayList<>();
        if (list == null || !list.isJsonArray()) return out;
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            String type = string(el.getAsJsonObject(), "Type");
            ConditionType t = type == null ? null : conditions.get(type.toLowerCase(Locale.ROOT));
            if (t == null) {
                problems.accept("Dialogue '" + id + "' " + where + " has a condition of unknown type '" + type + "'");
                continue;
            }
            try {
                DialogueCondition c = t.codec().decodeJson(RawJsonReader.fromJsonString(el.toString()), new ExtraInfo());
                if (c != null) out.add(c);
            } catch (Exception ex) {
                problems.accept("Dialogue '" + id + "' " + where + " condition '" + type + "' cannot be read: "
                        + ex.getMessage());
            }
        }
        return out;
    }

    /** A destination {@code {"Type": typeId, ...args}} through the registered destination type's codec. */
    @Nullable
    private static Destination destination(@Nullable JsonElement el) throws Exception {
        if (el == null || !el.isJsonObject()) return null;
        DestinationType<?> type = Destinations.type(string(el.getAsJsonObject(), "Type"));
        if (type == null) throw new IllegalArgumentException("unknown destination " + el);
        return type.codec().decodeJson(RawJsonReader.fromJsonString(el.toString()), new ExtraInfo());
    }

    @Nonnull
    private static JsonObject object(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    @Nullable
    private static String string(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && !el.getAsString().isBlank() ? el.getAsString().trim() : null;
    }
}

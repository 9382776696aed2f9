package com.eltavan.mmoskilltree.asset;

import com.google.gson.JsonObject;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.quest.asset.QuestAsset;
import com.eltavan.common.quest.asset.QuestAssetStore;
import com.eltavan.mmoskilltree.migrate.LegacyQuestConverter;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * The compat layer for quests an asset pack ships in the retired {@code Server/MMOSkillTree/Quests/} format.
 *
 * <p>Each such quest is converted against the current task templates by {@link LegacyQuestConverter}, and the
 * converted set is contributed to the shared {@link QuestAssetStore}. Quests the converter refuses are reported and
 * left out.
 */
public final class LegacyQuestLayer {

    /** One quest file's parsed JSON, kept with the pack that shipped it for messages. */
    public record Entry(@Nonnull String pack, @Nonnull JsonObject payload) {}

    /**
     * Guards templates, quests and contributedCount together, so a template merge and a quest
     * merge never convert against a half-replaced state.
     */
    private static final Object LOCK = new Object();

    /** The task templates the retired-format quests inherit from, keys lowercased. Empty until some arrive. */
    private static Map<String, JsonObject> templates = Map.of();

    /** The retired-format quests last handed in, by id. */
    private static Map<String, Entry> quests = Map.of();

    /** How many quests were contributed last time, for the cheap skip. */
    private static int contributedCount;

    private LegacyQuestLayer() {}

    /**
     * Replaces the task templates and reconverts the retired-format quests against them. Returns whether the shared
     * store was written.
     */
    public static boolean mergeTemplates(@Nonnull Map<String, JsonObject> layer) {
        synchronized (LOCK) {
            Map<String, JsonObject> lowered = new LinkedHashMap<>();
            for (Map.Entry<String, JsonObject> entry : layer.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Entries with a null key or value are dropped; keys collide after
                    // lowercasing, and the later entry in the map's iteration order wins.
                    lowered.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
                }
            }
            // The map is replaced, not merged: templates absent from this call are gone for every
            // later conversion.
            templates = lowered;
            // The inheritance inputs changed, so the converted payloads change with them.
            return contribute(false);
        }
    }

    /**
     * Replaces the retired-format quests and (re)contributes the set. Returns whether it touched the shared store.
     */
    public static boolean mergeQuests(@Nonnull Map<String, Entry> layer) {
        synchronized (LOCK) {
            // Copied so later changes to the caller's map do not alter what is converted on a
            // template reload.
            quests = new LinkedHashMap<>(layer);
            return contribute(true);
        }
    }

    /**
     * A copy of the current task templates, keys lowercased.
     */
    @Nonnull
    public static Map<String, JsonObject> templates() {
        synchronized (LOCK) {
            // An immutable copy, so callers cannot change the templates outside the lock.
            return Map.copyOf(templates);
        }
    }

    // ─── Contribution ────────────────────────────────────────────────────

    /**
     * Converts every retired-format quest against the current templates, replaces the contributed set, logs what
     * was converted and warns about what was refused.
     *
     * @param announce whether to also warn about packs that still ship quests in the retired format; a template
     *                 change reconverts silently.
     */
    private static boolean contribute(boolean announce) {
        Map<String, QuestAsset> contributed = new LinkedHashMap<>();
        // TreeMap keeps the conversion log in a stable pack order across reloads.
        Map<String, Integer> perPack = new TreeMap<>();
        List<String> refusals = new ArrayList<>();

        // Iteration follows the order the quests were handed in, which decides which of two
        // same-id quests is kept.
        for (Map.Entry<String, Entry> entry : quests.entrySet()) {
            Entry quest = entry.getValue();
            // Null entries or payloads are skipped without being reported as refusals.
            if (quest == null || quest.payload() == null) continue;
            LegacyQuestConverter.Outcome outcome = LegacyQuestConverter.convert(entry.getKey(), quest.payload(), templates);
            if (outcome instanceof LegacyQuestConverter.Refused r) {
                refusals.add(quest.pack() + ": '" + r.id() + "' " + r.reason());
                continue;
            }
            LegacyQuestConverter.Converted c = (LegacyQuestConverter.Converted) outcome;
            // Ids come from the converter's result, so two different source keys can still land on
            // the same id.
            QuestAsset clash = contributed.put(c.id(), c.asset());
            if (clash != null) {
                // Two quests converted to the same id: the later one stays, and the clash is reported.
                refusals.add(quest.pack() + ": '" + c.id() + "' is also shipped by another pack in this format; the later one is the quest of that id");
            }
            // The clashing quest is still counted for its pack, so per-pack counts can exceed the
            // number of quests in the store.
            perPack.merge(quest.pack(), 1, Integer::sum);
            for (String line : c.notes().lines()) {
                SafeLog.info("[AssetPacks] " + quest.pack() + " quest '" + c.id() + "': " + line);
            }
        }

        // Writes when something was contributed before or now; when both are empty the store is
        // left alone. A previous non-empty set followed by an empty one still writes, clearing the
        // old contribution.
        boolean changed = contributedCount > 0 || !contributed.isEmpty();
        contributedCount = contributed.size();
        // Refusals are not logged on this early return, but there are none to hide only if every
        // quest converted; with nothing contributed before and everything refused, they go
        // unreported.
        if (!changed) return false;

        QuestAssetStore.getInstance().mergeContributed(contributed);

        // The store changed, so progression content is republished.
        ProgressionDefaults.republishAssetContent();

        for (String r : refusals) {
            SafeLog.warn("[AssetPacks] A quest in the retired Server/MMOSkillTree/Quests format was not loaded - " + r);
        }

        // The per-pack warnings run only on quest merges, so a template change does not repeat
        // them.
        if (announce && !perPack.isEmpty()) {
            // Replace mode is not supported for the retired format; say so.
            if (PackControlRegistry.isReplace(PackContentType.QUESTS)) {
                SafeLog.warn("[AssetPacks] A pack control file asks for replace mode on Quests, which is not honoured: a quest in the retired format overrides a same-id quest and removes nothing else.");
            }
            for (Map.Entry<String, Integer> pack : perPack.entrySet()) {
                SafeLog.warn("[AssetPacks] " + pack.getKey() + " ships " + pack.getValue() + " quest(s) in the retired"
                        + " Server/MMOSkillTree/Quests format. They were converted at load and registered with the shared"
                        + " quest store, so they work as they are; their home is one file each under"
                        + " Server/EltavanCommon/Quests/<Namespace>/, which the web Migration Converter writes from the"
                        + " pack zip.");
            }
        }
        return true;
    }
}

package com.eltavan.mmoskilltree.content.objective;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.calendar.asset.CalendarEventAsset;
import com.eltavan.common.calendar.asset.CalendarEventConfig;
import com.eltavan.common.encounter.asset.EncounterBindingAsset;
import com.eltavan.common.encounter.asset.EncounterBindingConfig;
import com.eltavan.common.encounter.asset.EncounterRuleAsset;
import com.eltavan.common.encounter.asset.EncounterRuleConfig;
import com.eltavan.common.i18n.ContentKeys;
import com.eltavan.common.i18n.NativeNames;
import com.eltavan.common.npc.NpcNames;
import com.eltavan.common.progress.ObjectiveTargetNames;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.skill.SkillLevelChannels;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns a raw objective {@code targetId} / role id / channel id into a
 * human-readable {@link Message} through the localization system.
 *
 * <ul>
 *   <li><b>Entities</b> resolve through {@link NativeNames#entityNameMsg}.</li>
 *   <li><b>Items</b> resolve through {@link NativeNames#itemNameMsg}, using this
 *       plugin's full-key lookup.</li>
 *   <li><b>Zones</b> resolve through {@link NativeNames#zoneNameMsg}.</li>
 *   <li><b>ENCOUNTER_* names</b> resolve via {@link #encounterNameMsg}: the encounter
 *       binding's {@code nameKey}, else the encounter rule's {@code nameKey}, else a
 *       humanized id.</li>
 *   <li><b>CALENDAR_ATTENDED</b> names resolve via {@link #calendarEventNameMsg}: the
 *       event's {@code presentation.titleKey} if known, else a humanized event id.</li>
 *   <li><b>MMO skill names</b> resolve via {@code Messages.skillNameMsg}.</li>
 * </ul>
 *
 * <p>{@link #resolveMsg} turns a whole <code>{type, target}</code> into one name.</p>
 */
public final class TargetNameResolver {

    private TargetNameResolver() {}

    // ---- Message-returning resolvers ----

    @Nonnull
    public static Message resolveMsg(@Nonnull ObjectiveType type, @Nullable String target) {
        // An empty or null target yields an empty message for every type, before any type-specific
        // lookup runs.
        if (target == null || target.isEmpty()) return Msg.raw("");
        return switch (type) {
            // TOTAL, ALL and GLOBAL name the summed total rather than a skill, compared
            // case-insensitively.
            case REACH_LEVEL, GAIN_XP -> isTotal(target) ? Msg.tr("objective.target.total") : Messages.skillNameMsg(target);
            // MMO_* channels → the skill name; the total/any/combat channels translate.
            case STAT_THRESHOLD -> statChannelNameMsg(target);
            // Every kind whose target is an NPC role shares the entity name lookup.
            case KILL_ENTITY, DEAL_DAMAGE, TALK_TO_NPC, BREED_ANIMAL, FEED_ANIMAL, HARVEST_ANIMAL, COMPANION_COMBAT ->
                    entityNameMsg(target);
            // Every kind whose target is an item id shares the item name lookup.
            case BREAK_BLOCK, PLACE_BLOCK, CRAFT_ITEM, PICKUP_ITEM, CATCH_FISH, TURN_IN,
                    STATION_OUTPUT, STATION_INPUT, USE_ITEM, LOOT_RECEIVED -> itemNameMsg(target);
            case WORK_STATION -> stationNameMsg(target);
            // All four round events name their target the same way, as a composite mode id.
            case INSTANCE_ROUND_WON, INSTANCE_ROUND_ENDED, INSTANCE_ROUND_STARTED, INSTANCE_ROUND_LOST ->
                    instanceModeNameMsg(target);
            case ENCOUNTER_DEFEATED, ENCOUNTER_ATTEMPT, ENCOUNTER_PHASE, ENCOUNTER_FEAT ->
                    encounterNameMsg(target);
            case CALENDAR_ATTENDED -> calendarEventNameMsg(target);
            // Everything else defers to the shared objective target names.
            default -> sharedTargetNameMsg(type, target);
        };
    }

    // Shared target-name lookup by type name, falling back to a humanized id.
    @Nonnull
    private static Message sharedTargetNameMsg(@Nonnull ObjectiveType type, @Nonnull String target) {
        // The type's enum name is the lookup key, so renaming a constant changes which shared
        // names it finds.
        Message named = ObjectiveTargetNames.nameOf(type.name(), target);
        return named != null ? named : Msg.raw(prettify(target));
    }

    /**
     * Returns an empty message for a null or empty id; otherwise the binding key wins over the
     * rule key, which wins over a humanized id.
     */
    @Nonnull
    public static Message encounterNameMsg(@Nullable String encounterId) {
        if (encounterId == null || encounterId.isEmpty()) return Msg.raw("");

        // 0. The encounter binding's nameKey is checked first, as it names this specific encounter.
        EncounterBindingAsset binding =
                EncounterBindingConfig.getInstance().forEncounter(encounterId);
        String bindingKey = binding == null ? null : binding.getNameKey();
        if (bindingKey != null) return Msg.key(bindingKey);

        // 1. The encounter rule's nameKey for this role.
        EncounterRuleAsset rule =
                EncounterRuleConfig.getInstance().forRole(encounterId);
        // A rule that exists but has no nameKey falls back to the entity name rather than the
        // humanized id, since the id is a role.
        if (rule != null) {
            String nameKey = rule.getNameKey();
            if (nameKey != null) return Msg.key(nameKey);
            // A rule with no nameKey — fall back to the entity name.
            return entityNameMsg(encounterId);
        }

        // 2. Unbound — humanized id.
        return Msg.raw(prettify(encounterId));
    }

    /**
     * Falls back to a humanized event id when the event is unknown, has no presentation, or its
     * title key is not a known content key.
     */
    @Nonnull
    public static Message calendarEventNameMsg(@Nullable String eventId) {
        if (eventId == null || eventId.isEmpty()) return Msg.raw("");

        CalendarEventAsset asset = CalendarEventConfig.getInstance().resolve(eventId);
        CalendarEventAsset.Presentation presentation = asset == null ? null : asset.presentation();
        String titleKey = presentation == null ? null : presentation.titleKey();
        // The title key is only used when it is a known content key.
        if (titleKey != null
                && ContentKeys.known(titleKey)) {
            // The key is passed through ContentKeys.resolved rather than used raw, so the message
            // uses the resolved form of a known key.
            return Msg.key(ContentKeys.resolved(titleKey));
        }
        return Msg.raw(prettify(eventId));
    }

    @Nonnull
    public static Message statChannelNameMsg(@Nullable String channelId) {
        if (channelId == null || channelId.isEmpty()) return Msg.raw("");
        // The derived channels are matched case-insensitively and checked before the skill lookup,
        // so they never resolve as skill names.
        if ("MMO_TotalLevel".equalsIgnoreCase(channelId)) return Msg.tr("objective.target.total");
        if ("MMO_HighestSkillLevel".equalsIgnoreCase(channelId)) return Msg.tr("objective.target.any_skill");
        if ("MMO_CombatLevel".equalsIgnoreCase(channelId)) return Msg.tr("objective.target.combat_level");
        // Any other channel maps back to its skill id when it is a skill level channel; otherwise
        // the channel id is humanized.
        String skillId = SkillLevelChannels.skillIdOf(channelId);
        return skillId != null ? Messages.skillNameMsg(skillId) : Msg.raw(prettify(channelId));
    }

    @Nonnull
    public static Message itemNameMsg(@Nullable String itemId) {
        if (itemId == null || itemId.isEmpty()) return Msg.raw("");
        // The shared layered item naming, checked against this plugin's full localization keys.
        return NativeNames.itemNameMsg(itemId, LocalizationConfig.getInstance()::hasFullKey);
    }

    @Nonnull
    public static Message stationNameMsg(@Nullable String stationId) {
        if (stationId == null || stationId.isEmpty()) return Msg.raw("");
        String key = RpgStationsBridge.stationNameKeyOrNull(stationId);
        if (key != null) return Msg.key(key);
        return Msg.raw(prettify(stationId));
    }

    // Resolves a composite "<mod>:<mode>" target into a humanized label; a target
    // without a colon is humanized whole.
    @Nonnull
    public static Message instanceModeNameMsg(@Nullable String target) {
        if (target == null || target.isEmpty()) return Msg.raw("");
        int colon = target.indexOf(':');
        // For example "arena:final" humanizes each side and joins them with a space, and "arena:"
        // gives just the mode name.
        if (colon < 0) return Msg.raw(prettify(target));
        String modeName = prettify(target.substring(0, colon));
        String round = prettify(target.substring(colon + 1));
        return Msg.raw(round.isEmpty() ? modeName : modeName + " " + round);
    }

    @Nonnull
    public static Message entityNameMsg(@Nullable String roleId) {
        // Unlike the other resolvers, an empty role id is not short-circuited here and is passed
        // on to the entity name lookup.
        if (roleId == null) return Msg.raw("");
        return NativeNames.entityNameMsg(roleId);
    }

    @Nonnull
    public static Message npcNameMsg(@Nullable String npcId) {
        // Order: shared NPC names, then this plugin's npcs.<id>.name key, then the entity name for
        // the id.
        if (npcId == null || npcId.isEmpty()) return Msg.raw("");
        // The shared NPC names are tried first.
        Message shared = NpcNames.nameFor(npcId);
        if (shared != null) return shared;
        // Then this plugin's own npcs.<id>.name key, else the entity name.
        if (LocalizationConfig.getInstance().hasKey("npcs." + npcId + ".name")) {
            return Msg.key("npcs." + npcId + ".name");
        }
        return entityNameMsg(npcId);
    }

    @Nonnull
    public static Message zoneNameMsg(@Nullable String zone) {
        return zone == null ? Msg.raw("") : NativeNames.zoneNameMsg(zone);
    }

    // ---- Target helpers ----

    public static boolean isTotal(@Nullable String t) {
        return "TOTAL".equalsIgnoreCase(t) || "ALL".equalsIgnoreCase(t) || "GLOBAL".equalsIgnoreCase(t);
    }

    public static boolean isAnySkill(@Nullable String t) {
        // Null, empty, "*" and ANY (any case) all mean every skill.
        return t == null || t.isEmpty() || "*".equals(t) || "ANY".equalsIgnoreCase(t);
    }

    @Nonnull
    public static String prettify(@Nullable String id) {
        // Shared core behavior so every consuming plugin humanizes identically.
        return NativeNames.prettify(id);
    }
}

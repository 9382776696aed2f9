package com.eltavan.mmoskilltree.i18n;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.common.semver.Semver;
import com.eltavan.common.i18n.GeneratedLangPack;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class StatTooltipLangGenerator {

    private StatTooltipLangGenerator() {
    }

    /** The locales a generated client.lang is written for. */
    static final List<String> LOCALES = List.of(
            "en-US", "es-ES", "fr-FR", "de-DE", "it-IT", "pt-BR", "ru-RU", "hu-HU", "tr-TR");

    /** Staging root for the generated lang files, relative to the server's working directory. */
    private static final Path PACK_DIR = Paths.get("mods", "mmoskilltree", "generated-lang");

    /** File name of the stale loose server.lang an older build staged, deleted if present. */
    private static final String STALE_SERVER_LANG = "server.lang";

    /** The zip built from the staging root and registered as the pack. */
    static final Path PACK_ZIP = Paths.get("mods", "mmoskilltree", "generated-lang.zip");
    private static final String PACK_NAME = "MMOSkillTreeGeneratedLang";
    private static final String LANG_FILE = "client.lang";
    private static final String PACK_DESCRIPTION = "MMO Skill Tree - runtime-generated per-skill item-tooltip stat labels.";

    /** Manifest version fallback when the plugin version is unavailable. */
    private static final String FALLBACK_VERSION = "1.6.0";

    /**
     * One per-skill stat channel: how its stat id is built from a skill id, the lang key of its
     * phrase pattern, and the default pattern used when a locale has no row for that key. The
     * pattern carries a free {@code {skill}} token for the skill display name. {@link #percent}
     * records whether the channel is a percentage.
     */
    enum Channel {
        DAMAGE(MmoStats::damageStatId, "tooltip.pattern.damage",
                "{skill} Damage: {value}%", true),
        DAMAGE_FLAT(MmoStats::damageFlatStatId, "tooltip.pattern.damage_flat",
                "{skill} Flat Damage: {value}", false),
        CRIT_CHANCE(MmoStats::critChanceStatId, "tooltip.pattern.crit_chance",
                "{skill} Critical Chance: {value}%", true),
        CRIT_MULTIPLIER(MmoStats::critMultiplierStatId, "tooltip.pattern.crit_multiplier",
                "{skill} Critical Damage Multiplier: {value}%", true),
        LIFESTEAL(MmoStats::lifestealStatId, "tooltip.pattern.lifesteal",
                "{skill} Lifesteal: {value}%", true),
        LIFESTEAL_FLAT(MmoStats::lifestealFlatStatId, "tooltip.pattern.lifesteal_flat",
                "{skill} Flat Lifesteal: {value}", false),
        COMBO_DAMAGE(MmoStats::comboDamageStatId, "tooltip.pattern.combo_damage",
                "{skill} Combo Damage: {value}%", true),
        COMBO_DAMAGE_FLAT(MmoStats::comboDamageFlatStatId, "tooltip.pattern.combo_damage_flat",
                "{skill} Flat Combo Damage: {value}", false),
        LUCK(MmoStats::luckStatId, "tooltip.pattern.luck",
                "{skill} Luck: {value}%", true),
        BONUS_XP(MmoStats::bonusXpStatId, "tooltip.pattern.bonus_xp",
                "{skill} Bonus XP: {value}%", true),
        COOLDOWN_REDUCTION(MmoStats::cooldownReductionStatId, "tooltip.pattern.cooldown_reduction",
                "{skill} Cooldown Reduction: {value}%", true);

        private final Function<String, String> statIdFn;
        final String patternKey;
        final String fallbackPattern;
        final boolean percent;

        Channel(@Nonnull Function<String, String> statIdFn,
                @Nonnull String patternKey,
                @Nonnull String fallbackPattern,
                boolean percent) {
            this.statIdFn = statIdFn;
            this.patternKey = patternKey;
            this.fallbackPattern = fallbackPattern;
            this.percent = percent;
        }

        /** Per-skill stat id for this channel. */
        @Nonnull
        String statId(@Nonnull String skillId) {
            return statIdFn.apply(skillId);
        }
    }

    /** Whether the generated pack is currently registered. */
    static final AtomicBoolean PACK_REGISTERED = new AtomicBoolean(false);

    /**
     * Set once {@link #generateAndRegister} has run. Until then {@link #regenerate()} only writes
     * the staged files and leaves building and registering the pack to plugin start.
     */
    private static final AtomicBoolean PLUGIN_STARTED = new AtomicBoolean(false);

    /**
     * Writes the staged lang files and builds and registers the pack from them.
     */
    public static void generateAndRegister(@Nonnull PluginManifest modManifest) {
        PLUGIN_STARTED.set(true);
        if (!writeStagedFiles()) {
            return;
        }
        ensurePackRegistered(modManifest);
    }

    /**
     * Zips the staged files into the pack and registers it, or refreshes it when it is already
     * registered.
     */
    static synchronized void ensurePackRegistered(@Nonnull PluginManifest modManifest) {
        String group = modManifest.getGroup() != null ? modManifest.getGroup() : "Eltavan";
        Semver version = modManifest.getVersion();
        String versionText = version != null ? version.toString() : FALLBACK_VERSION;
        // Drop any stale loose manifest.json left at the staging-dir root.
        try {
            Files.deleteIfExists(PACK_DIR.resolve("manifest.json"));
        } catch (IOException e) {
            SafeLog.warn("[StatTooltipLang] failed to remove stale staging-dir manifest.json: " + e.getMessage());
        }
        // Already registered means this call is a refresh; only the log wording differs.
        boolean refresh = PACK_REGISTERED.get();
        boolean ok = GeneratedLangPack.registerZipPack(PACK_DIR, PACK_ZIP, group, PACK_NAME, versionText, PACK_DESCRIPTION);
        PACK_REGISTERED.set(ok);
        if (ok) {
            SafeLog.info("[StatTooltipLang] " + (refresh ? "refreshed" : "registered") + " runtime tooltip-label pack '" + group + ":" + PACK_NAME + "' (" + PACK_ZIP + ")");
        } else {
            SafeLog.severe("[StatTooltipLang] could not register runtime tooltip-label pack '" + group + ":" + PACK_NAME + "' (" + PACK_ZIP + ") - generated labels will not load");
        }
    }

    /**
     * Unregisters the generated pack. Resolves the group from the plugin manifest, falling back to
     * the default group when it is unavailable.
     */
    public static synchronized void unregisterPack() {
        String group = "Eltavan";
        try {
            MMOSkillTreePlugin plugin = MMOSkillTreePlugin.getInstance();
            PluginManifest manifest = plugin != null ? plugin.getManifest() : null;
            if (manifest != null && manifest.getGroup() != null) {
                group = manifest.getGroup();
            }
        } catch (Throwable ignored) {
            // best-effort: fall back to the default group
        }
        boolean released = GeneratedLangPack.unregisterZipPack(group, PACK_NAME);
        PACK_REGISTERED.set(false);
        if (released) {
            SafeLog.info("[StatTooltipLang] unregistered runtime tooltip-label pack '" + group + ":" + PACK_NAME + "'");
        }
    }

    /**
     * On a plain disable unregisters the pack. When the server is stopping, only clears
     * {@link #PACK_REGISTERED} and leaves the pack to the engine's own teardown.
     */
    public static synchronized void releaseOnPluginShutdown(boolean serverStopping) {
        if (!serverStopping) {
            unregisterPack();
            return;
        }
        PACK_REGISTERED.set(false);
        SafeLog.fine("[StatTooltipLang] server stopping - runtime tooltip-label pack left to the engine's own teardown");
    }

    /**
     * Regenerates the lang files after a change to the skill roster. Before plugin start only the
     * staged files are written; afterwards the pack is rebuilt and registered as well.
     */
    public static void regenerate() {
        MMOSkillTreePlugin plugin = MMOSkillTreePlugin.getInstance();
        if (plugin == null || plugin.getManifest() == null) {
            SafeLog.warn("[StatTooltipLang] plugin/manifest unavailable - skipping regeneration");
            return;
        }
        if (!PLUGIN_STARTED.get()) {
            if (writeStagedFiles()) {
                SafeLog.info("[StatTooltipLang] staged generated client.lang files - pack build/registration deferred to plugin start");
            }
            return;
        }
        generateAndRegister(plugin.getManifest());
    }

    /** Writes the staged client.lang files, swallowing and logging failure. */
    private static boolean writeStagedFiles() {
        try {
            writeAllLocales();
            return true;
        } catch (Throwable t) {
            SafeLog.severe("[StatTooltipLang] failed to write generated client.lang files: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Substitutes the skill display name for the {@code {skill}} token in a channel pattern.
     */
    @Nonnull
    static String substituteSkill(@Nonnull String pattern, @Nonnull String skillDisplayName) {
        return pattern.replace("{skill}", skillDisplayName);
    }

    /**
     * Resolves a built-in skill's display name from the locale's {@code skill.<id>} row (id
     * lowercased), falling back to {@code englishFallback} when the row is missing or blank.
     */
    @Nonnull
    static String resolveBuiltinSkillName(@Nonnull String skillId,
                                          @Nonnull Map<String, String> localeLang,
                                          @Nonnull String englishFallback) {
        String value = localeLang.get("skill." + skillId.toLowerCase(Locale.ROOT));
        return value != null && !value.isBlank() ? value : englishFallback;
    }

    /**
     * Resolves a skill's display name: the localized name for a built-in skill, the custom skill's
     * display name otherwise, or the id itself when no custom skill is found.
     */
    @Nonnull
    static String resolveSkillDisplayName(@Nonnull String skillId, @Nonnull Map<String, String> localeLang) {
        if (SkillRegistry.isBuiltinSkill(skillId)) {
            return resolveBuiltinSkillName(skillId, localeLang,
                    SkillRegistry.getInstance().getDisplayName(skillId));
        }
        CustomSkill custom = SkillRegistry.getInstance().getCustomSkill(skillId);
        return custom != null ? custom.getDisplayName() : skillId;
    }

    /**
     * Resolves every channel's phrase pattern from its {@code tooltip.pattern.<channel>} row,
     * falling back to the channel's default for one a locale omits.
     */
    @Nonnull
    static Map<Channel, String> resolvePatterns(@Nonnull Map<String, String> localeLang) {
        Map<Channel, String> out = new EnumMap<>(Channel.class);
        for (Channel c : Channel.values()) {
            out.put(c, localeLang.getOrDefault(c.patternKey, c.fallbackPattern));
        }
        return out;
    }

    /**
     * Builds one skill's {@code itemTooltip.stats.<statId>} rows, one per channel.
     */
    @Nonnull
    static List<Map.Entry<String, String>> buildSkillEntries(@Nonnull String skillId,
                                                              @Nonnull String displayName,
                                                              @Nonnull Map<Channel, String> patterns) {
        List<Map.Entry<String, String>> out = new ArrayList<>(Channel.values().length);
        for (Channel c : Channel.values()) {
            String pattern = patterns.getOrDefault(c, c.fallbackPattern);
            out.add(Map.entry("itemTooltip.stats." + c.statId(skillId), substituteSkill(pattern, displayName)));
        }
        return out;
    }

    /** A channel and the skill id found after its stat-id prefix. */
    record ChannelMatch(@Nonnull Channel channel, @Nonnull String skillId) {
    }

    /**
     * Splits a stat id into the first {@link Channel}, in declaration order, whose prefix it
     * starts with and the non-empty skill id after that prefix, or {@code null} when none matches.
     */
    @Nullable
    static ChannelMatch matchChannel(@Nonnull String statId) {
        for (Channel c : Channel.values()) {
            String prefix = c.statId("");
            if (statId.length() > prefix.length() && statId.startsWith(prefix)) {
                return new ChannelMatch(c, statId.substring(prefix.length()));
            }
        }
        return null;
    }

    /**
     * The bundled lang map for {@code bcp47}.
     */
    @Nonnull
    static Map<String, String> loadLocaleLangMap(@Nonnull String bcp47) {
        return LangResources.bundled(bcp47);
    }

    /**
     * The lang-file header: marks the file as generated and explains how to override a label.
     */
    @Nonnull
    private static String header(@Nonnull String bcp47) {
        return "MMO Skill Tree - generated per-skill item-tooltip stat labels (" + bcp47 + ").\n"
                + "DO NOT EDIT: this file is rewritten from the live skill roster at every server\n"
                + "start, and again whenever a custom skill is added, renamed or removed.\n"
                + "To change a label, ship your OWN client.lang carrying the same key. Packs load\n"
                + "before this generated one and the first definition of a key wins, so your key\n"
                + "always beats the generated one.";
    }

    private static void writeAllLocales() throws IOException {
        List<String> skillIds = SkillRegistry.getInstance().allSkillIds();
        for (String bcp47 : LOCALES) {
            GeneratedLangPack.writeLocaleFiles(PACK_DIR, LANG_FILE, Map.of(bcp47, entriesFor(bcp47, skillIds)), header(bcp47));
            dropStaleServerLang(bcp47);
        }
    }

    /**
     * Deletes a stale loose {@code generated-lang/Server/Languages/<bcp47>/server.lang}, if it
     * exists.
     */
    private static void dropStaleServerLang(@Nonnull String bcp47) {
        Path stale = PACK_DIR.resolve("Server").resolve("Languages").resolve(bcp47).resolve(STALE_SERVER_LANG);
        try {
            Files.deleteIfExists(stale);
        } catch (IOException e) {
            SafeLog.warn("[StatTooltipLang] could not remove stale staged file " + stale + ": " + e.getMessage());
        }
    }

    @Nonnull
    private static Map<String, String> entriesFor(@Nonnull String bcp47, @Nonnull List<String> skillIds) {
        Map<String, String> localeLang = loadLocaleLangMap(bcp47);
        Map<Channel, String> patterns = resolvePatterns(localeLang);
        Map<String, String> out = new LinkedHashMap<>(skillIds.size() * Channel.values().length);
        for (String skillId : skillIds) {
            String displayName = resolveSkillDisplayName(skillId, localeLang);
            for (Map.Entry<String, String> e : buildSkillEntries(skillId, displayName, patterns)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}

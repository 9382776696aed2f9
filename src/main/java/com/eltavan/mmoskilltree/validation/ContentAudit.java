package com.eltavan.mmoskilltree.validation;

import com.eltavan.common.almanac.asset.AlmanacValidator;
import com.eltavan.common.calendar.asset.CalendarEventValidator;
import com.eltavan.common.encounter.validate.EncounterAudit;
import com.eltavan.common.factor.DerivedFactorConfig;
import com.eltavan.common.instance.dungeon.DungeonValidator;
import com.eltavan.common.loot.LootAudit;
import com.eltavan.common.npc.NpcIdentityConfig;
import com.eltavan.common.objectives.gate.RequiresVolumeAudit;
import com.eltavan.common.objectives.title.TitleValidator;
import com.eltavan.common.playerstats.asset.StatValidator;
import com.eltavan.common.reputation.ReputationValidator;
import com.eltavan.common.stats.gearset.GearSetValidator;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.ability.catalog.AbilityValidator;
import com.eltavan.mmoskilltree.achievement.AchievementValidator;
import com.eltavan.mmoskilltree.boost.BoostRuleValidator;
import com.eltavan.mmoskilltree.config.BonusDropsValidator;
import com.eltavan.mmoskilltree.config.FeedbackValidator;
import com.eltavan.mmoskilltree.config.HitTagValidator;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.dialogue.MmoDialogueValidator;
import com.eltavan.mmoskilltree.interaction.ClientSyncValidator;
import com.eltavan.mmoskilltree.interaction.ItemChangeGuardValidator;
import com.eltavan.mmoskilltree.item.ItemStatModifierValidator;
import com.eltavan.mmoskilltree.mastery.MasteryValidator;
import com.eltavan.mmoskilltree.npc.MmoPlacementValidator;
import com.eltavan.mmoskilltree.power.PowerLevelValidator;
import com.eltavan.mmoskilltree.quest.QuestValidator;
import com.eltavan.mmoskilltree.skill.CustomSkillContentValidator;
import com.eltavan.mmoskilltree.skilltree.DamageSchoolValidator;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRulesValidator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The single aggregator over the content validators. Each domain is registered once under a key; the
 * audit can run one domain ({@link #run}), all of them ({@link #runAll()}), or all of them with logging
 * ({@link #runAndLogAll()}). The startup and boot entry points share a once-latch so the audit runs at
 * most once per process.
 */
public final class ContentAudit {

    /** Validator domain key -> audit. Insertion order is the stable run/print order. */
    private static final Map<String, Supplier<List<Finding>>> VALIDATORS = new LinkedHashMap<>();

    // --- Registration of every validator domain. ---
    static {
        // Registration order here is the order domains run and are logged, since the map keeps
        // insertion order.
        register("ability", AbilityValidator::validate);
        register("client_sync", ClientSyncValidator::validate);
        register("item_change_guard", ItemChangeGuardValidator::validate);
        register("quest", QuestValidator::validate);
        register("achievement", AchievementValidator::validate);
        register("dialogue", MmoDialogueValidator::validate);
        register("placement", MmoPlacementValidator::validate);
        register("item_stats", ItemStatModifierValidator::validate);
        register("world_rules", WorldRulesValidator::validate);
        register("power_level", PowerLevelValidator::validate);
        register("custom_skill", CustomSkillContentValidator::validate);
        register("damage_school", DamageSchoolValidator::validate);
        register("mastery", MasteryValidator::validate);
        register("bonus_drops", BonusDropsValidator::validate);
        register("boost_rule", BoostRuleValidator::validate);
        register("feedback", FeedbackValidator::validate);
        register("hit_tag", HitTagValidator::validate);
        // Engine-generic configurable-data domains.
        register("lootable", ContentAudit::auditLootables);
        register("encounter", ContentAudit::auditEncounters);
        register("gear_set", ContentAudit::auditGearSets);
        register("reputation", ContentAudit::auditReputations);
        register("calendar", ContentAudit::auditCalendar);
        register("title", ContentAudit::auditTitles);
        register("almanac", ContentAudit::auditAlmanac);
        register("factor", ContentAudit::auditDerivedFactors);
        register("identity", ContentAudit::auditNpcIdentities);
        register("stats", ContentAudit::auditStats);
        register("dungeon", ContentAudit::auditDungeons);
        register("gate", ContentAudit::auditRequiresVolumes);
    }

    private ContentAudit() {}

    private static List<Finding> auditLootables() { return ValidationChecks.fold("lootable", LootAudit.auditAll()); }
    private static List<Finding> auditEncounters() { return ValidationChecks.fold("encounter", EncounterAudit.auditAll()); }
    private static List<Finding> auditGearSets() { return ValidationChecks.fold("gear_set", GearSetValidator.audit()); }
    private static List<Finding> auditReputations() { return ValidationChecks.fold("reputation", ReputationValidator.audit()); }
    private static List<Finding> auditCalendar() { return ValidationChecks.fold("calendar", CalendarEventValidator.audit()); }
    private static List<Finding> auditTitles() { return ValidationChecks.fold("title", TitleValidator.audit()); }
    /** The boot-only title check ({@link TitleValidator#auditForcingBuild()}); swapped in for {@code title}
     *  by {@link #bootValidators()}, while the other audits use {@link #auditTitles()}. */
    private static List<Finding> auditTitlesForcingBuild() {
        // Folds under "title", not a separate key, so boot findings line up with the normal title
        // domain in logs and counts.
        return ValidationChecks.fold("title", TitleValidator.auditForcingBuild());
    }
    private static List<Finding> auditAlmanac() { return ValidationChecks.fold("almanac", AlmanacValidator.audit()); }
    private static List<Finding> auditDerivedFactors() {
        return ValidationChecks.fold("factor",
                DerivedFactorConfig.getInstance().audit(GateFactors.registry()::isRegistered));
    }
    private static List<Finding> auditNpcIdentities() {
        return ValidationChecks.fold("identity", NpcIdentityConfig.getInstance().audit());
    }
    private static List<Finding> auditStats() { return ValidationChecks.fold("stats", StatValidator.audit()); }
    private static List<Finding> auditDungeons() { return ValidationChecks.fold("dungeon", DungeonValidator.audit()); }
    private static List<Finding> auditRequiresVolumes() {
        return ValidationChecks.fold("gate", RequiresVolumeAudit.auditAll());
    }

    /** Logs one domain: a summary line (warn if it has problems, else info), then every finding. */
    public static void logDomain(@Nonnull String domain, @Nonnull List<Finding> findings) {
        final String label = labelOf(domain);
        final String summary = ValidationReport.summarize(label, findings);
        // Only the problem count picks the summary level; findings that are not problems still log
        // at info.
        if (ValidationReport.problemCount(findings) > 0) {
            SafeLog.warn(summary);
        } else {
            SafeLog.info(summary);
        }
        ValidationReport.logAll(label, findings, SafeLog::warn, SafeLog::info);
    }

    /** Register or replace the validator for a domain. */
    public static synchronized void register(@Nonnull String domain, @Nonnull Supplier<List<Finding>> validator) {
        // A repeated key replaces the supplier in place, keeping its first insertion position in
        // the run order.
        VALIDATORS.put(domain, validator);
    }

    /** Run one domain by key; {@code null} if unknown. */
    @Nullable
    public static List<Finding> run(@Nonnull String domain) {
        // This read is not synchronized, unlike register and bootValidators, so a concurrent
        // register during a lookup is not guarded.
        final Supplier<List<Finding>> v = VALIDATORS.get(domain);
        // A validator that throws propagates out of here; no per-domain guard exists.
        return v == null ? null : v.get();
    }

    /** Run every registered validator in insertion order. */
    @Nonnull
    public static Map<String, List<Finding>> runAll() {
        return runAll(VALIDATORS);
    }

    /** Runs the given validators in insertion order. */
    @Nonnull
    private static Map<String, List<Finding>> runAll(@Nonnull Map<String, Supplier<List<Finding>>> validators) {
        final Map<String, List<Finding>> out = new LinkedHashMap<>();
        // One throwing validator aborts the whole pass and no partial map is returned; callers
        // such as the boot path catch it outside.
        for (var e : validators.entrySet()) out.put(e.getKey(), e.getValue().get());
        return out;
    }

    /** The boot-only map: a copy of {@link #VALIDATORS} with {@code title} swapped to the forcing variant. */
    @Nonnull
    static synchronized Map<String, Supplier<List<Finding>>> bootValidators() {
        // The copy is taken under the same lock as register, so the boot battery sees a consistent
        // snapshot; later registrations do not reach it.
        final Map<String, Supplier<List<Finding>>> out = new LinkedHashMap<>(VALIDATORS);
        // replace only acts when "title" is present, so a run without that key gets no forcing
        // variant and no new entry.
        out.replace("title", ContentAudit::auditTitlesForcingBuild);
        return out;
    }

    /** Roll-up counts of one audit pass plus how many domains ran. */
    public record Outcome(int errors, int warnings, int findings, int domains) {}

    /**
     * Runs and logs the full audit if this is the first caller of the once-latch; returns {@code null}
     * when another caller already claimed it.
     */
    @Nullable
    public static Outcome runStartupAuditOnce() {
        // compareAndSet lets exactly one caller across both entry points win; the latch is set
        // before the audit runs, so a failing audit still counts as claimed and is never retried.
        if (!startupAuditClaimed.compareAndSet(false, true)) return null;
        return runAndLogAll();
    }

    /** Once-per-process latch shared by {@link #runStartupAuditOnce()} and {@link #runBootAuditOnce()}. */
    private static final AtomicBoolean startupAuditClaimed = new AtomicBoolean(false);

    /**
     * Like {@link #runStartupAuditOnce()} (same latch), but runs the {@link #bootValidators()} battery.
     * Returns {@code null} when the latch was already claimed.
     */
    public static @Nullable Outcome runBootAuditOnce() {
        // Same latch as the startup path: whichever entry runs first decides which battery runs,
        // and the other returns null.
        if (!startupAuditClaimed.compareAndSet(false, true)) return null;
        return logAll(runAll(bootValidators()));
    }

    /** Run every registered validator and log the results; returns the {@link Outcome}. */
    @Nonnull
    public static Outcome runAndLogAll() {
        return logAll(runAll());
    }

    /**
     * Logs every domain of an already-collected audit map plus an aggregate line, and returns the counts.
     * A logger failure on the aggregate line is swallowed so the {@link Outcome} is still returned.
     */
    @Nonnull
    public static Outcome logAll(@Nonnull Map<String, List<Finding>> all) {
        int errors = 0;
        int warnings = 0;
        int findings = 0;
        for (var e : all.entrySet()) {
            final List<Finding> domainFindings = e.getValue();
            logDomain(e.getKey(), domainFindings);
            // findings counts every entry, including severities that are neither ERROR nor
            // WARNING, so it can exceed errors plus warnings. For example one error, two warnings
            // and three other findings give 1, 2 and 6.
            findings += domainFindings.size();
            for (Finding f : domainFindings) {
                // Severities other than ERROR and WARNING fall through the switch and only add to
                // the findings total.
                switch (f.severity()) {
                    case ERROR -> errors++;
                    case WARNING -> warnings++;
                }
            }
        }
        final String aggregate = "Content audit: " + errors + " error(s), " + warnings
                + " warning(s) across " + all.size() + " domain(s)";
        try {
            // The aggregate warns when any error or warning exists, even if individual domains
            // logged at info.
            if (errors + warnings > 0) SafeLog.warn(aggregate);
            else SafeLog.info(aggregate);
        } catch (Throwable ignored) {
            // logger trouble must not lose the counts returned below
        }
        // domains is the map size, so a domain with no findings still counts; 29 registered
        // domains give 29.
        return new Outcome(errors, warnings, findings, all.size());
    }

    /** Human label for a validator domain key (used in the log lines). */
    @Nonnull
    public static String labelOf(@Nonnull String domain) {
        // Keys with no registered validator still have labels, so register can add them later; any
        // other key falls back to the key plus " validation".
        return switch (domain) {
            case "ability" -> "Ability validation";
            case "ability_mod" -> "Ability-mod validation";
            case "client_sync" -> "Client-sync validation";
            case "item_change_guard" -> "Item-change guard validation";
            case "quest" -> "Quest validation";
            case "achievement" -> "Achievement validation";
            case "dialogue" -> "Dialogue validation";
            case "placement" -> "NPC-placement validation";
            case "item_stats" -> "Item-stat validation";
            case "world_rules" -> "World-rules validation";
            case "power_level" -> "PowerLevel validation";
            case "custom_skill" -> "Custom-skill validation";
            case "damage_school" -> "Damage-school validation";
            case "mastery" -> "Mastery validation";
            case "bonus_drops" -> "Bonus-drop validation";
            case "boost_rule" -> "Boost-rule validation";
            case "feedback" -> "Feedback validation";
            case "hit_tag" -> "Hit-tag validation";
            case "lootable" -> "Loot-table validation";
            case "encounter" -> "Encounter validation";
            case "gear_set" -> "Gear-set validation";
            case "reputation" -> "Reputation validation";
            case "calendar" -> "Calendar validation";
            case "title" -> "Title validation";
            case "almanac" -> "Almanac validation";
            case "factor" -> "Derived-factor validation";
            case "identity" -> "NPC-identity validation";
            case "stats" -> "Stats validation";
            case "dungeon" -> "Dungeon validation";
            case "gate" -> "ZigRequires volume validation";
            case "station_bridge" -> "Station-bridge validation";
            default -> domain + " validation";
        };
    }
}

package com.eltavan.mmoskilltree.ability.modifier;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.ability.cast.EffectiveAbility;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton registry of modifier producers; every cast query runs all producers, appends caller
 * extras, then filters to the modifiers active for that ability and context.
 */
public final class AbilityModifierService {

    private static final AbilityModifierService INSTANCE = new AbilityModifierService();

    /**
     * Copy-on-write so collection can iterate producers while another thread registers or
     * unregisters without a concurrent-modification failure; addIfAbsent keeps each producer
     * instance listed once.
     */
    private final CopyOnWriteArrayList<ModifierProducer> producers = new CopyOnWriteArrayList<>();
    /**
     * Declared attribution per producer - populated only by the
     * {@link #registerProducer(ModifierProducer, ModifierSource) source-bearing} overload and read by
     * {@link #sourceOf(ModifierProducer)}. The {@link #registerProducer(ModifierProducer) 1-arg}
     * overload never writes here, so such producers fall back to a class-name prefix classification.
     */
    private final ConcurrentHashMap<ModifierProducer, ModifierSource> producerSources = new ConcurrentHashMap<>();

    private AbilityModifierService() {
        // The built-in skills producer is registered first, so its modifiers always lead the
        // collected list and fold before any later producer's.
        registerProducer((skills, base, ctx) ->
                AbilityModifierRegistry.collectFromClaims(skills, base.id()),
                ModifierSource.SKILLS);
    }

    @Nonnull
    public static AbilityModifierService getInstance() {
        return INSTANCE;
    }

    public void registerProducer(@Nonnull ModifierProducer producer) {
        // Re-registering an existing producer is a no-op and leaves any declared source untouched.
        producers.addIfAbsent(producer);
    }

    public void registerProducer(@Nonnull ModifierProducer producer, @Nonnull ModifierSource source) {
        // A producer already present keeps its list position, but its declared source is replaced
        // by this call.
        producers.addIfAbsent(producer);
        producerSources.put(producer, source);
    }

    /**
     * Unregister a producer and drop its {@link #producerSources} attribution entry.
     */
    public void unregisterProducer(@Nonnull ModifierProducer producer) {
        producers.remove(producer);
        producerSources.remove(producer);
    }

    @Nonnull
    public ParamFoldTable foldTable(@Nonnull SkillComponent skills,
                                    @Nonnull AbilitySpec base,
                                    @Nonnull ModifierContext ctx,
                                    @Nonnull List<AbilityModifier> extraModifiers) {
        return ParamFoldTable.ofActive(collectActive(skills, base, ctx, extraModifiers));
    }

    @Nonnull
    public EffectiveAbility resolveEnvelope(@Nonnull SkillComponent skills,
                                            @Nonnull AbilitySpec base,
                                            @Nonnull ModifierContext ctx,
                                            @Nonnull List<AbilityModifier> extraModifiers) {
        ParamFoldTable table = foldTable(skills, base, ctx, extraModifiers);
        // Cooldown is folded as a double and rounded; a fold below zero clamps to 0 ms, so
        // modifiers can remove a cooldown but never make it negative.
        long effCooldownMs = Math.max(0L, Math.round(table.fold(
                new String[]{"cooldownMs"}, base.cooldownMs())));
        // Same clamp for cost: a fold of -3.4 rounds to -3 and then becomes 0.
        int effCost = Math.max(0, (int) Math.round(table.fold(
                new String[]{"cost"}, base.costAmount())));
        // Only the cooldown and cost envelope are resolved here; the step list is left empty.
        return new EffectiveAbility(effCooldownMs, effCost, Collections.emptyList());
    }

    @Nonnull
    public List<AbilityModifier> collectAddStepModifiers(@Nonnull SkillComponent skills,
                                                         @Nonnull AbilitySpec base,
                                                         @Nonnull ModifierContext ctx,
                                                         @Nonnull List<AbilityModifier> extraModifiers) {
        List<AbilityModifier> active = collectActive(skills, base, ctx, extraModifiers);
        List<AbilityModifier> out = new ArrayList<>();
        for (AbilityModifier m : active) {
            if (m.shape == AbilityModifier.Shape.ADD_STEP) out.add(m);
        }
        return out;
    }

    @Nonnull
    public Map<String, List<String>> collectSplices(@Nonnull SkillComponent skills,
                                                    @Nonnull AbilitySpec base,
                                                    @Nonnull ModifierContext ctx,
                                                    @Nonnull List<AbilityModifier> extraModifiers) {
        List<AbilityModifier> addStepMods = collectAddStepModifiers(skills, base, ctx, extraModifiers);
        Map<String, List<String>> out = new LinkedHashMap<>();
        // No ADD_STEP modifiers gives an empty, still mutable map rather than a shared constant.
        if (addStepMods.isEmpty()) return out;
        Set<String> seenSourceIds = new LinkedHashSet<>();
        for (AbilityModifier m : addStepMods) {
            // A malformed ADD_STEP is skipped rather than thrown, so one bad modifier cannot block
            // the cast.
            if (m.stepPayload == null || m.insertAnchor == null) {
                SafeLog.warn("Ability '" + base.id() + "': ADD_STEP modifier (source '"
                        + m.sourceId + "') is missing stepPayload/insertAnchor - skipping");
                continue;
            }
            // Only the first copy of a source's step (same anchor and payload) is spliced per cast;
            // the source's other steps are kept. A null sourceId is never deduplicated.
            if (m.sourceId != null && !seenSourceIds.add(m.sourceId + "|" + m.insertAnchor + "|" + m.stepPayload)) {
                SafeLog.fine("Ability '" + base.id() + "': ADD_STEP from source '" + m.sourceId
                        + "' already spliced this cast - skipping duplicate");
                continue;
            }
            // Payloads are grouped by anchor name in encounter order, so producer order decides
            // splice order at a shared anchor.
            out.computeIfAbsent(m.insertAnchor.anchorName(), k -> new ArrayList<>()).add(m.stepPayload);
        }
        return out;
    }

    /**
     * Gear-sourced extras for the {@link #attributedFold attributed path}: the gear-ability grants
     * ({@link GearAbilityModSource}) plus the ability-channel gear rows ({@link #viewerGearExtras}),
     * all tagged {@link ModifierSource#GEAR}. Empty when the store or caster is missing.
     */
    @Nonnull
    public static List<AttributedFold.Sourced> gearExtras(@Nullable Store<EntityStore> store,
                                                          @Nullable Ref<EntityStore> caster) {
        // With no store or caster there is nothing to read gear from, so the result is empty.
        if (store == null || caster == null) return List.of();
        List<AttributedFold.Sourced> out = new ArrayList<>();
        out.addAll(AttributedFold.tag(ModifierSource.GEAR, GearAbilityModSource.collectFor(store, caster)));
        // Grant rows come before channel rows, fixing their relative order in any fold that uses
        // this list.
        out.addAll(viewerGearExtras(store, caster));
        return out;
    }

    /**
     * The ability-channel gear rows ({@link AbilityChannels}) tagged {@link ModifierSource#GEAR}.
     * Empty when the store or caster is missing.
     */
    @Nonnull
    public static List<AttributedFold.Sourced> viewerGearExtras(@Nullable Store<EntityStore> store,
                                                                @Nullable Ref<EntityStore> caster) {
        if (store == null || caster == null) return List.of();
        return AttributedFold.tag(ModifierSource.GEAR, AbilityChannels.collectFor(store, caster));
    }

    /**
     * The source-attributed sibling of {@link #foldTable}: runs the same pipeline
     * ({@link #collectActive}: every producer + {@code extraModifiers}, then
     * appliesTo/foldsOnCast/shape/condition filtering) but retains each survivor's
     * {@link ModifierSource}. {@code extraModifiers} keep their caller-tagged source; registered producers
     * are attributed via {@link #sourceOf}.
     */
    @Nonnull
    public AttributedFold attributedFold(@Nonnull SkillComponent skills,
                                         @Nonnull AbilitySpec base,
                                         @Nonnull ModifierContext ctx,
                                         @Nonnull List<AttributedFold.Sourced> extraModifiers) {
        List<AbilityModifier> extras = new ArrayList<>(extraModifiers.size());
        // Identity map so two equal but distinct modifier objects keep their own caller-given
        // sources.
        Map<AbilityModifier, ModifierSource> extraSources = new IdentityHashMap<>();
        for (AttributedFold.Sourced s : extraModifiers) {
            extras.add(s.modifier());
            extraSources.put(s.modifier(), s.source());
        }
        List<AttributedFold.Sourced> sink = new ArrayList<>();
        collectActive(skills, base, ctx, extras, extraSources, sink);
        return AttributedFold.of(sink);
    }

    @Nonnull
    private List<AbilityModifier> collectActive(@Nonnull SkillComponent skills,
                                                @Nonnull AbilitySpec base,
                                                @Nonnull ModifierContext ctx,
                                                @Nonnull List<AbilityModifier> extraModifiers) {
        return collectActive(skills, base, ctx, extraModifiers, null, null);
    }

    /**
     * Shared collector for the fold ({@code sink == null}) and the source-attributed path
     * ({@code sink != null}, via {@link #attributedFold}). The only difference is the optional
     * per-survivor {@link AttributedFold.Sourced} record; the survivor set and its order are identical
     * either way.
     */
    @Nonnull
    private List<AbilityModifier> collectActive(@Nonnull SkillComponent skills,
                                                @Nonnull AbilitySpec base,
                                                @Nonnull ModifierContext ctx,
                                                @Nonnull List<AbilityModifier> extraModifiers,
                                                @Nullable Map<AbilityModifier, ModifierSource> extraSources,
                                                @Nullable List<AttributedFold.Sourced> sink) {
        List<AbilityModifier> collected = new ArrayList<>();
        // Sources are tracked in a list parallel to collected, index for index, only when
        // attribution is requested.
        List<ModifierSource> collectedSources = sink == null ? null : new ArrayList<>();
        for (ModifierProducer p : producers) {
            try {
                // A producer may return an empty list but must not return null; a null would throw
                // inside the try and that producer's output would be lost with only a warning.
                List<AbilityModifier> emitted = p.produce(skills, base, ctx);
                if (!emitted.isEmpty()) collected.addAll(emitted);
                if (collectedSources != null) {
                    ModifierSource source = sourceOf(p);
                    // One source entry per emitted modifier keeps collectedSources aligned with
                    // collected.
                    for (int i = 0; i < emitted.size(); i++) collectedSources.add(source);
                }
            } catch (Throwable t) {
                SafeLog.warn("AbilityModifierService: producer threw: " + t.getMessage());
            }
        }
        if (!extraModifiers.isEmpty()) {
            collected.addAll(extraModifiers);
            if (collectedSources != null) {
                for (AbilityModifier m : extraModifiers) {
                    ModifierSource tagged = extraSources == null ? null : extraSources.get(m);
                    // An extra with no caller tag is recorded as OTHER, which may be reclassified
                    // as GRANTS below.
                    collectedSources.add(tagged == null ? ModifierSource.OTHER : tagged);
                }
            }
        }
        if (collected.isEmpty()) return Collections.emptyList();

        List<AbilityModifier> active = new ArrayList<>();
        for (int i = 0; i < collected.size(); i++) {
            AbilityModifier m = collected.get(i);
            if (!m.appliesTo(base.id(), base.xpSkills())) continue;
            // TRIGGER modifiers and those that do not fold on cast never reach the fold, whatever
            // their condition.
            if (!m.foldsOnCast() || m.shape == AbilityModifier.Shape.TRIGGER) continue;
            // The condition is checked last so it only runs for modifiers that already apply to
            // this ability.
            if (m.condition != null && !m.condition.evaluate(ctx, base.id())) continue;
            active.add(m);
            if (sink != null && collectedSources != null) {
                // Index i is valid because every collected entry had a source added at the same
                // position.
                ModifierSource source = collectedSources.get(i);
                // Unattributed modifiers that come from a grant are reclassified OTHER -> GRANTS;
                // any other attribution is kept as is.
                if (source == ModifierSource.OTHER && AbilityModGrants.isGrantSourced(skills, m)) {
                    source = ModifierSource.GRANTS;
                }
                sink.add(new AttributedFold.Sourced(source, m));
            }
        }
        return active;
    }

    /**
     * Attribution for a registered producer: an explicitly registered source (via
     * {@link #registerProducer(ModifierProducer, ModifierSource)}) always wins; otherwise fall back
     * to the producer's class-name prefix ({@link #classifyProducerClass}).
     */
    @Nonnull
    private ModifierSource sourceOf(@Nonnull ModifierProducer producer) {
        ModifierSource declared = producerSources.get(producer);
        // A declared source wins even when the class name would classify differently.
        return declared != null ? declared : classifyProducerClass(producer.getClass().getName());
    }

    /**
     * Pure name-prefix classifier behind the {@link #sourceOf(ModifierProducer)} fallback:
     * mastery package -> MASTERY, skilltree package -> SKILLS, anything else -> OTHER.
     */
    @Nonnull
    static ModifierSource classifyProducerClass(@Nonnull String className) {
        // Lambdas and anonymous producers get synthetic class names inside the declaring package,
        // so they classify by where they were written.
        if (className.startsWith("com.eltavan.mmoskilltree.mastery.")) return ModifierSource.MASTERY;
        if (className.startsWith("com.eltavan.mmoskilltree.skilltree.")) return ModifierSource.SKILLS;
        return ModifierSource.OTHER;
    }

    public interface ModifierProducer {
        @Nonnull
        List<AbilityModifier> produce(@Nonnull SkillComponent skills,
                                      @Nonnull AbilitySpec base,
                                      @Nonnull ModifierContext ctx);
    }
}

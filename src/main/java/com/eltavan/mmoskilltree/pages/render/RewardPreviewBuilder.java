package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.eltavan.common.commerce.page.CurrencyText;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.ChainDescriptionRenderer;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.boost.BoostGiveLine;
import com.eltavan.mmoskilltree.command.MmoCurrencyCommand;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.TooltipMarkup;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.util.GiveCommandParser;
import com.eltavan.mmoskilltree.util.MmoPlaceholders;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assembles a {@link RewardPreview} from whatever a reward resolves to:
 *
 * <p>• A {@link SkillReward} via {@link #from(SkillReward, int, boolean, SkillComponent, String)}
 * <p>• A resolved {@link RewardSpec} via {@link #from(RewardSpec, Integer, boolean, SkillComponent)}
 * <p>• A {@link CommandRewardEntry} via {@link #from(CommandRewardEntry, Integer, boolean, SkillComponent)}
 *
 * <p>For every source we extract an item icon, a quantity badge, and a title line.
 * A preview that carries an icon can be turned into a grid cell with
 * {@link #toGridSlot(RewardPreview)}.
 *
 * <p>Recognized command patterns for {@code CommandRewardEntry}:
 * <ul>
 *   <li>a give command -- item icon + quantity badge, named by the item unless a display name is set</li>
 *   <li>a currency give command -- the currency's icon + amount, named by the currency unless a
 *       display name is set</li>
 *   <li>a boost grant -- the skill's icon (or the all-skills icon) with the boost line</li>
 *   <li>anything else -- icon-less, displayName used verbatim when set, else a generic label</li>
 * </ul>
 */
public final class RewardPreviewBuilder {

    private RewardPreviewBuilder() {
    }

    /**
     * Build a preview row for a single {@link SkillReward} tier entry.
     *
     * <p>The icon comes from {@link RewardIconResolver#resolve}; the display name
     * and description come from {@link Messages#rewardDisplayMsg} /
     * {@link Messages#rewardDescriptionMsg}.
     *
     * <p><b>Abilities:</b> an {@link SkillRewardType#ABILITY_UNLOCK} whose id
     * resolves through {@link AbilityCatalog} takes the ability's name as its title
     * and the ability card text as its description (with per-level substitution when
     * a {@code skills} component is supplied). An unresolved id keeps the generic
     * reward copy.
     *
     * @param reward     the reward entry
     * @param tierLevel  the tier's level (drives the lock badge on locked tiers)
     * @param unlocked   whether the tier has been reached
     * @param skills     the player's skill component for per-level tooltip
     *                   substitution, or {@code null} for substitution-free text
     * @param skillId    the skill the reward's node belongs to, or {@code null}
     */
    @Nonnull
    public static RewardPreview from(@Nonnull SkillReward reward, int tierLevel, boolean unlocked,
                                     @Nullable SkillComponent skills,
                                     @Nullable String skillId) {
        // A null icon id sends the row down the icon-less path below, where the display name also
        // serves as the label.
        String itemId = RewardIconResolver.resolve(reward, skillId);
        boolean locked = !unlocked;
        // Lock overlay reads as a level-N requirement on locked tiers; hidden once the
        // tier is unlocked.
        Integer levelRequired = locked ? tierLevel : null;
        Message displayName = Messages.rewardDisplayMsg(reward, skillId);
        Message description = Messages.rewardDescriptionMsg(reward, skillId);

        // A resolvable ability unlock swaps in the ability's own catalog name and card
        // text; an unresolved id keeps the generic copy above.
        if (reward.getType() == SkillRewardType.ABILITY_UNLOCK) {
            // The catalog lookup runs only for ability unlocks; other reward types keep the copy
            // from Messages unchanged.
            AbilityAsset ability = AbilityCatalog.getInstance().getAbility(reward.getId());
            if (ability != null) {
                displayName = Msg.tr("reward.ability_unlock.title", Messages.abilityNameMsg(ability));
                // With a skill component the card text is rendered per level for this player;
                // without one the static card text is used.
                description = skills != null
                        ? ChainDescriptionRenderer.renderMsg(skills, ability)
                        : ChainDescriptionRenderer.renderCardMsg(ability);
            }
        }

        if (itemId == null) {
            // No icon: the display name doubles as the icon-less row's label.
            return new RewardPreview(null, 1, locked, levelRequired, displayName, description,
                    displayName, true);
        }
        // Rewards built from a SkillReward always show a quantity of 1 and always override the
        // item's native tooltip.
        return new RewardPreview(itemId, 1, locked, levelRequired, displayName, description,
                null, true);
    }

    /**
     * Build a preview row for a reward already resolved into a {@link RewardSpec}.
     *
     * <p><b>Copy:</b> the authored title/description (localization key or literal)
     * wins; an ability-mod grant without an authored description uses its mod
     * summary. Without an authored title the reward chip's label names the row.
     *
     * <p><b>Icon:</b> the reward chip's icon when it has one, else the spec's
     * explicit icon when the row has a name. Rows without both an icon and a name
     * are icon-less and fall back to the generic command label.
     */
    @Nonnull
    public static RewardPreview from(@Nonnull RewardSpec reward, @Nullable Integer levelRequired,
                                     boolean unlocked, @Nullable SkillComponent skills) {
        Message authorName = authoredNameMsg(reward);
        Message description = authoredDescriptionMsg(reward);
        // The mod summary only fills an empty description; an authored description always wins
        // over it.
        if (description == null && RewardSpecs.isKind(reward, "Mmo_Ability_Mod")) {
            description = MmoChipReading.abilityModDescription(reward);
        }

        boolean locked = !unlocked;
        // Generic means the row has neither an authored title nor any description; plain item
        // grants then keep the item's native tooltip.
        boolean generic = authorName == null && description == null;
        RewardChip chip = RewardChips.chipFor(reward);

        // Name order is authored title first, then the chip label, else null.
        Message name = authorName != null ? authorName
                : chip != null ? chip.label()
                : null;
        // The spec's explicit icon is only considered once the row has a name, so an unnamed row
        // never shows an icon.
        String itemId = chip != null && chip.hasIcon() ? chip.iconItemId()
                : name != null ? RewardSpecs.icon(reward)
                : null;

        // A row needs both an icon and a name to become a grid cell; otherwise it falls through to
        // the icon-less form.
        if (itemId != null && name != null) {
            String grantItemId = RewardSpecs.itemId(reward);
            // A plain item grant (no explicit icon) only overrides the native tooltip
            // when it carries authored copy.
            boolean plainItem = grantItemId != null && RewardSpecs.icon(reward) == null;
            // The count comes from the spec only for item grants and is clamped to at least 1;
            // other grants show 1.
            int count = grantItemId != null ? Math.max(1, RewardSpecs.count(reward)) : 1;
            return new RewardPreview(itemId, count, locked, levelRequired,
                    name, description, null, plainItem ? !generic : true);
        }

        // Icon-less spec rows pass false for the tooltip override, unlike every other icon-less
        // row this class builds.
        return new RewardPreview(null, 1, locked, levelRequired, authorName, description,
                name != null ? name : Msg.tr("reward.line.command_generic"), false);
    }

    /**
     * Build a preview row for a {@link CommandRewardEntry}.
     * Parses the command directly to extract item IDs, quantities, and mmo boost
     * details for visual representation.
     *
     * @param entry        the command reward entry
     * @param levelRequired nullable level badge
     * @param unlocked     whether the tier is unlocked
     * @param skills       the player's skill component, or {@code null}
     */
    @Nonnull
    public static RewardPreview from(@Nonnull CommandRewardEntry entry,
                                     @Nullable Integer levelRequired,
                                     boolean unlocked,
                                     @Nullable SkillComponent skills) {
        // Passing a null skill leaves the command's placeholders as authored.
        return from(entry, levelRequired, unlocked, skills, null);
    }

    /**
     * Per-skill-substitution variant for callers inside a skill scope. The
     * command's skill placeholders are substituted with {@code skill} before the
     * give and currency commands are recognised. A null {@code skill} leaves the
     * command as authored.
     */
    @Nonnull
    public static RewardPreview from(@Nonnull CommandRewardEntry entry,
                                     @Nullable Integer levelRequired,
                                     boolean unlocked,
                                     @Nullable SkillComponent skills,
                                     @Nullable String skill) {
        // `displayName` is a name-only override: the icon still resolves from the
        // parsed command.
        Message displayName = resolveDisplayName(entry);
        // An authored description is passed through unchanged on every branch; only the boost
        // branch may replace a missing one.
        Message authoredDescription = resolveDescription(entry);

        boolean locked = !unlocked;
        // Placeholders are substituted before parsing so a skill-scoped give or currency command
        // is recognised with its real ids.
        String command = skill == null ? entry.getCommand() : MmoPlaceholders.skillOnly(entry.getCommand(), skill);

        // Standard give command → real icon + item name + quantity.
        ItemStack give = GiveCommandParser.parseGiveCommand(command);
        // The give command is tried first, so a command that parses as a give never reaches the
        // currency or boost checks.
        if (give != null) {
            int amount = give.getQuantity();
            Message givenName = displayName != null
                    ? displayName
                    : TargetNameResolver.itemNameMsg(give.getItemId());
            // A zero or negative parsed quantity is shown as 1.
            return new RewardPreview(give.getItemId(), amount <= 0 ? 1 : amount,
                    locked, levelRequired, givenName,
                    authoredDescription, null, true);
        }

        // Currency give command → the currency's icon + amount + currency name.
        MmoCurrencyCommand.CurrencyGive grant = MmoCurrencyCommand.parseGiveCommand(command);
        // A currency with no definition or no icon falls through to the boost and generic branches
        // instead of rendering icon-less here.
        if (grant != null) {
            CurrencyDef def = CostRenderer.currency(grant.currencyId());
            String iconId = def != null ? CurrencyText.iconOf(def) : null;
            if (iconId != null) {
                // A long amount is clamped into 1..Integer.MAX_VALUE before narrowing, so a huge
                // grant cannot wrap to a negative int.
                int amount = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, grant.amount()));
                return new RewardPreview(iconId, amount, locked, levelRequired,
                        displayName != null ? displayName : CostRenderer.currencyNameMsg(grant.currencyId()),
                        authoredDescription, null, true);
            }
        }

        // Boost: the skill's icon (or the all-skills icon) with the boost line as the
        // name, or as the description when an authored name takes the title.
        BoostGiveLine.BoostGive boost = BoostGiveLine.parse(entry.getCommand());
        // The boost check parses the raw command, not the placeholder-substituted one.
        if (boost != null) {
            Message formatted = MmoChipReading.boostLine(boost.skill(), boost.multiplier(),
                    boost.durationMinutes(), boost.global());
            Message name = displayName != null ? displayName : formatted;
            // An authored name takes the title, and the boost line moves to the description only
            // when no description was authored.
            Message boostDescription = displayName != null && authoredDescription == null
                    ? formatted
                    : authoredDescription;
            return new RewardPreview(
                    SkillDisplayUtil.resolveSkillOrAllIconItemId(boost.skill()), 1, locked, levelRequired,
                    name, boostDescription,
                    null, true);
        }

        // Unknown command — preserve the author-supplied display name verbatim;
        // fall back to a generic label so a misconfigured row never renders blank.
        return new RewardPreview(null, 1, locked, levelRequired,
                displayName, authoredDescription,
                displayName != null ? displayName : Msg.tr("reward.line.command_generic"), true);
    }

    /**
     * The grid slot for a preview row that has an icon. Locked rows are flagged
     * item-incompatible; when the row overrides the tooltip, its name and
     * description replace the item's native ones. No grid id is assigned.
     *
     * @throws IllegalArgumentException if the preview has no icon
     */
    @Nonnull
    public static ItemGridSlot toGridSlot(@Nonnull RewardPreview p) {
        // Only rows built with an icon id may become grid cells.
        if (!p.hasIcon()) {
            throw new IllegalArgumentException("RewardPreview has no icon: " + p);
        }
        // The grid slot stacks at least 1 (an authored quantity of 0 would otherwise
        // render an empty cell).
        ItemGridSlot slot = new ItemGridSlot(new ItemStack(p.itemId(), Math.max(1, p.quantity())));
        // Locked rows are flagged item-incompatible so the slot reads as unavailable.
        slot.setItemIncompatible(p.locked());
        // When the override is off, the item's native name and description stay in place.
        if (p.overrideTooltip()) {
            Message name = p.displayName();
            if (name != null) {
                slot.setName(TooltipMarkup.flatten(name));
            }
            Message desc = p.description();
            if (desc != null) {
                slot.setDescription(TooltipMarkup.description(desc));
            }
        }
        return slot;
    }

    /** The authored reward title, or {@code null} when none is set. */
    @Nullable
    private static Message authoredNameMsg(@Nonnull RewardSpec reward) {
        // The title key is tried with the literal display name as fallback; null when neither is
        // set.
        return LocalizedText.resolveMsg(RewardSpecs.titleKey(reward), null, RewardSpecs.displayName(reward));
    }

    /** The authored reward description, or {@code null} when none is set. */
    @Nullable
    private static Message authoredDescriptionMsg(@Nonnull RewardSpec reward) {
        return LocalizedText.resolveMsg(RewardSpecs.descriptionKey(reward), null, RewardSpecs.description(reward));
    }

    /**
     * A localization key takes precedence over a raw display name; null when neither is set.
     */
    @Nullable
    private static Message resolveDisplayName(@Nonnull CommandRewardEntry entry) {
        if (entry.hasLocalizationKey()) {
            return Msg.tr(entry.getLocalizationKey());
        }
        return entry.hasDisplayName() ? Msg.raw(entry.getDisplayName()) : null;
    }

    /**
     * A description key takes precedence over a raw description; null when neither is set.
     */
    @Nullable
    private static Message resolveDescription(@Nonnull CommandRewardEntry entry) {
        if (entry.hasDescriptionKey()) {
            return Msg.tr(entry.getDescriptionKey());
        }
        return entry.hasDescription() ? Msg.raw(entry.getDescription()) : null;
    }
}

package com.eltavan.mmoskilltree.lamp;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decoder for a lamp's skill pool. Grammar: blank/{@code ALL} → every available skill; a single {@link SkillCategory}
 * name that is not also a skill id → that category; anything else → an id CSV. {@link #refusal} validates the pool,
 * {@link #unknownSkills} lists ids the registry doesn't host, and {@link #available} resolves the pool per player.
 */
public final class SkillLampPool {

    public static final String ALL = "ALL";

    /** A skill id: a letter first, then letters, digits or underscores. */
    private static final Pattern SKILL_ID = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    /** The pool's declared breadth. */
    public enum Shape { ALL, CATEGORY, LIST }

    @Nonnull private final Shape shape;
    @Nullable private final SkillCategory category;
    @Nonnull private final List<String> listed;
    /** The string as authored, quoted in {@link #refusal}'s messages. */
    @Nonnull private final String authored;

    private SkillLampPool(@Nonnull Shape shape, @Nullable SkillCategory category,
                          @Nonnull List<String> listed, @Nonnull String authored) {
        this.shape = shape;
        this.category = category;
        this.listed = List.copyOf(listed);
        this.authored = authored;
    }

    /** The pool authored on {@code skills} — classification only; {@link #refusal} is the validity verdict. */
    @Nonnull
    public static SkillLampPool parse(@Nullable String skills) {
        // The original string is kept for quoting in messages, while classification works on the
        // trimmed token.
        String authored = skills == null ? "" : skills;
        String token = authored.trim();
        if (token.isEmpty() || ALL.equalsIgnoreCase(token)) {
            return new SkillLampPool(Shape.ALL, null, List.of(), authored);
        }
        String upper = token.toUpperCase(Locale.ROOT);
        // A single token naming a category is a category pool, unless it is also a known skill id.
        if (token.indexOf(',') < 0 && !isSkill(upper)) {
            SkillCategory category = categoryNamed(upper);
            if (category != null) {
                return new SkillLampPool(Shape.CATEGORY, category, List.of(), authored);
            }
        }
        List<String> listed = new ArrayList<>();
        // The -1 limit keeps empty parts, so "A,,B" or a trailing comma yields an empty id that
        // refusal() rejects.
        for (String part : token.split(",", -1)) {
            listed.add(part.trim().toUpperCase(Locale.ROOT));
        }
        return new SkillLampPool(Shape.LIST, null, listed, authored);
    }

    /** The declared breadth. */
    @Nonnull
    public Shape shape() {
        return shape;
    }

    /** The category, for a {@link Shape#CATEGORY} pool; {@code null} otherwise. */
    @Nullable
    public SkillCategory category() {
        return category;
    }

    /** The authored ids (upper-cased, config order) for a {@link Shape#LIST} pool; empty for ALL/CATEGORY. */
    @Nonnull
    public List<String> listed() {
        return listed;
    }

    /** The stored form: {@code ALL}, the category name, or the listed ids joined by commas. */
    @Nonnull
    public String canonical() {
        return switch (shape) {
            case ALL -> ALL;
            // A CATEGORY pool always has a category, so the ALL fallback here is only a null
            // guard.
            case CATEGORY -> category == null ? ALL : category.name();
            case LIST -> String.join(",", listed);
        };
    }

    /**
     * {@code null} when the pool is legal for a {@code picks}-skill grant, else the reason. Id-list pools must contain
     * no whitespace, only well-formed ids, no duplicates, and at least {@code picks} ids. ALL/CATEGORY pools are
     * always accepted.
     */
    @Nullable
    public String refusal(int picks) {
        if (shape != Shape.LIST) {
            return null;
        }
        // Whitespace is checked on the authored string, because the listed ids have already been
        // trimmed.
        if (authored.chars().anyMatch(Character::isWhitespace)) {
            return "Skills '" + authored + "' has a space in it; write the skill ids separated by commas only";
        }
        Set<String> seen = new LinkedHashSet<>();
        for (String id : listed) {
            if (id.isEmpty() || !SKILL_ID.matcher(id).matches()) {
                return "Skills '" + authored + "' has an entry that is no skill id";
            }
            if (!seen.add(id)) {
                return "Skills '" + authored + "' names " + id + " twice";
            }
        }
        // Picks are counted against distinct ids; duplicates have already been refused above.
        if (seen.size() < picks) {
            return "Skills '" + authored + "' names " + seen.size() + " skill(s), fewer than its "
                    + picks + " pick(s)";
        }
        return null;
    }

    /** Listed ids that are not active skills in the registry. */
    @Nonnull
    public List<String> unknownSkills() {
        List<String> stale = new ArrayList<>();
        for (String id : listed) {
            // Empty ids are left out here because refusal() already reports them.
            if (!id.isEmpty() && !SkillRegistry.getInstance().isActiveSkill(id)) {
                stale.add(id);
            }
        }
        return stale;
    }

    /**
     * The per-player grantable set: the pool filtered through {@link SkillFilterUtil#getAvailableSkillIds}. For an id
     * list, the matching available ids are returned in pool order without duplicates.
     */
    @Nonnull
    public List<String> available(@Nullable Player player) {
        return switch (shape) {
            case ALL -> SkillFilterUtil.getAvailableSkillIds(player, null);
            case CATEGORY -> SkillFilterUtil.getAvailableSkillIds(player, category);
            case LIST -> {
                // Listed ids are matched case-insensitively against the visible skills, and the
                // registry's own spelling is returned.
                List<String> visible = SkillFilterUtil.getAvailableSkillIds(player, null);
                List<String> kept = new ArrayList<>(listed.size());
                for (String id : listed) {
                    for (String real : visible) {
                        // The contains check keeps one id from being added twice when the pool
                        // lists it more than once.
                        if (real.equalsIgnoreCase(id) && !kept.contains(real)) {
                            kept.add(real);
                        }
                    }
                }
                yield kept;
            }
        };
    }

    /** The pool's display label: the category name, the joined skill names, or {@code null} for ALL. */
    @Nullable
    public Message label() {
        return switch (shape) {
            case ALL -> null;
            case CATEGORY -> category == null
                    ? null : Msg.tr("category." + category.name().toLowerCase(Locale.ROOT));
            case LIST -> namesOf(listed);
        };
    }

    /** The skill display names for {@code skillIds}, in order, joined by the {@code lamp.list_sep} separator. */
    @Nonnull
    public static Message namesOf(@Nonnull List<String> skillIds) {
        List<Message> parts = new ArrayList<>();
        for (String id : skillIds) {
            // A separator goes only between names, so a single id gives no separator and an empty
            // list gives an empty concatenation.
            if (!parts.isEmpty()) {
                parts.add(Msg.tr("lamp.list_sep"));
            }
            parts.add(Messages.skillNameMsg(id));
        }
        return Msg.cat(parts.toArray(new Message[0]));
    }

    /** Whether {@code upper} names a real skill (built-in or registry-held) — the category-shape exclusion. */
    private static boolean isSkill(@Nonnull String upper) {
        return SkillRegistry.isBuiltinSkill(upper) || SkillRegistry.getInstance().isKnownSkill(upper);
    }

    @Nullable
    private static SkillCategory categoryNamed(@Nonnull String upper) {
        for (SkillCategory category : SkillCategory.values()) {
            // Matching is exact against the enum name, so the caller must upper-case the token
            // first.
            if (category.name().equals(upper)) {
                return category;
            }
        }
        return null;
    }
}

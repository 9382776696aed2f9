// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.world;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Which worlds an authored rule applies to: world-name patterns ({@code Match}, {@code *} and {@code ?}
 * wildcards, case-insensitive), gameplay config ids ({@code GameplayConfig}) and names to leave out
 * ({@code ExcludeMatch}). Every authored axis must match; a selector with neither {@code Match} nor
 * {@code GameplayConfig} matches no world.
 */
public class WorldSelector {

    public static final BuilderCodec<WorldSelector> CODEC = BuilderCodec.builder(WorldSelector.class, WorldSelector::new)
            .append(new KeyedCodec<>("Match", Codec.STRING_ARRAY), (s, v) -> s.match = v, s -> s.match)
            .documentation("World names (or patterns with * and ?) the rule applies in.")
            .add()
            .append(new KeyedCodec<>("GameplayConfig", Codec.STRING_ARRAY), (s, v) -> s.gameplayConfig = v, s -> s.gameplayConfig)
            .documentation("Gameplay config ids of the worlds the rule applies in.")
            .add()
            .append(new KeyedCodec<>("ExcludeMatch", Codec.STRING_ARRAY), (s, v) -> s.excludeMatch = v, s -> s.excludeMatch)
            .documentation("World names (or patterns) the rule never applies in.")
            .add()
            .build();

    @Nullable
    private String[] match;
    @Nullable
    private String[] gameplayConfig;
    @Nullable
    private String[] excludeMatch;

    public WorldSelector() {
    }

    @Nullable
    public String[] getMatch() {
        return match;
    }

    @Nullable
    public String[] getGameplayConfig() {
        return gameplayConfig;
    }

    @Nullable
    public String[] getExcludeMatch() {
        return excludeMatch;
    }

    /** True when no axis is authored. */
    public boolean isBlank() {
        return empty(match) && empty(gameplayConfig) && empty(excludeMatch);
    }

    /** True when neither Match nor GameplayConfig is authored, so the selector matches no world. */
    public boolean hasNoPositiveAxis() {
        return empty(match) && empty(gameplayConfig);
    }

    /** How this selector matches a live world, or null when it does not. */
    @Nullable
    public MatchRank match(@Nullable World world) {
        if (world == null) return null;
        String config = world.getWorldConfig() == null ? null : world.getWorldConfig().getGameplayConfig();
        return match(world.getName(), config);
    }

    /** How this selector matches a world by name and gameplay config, or null when it does not. */
    @Nullable
    public MatchRank match(@Nullable String worldName, @Nullable String gameplayConfigId) {
        if (hasNoPositiveAxis()) return null;
        if (!empty(excludeMatch) && worldName != null) {
            for (String p : excludeMatch) if (glob(p, worldName)) return null;
        }
        MatchRank rank = null;
        if (!empty(gameplayConfig)) {
            boolean hit = false;
            for (String c : gameplayConfig) hit |= c != null && gameplayConfigId != null && c.trim().equalsIgnoreCase(gameplayConfigId);
            if (!hit) return null;
            rank = MatchRank.GAMEPLAY_CONFIG;
        }
        if (!empty(match)) {
            MatchRank best = null;
            for (String p : match) {
                if (p == null || worldName == null) continue;
                if (p.trim().equalsIgnoreCase(worldName)) best = MatchRank.EXACT_NAME;
                else if (best == null && glob(p, worldName)) best = MatchRank.NAME_PATTERN;
            }
            if (best == null) return null;
            if (rank == null || best.isMoreSpecificThan(rank)) rank = best;
        }
        return rank;
    }

    private static boolean empty(@Nullable String[] values) {
        if (values == null) return true;
        for (String v : values) if (v != null && !v.isBlank()) return false;
        return true;
    }

    private static boolean glob(@Nullable String pattern, @Nonnull String name) {
        if (pattern == null || pattern.isBlank()) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.trim().toCharArray()) {
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    @Override
    public String toString() {
        if (isBlank()) return "[any world]";
        return "[Match=" + Arrays.toString(match) + " GameplayConfig=" + Arrays.toString(gameplayConfig)
                + " ExcludeMatch=" + Arrays.toString(excludeMatch) + "]";
    }
}

/*
 * Holds one command reward: the command text, who runs it, optional display name, localization
 * keys, description and color, an auto-claim flag and an optional required currency id. All fields
 * are final, so an entry cannot change after construction. The shorter constructors chain down to
 * the nine-argument one, filling what they omit with null, false or CONSOLE, and the Builder
 * reaches that same constructor with the same defaults. Plain getters return stored values
 * unchanged, while the has, authored and effective accessors treat an empty string the same as
 * null.
 */
package com.eltavan.mmoskilltree.commandreward;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a single command reward entry.
 */
public class CommandRewardEntry {

    /**
     * Who executes the command.
     */
    public enum RunAs {
        /** Runs as server console */
        CONSOLE,
        /** Runs as player */
        PLAYER
    }

    /**
     * Command text to execute; the one value every constructor and the builder require.
     */
    private final String command;
    /**
     * Either this key or displayName is enough for hasDisplayInfo to report display data.
     */
    private final String localizationKey;
    private final String displayName;
    private final String color;
    private final String description;
    private final String descriptionKey;
    /**
     * Never null after construction: a null argument becomes CONSOLE in the full constructor and
     * in Builder.runAs.
     */
    private final RunAs runAs;
    /**
     * Defaults to false in every constructor that omits it and in the Builder.
     */
    private final boolean autoClaim;
    /**
     * Stored and returned as given; only the full constructor and the Builder can set it, and
     * other constructors pass null.
     */
    private final String requiresCurrencyId;

    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String displayName,
        @Nullable String color,
        @Nullable String description,
        @Nullable RunAs runAs
    ) {
        // Six-argument form: sets autoClaim false, then chains on, receiving a null descriptionKey
        // and a null requiresCurrencyId.
        this(command, localizationKey, displayName, color, description, runAs, false);
    }

    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String displayName,
        @Nullable String color,
        @Nullable String description,
        @Nullable RunAs runAs,
        boolean autoClaim
    ) {
        this(command, localizationKey, displayName, color, description, null, runAs, autoClaim);
    }

    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String displayName,
        @Nullable String color,
        @Nullable String description,
        @Nullable String descriptionKey,
        @Nullable RunAs runAs,
        boolean autoClaim
    ) {
        this(command, localizationKey, displayName, color, description, descriptionKey, runAs, autoClaim, null);
    }

    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String displayName,
        @Nullable String color,
        @Nullable String description,
        @Nullable String descriptionKey,
        @Nullable RunAs runAs,
        boolean autoClaim,
        @Nullable String requiresCurrencyId
    ) {
        this.command = command;
        this.localizationKey = localizationKey;
        this.displayName = displayName;
        this.color = color;
        this.description = description;
        this.descriptionKey = descriptionKey;
        // The null fallback lets getRunAs keep its non-null annotation whatever a caller passes.
        this.runAs = runAs != null ? runAs : RunAs.CONSOLE;
        this.autoClaim = autoClaim;
        this.requiresCurrencyId = requiresCurrencyId;
    }

    /**
     * Five-argument form with no description; description is passed on as null.
     */
    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String displayName,
        @Nullable String color,
        @Nullable RunAs runAs
    ) {
        this(command, localizationKey, displayName, color, null, runAs);
    }

    /**
     * Three-argument form whose third parameter is the color; display name and description are
     * left null and the runner is CONSOLE.
     */
    public CommandRewardEntry(
        @Nonnull String command,
        @Nullable String localizationKey,
        @Nullable String color
    ) {
        this(command, localizationKey, null, color, null, RunAs.CONSOLE);
    }

    public CommandRewardEntry(@Nonnull String command) {
        this(command, null, null, null, null, RunAs.CONSOLE);
    }

    @Nonnull
    public String getCommand() {
        return command;
    }

    @Nullable
    public String getLocalizationKey() {
        return localizationKey;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the authored display name, or null if unset.
     */
    @Nullable
    public String getAuthoredDisplayName() {
        // An empty string counts as unset: "" gives null, "Sword" gives "Sword".
        return (displayName != null && !displayName.isEmpty()) ? displayName : null;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    /**
     * Returns the color with fallback to white if not set.
     */
    @Nonnull
    public String getEffectiveColor() {
        // Null or "" gives "#ffffff" and "#ff0000" is returned as is; the format of a non-empty
        // value is not checked.
        return (color != null && !color.isEmpty()) ? color : "#ffffff";
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        return description != null && !description.isEmpty();
    }

    /**
     * Returns the authored description, or null if unset.
     */
    @Nullable
    public String getAuthoredDescription() {
        return (description != null && !description.isEmpty()) ? description : null;
    }

    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    public boolean hasDescriptionKey() {
        return descriptionKey != null && !descriptionKey.isEmpty();
    }

    @Nonnull
    public RunAs getRunAs() {
        return runAs;
    }

    /**
     * Whether this reward should be granted automatically rather than manually redeemed.
     */
    public boolean isAutoClaim() {
        return autoClaim;
    }

    /**
     * Returns the currency ID this reward requires, or null if none.
     */
    @Nullable
    public String getRequiresCurrencyId() {
        return requiresCurrencyId;
    }

    /**
     * Check if this entry has display information (key or text).
     */
    public boolean hasDisplayInfo() {
        // True when either text source is non-empty; for example key "" with display name "Gold"
        // gives true, and both null gives false.
        return (localizationKey != null && !localizationKey.isEmpty())
            || (displayName != null && !displayName.isEmpty());
    }

    /**
     * Check if this entry has a localization key.
     */
    public boolean hasLocalizationKey() {
        return localizationKey != null && !localizationKey.isEmpty();
    }

    /**
     * Check if this entry has a display name (plain text).
     */
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    /**
     * Optional string fields appear only when non-null, autoClaim only when true, and
     * requiresCurrencyId does not appear in the output.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CommandRewardEntry{command=").append(command);
        if (localizationKey != null) sb.append(", localizationKey=").append(localizationKey);
        if (displayName != null) sb.append(", displayName=").append(displayName);
        if (color != null) sb.append(", color=").append(color);
        if (description != null) sb.append(", description=").append(description);
        if (descriptionKey != null) sb.append(", descriptionKey=").append(descriptionKey);
        sb.append(", runAs=").append(runAs);
        if (autoClaim) sb.append(", autoClaim=true");
        sb.append("}");
        return sb.toString();
    }

    public static Builder builder(@Nonnull String command) {
        return new Builder(command);
    }

    /**
     * Collects fields in any order, the last call for a field winning; build may be called more
     * than once, each time making a new entry from the current state.
     */
    public static class Builder {
        private final String command;
        private String localizationKey;
        private String displayName;
        private String color;
        private String description;
        private String descriptionKey;
        /**
         * Preset to CONSOLE and false so a builder with no setter calls matches the
         * single-argument constructor.
         */
        private RunAs runAs = RunAs.CONSOLE;
        private boolean autoClaim = false;
        private String requiresCurrencyId;

        private Builder(@Nonnull String command) {
            this.command = command;
        }

        public Builder localizationKey(@Nullable String localizationKey) {
            this.localizationKey = localizationKey;
            return this;
        }

        public Builder displayName(@Nullable String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder color(@Nullable String color) {
            this.color = color;
            return this;
        }

        public Builder description(@Nullable String description) {
            this.description = description;
            return this;
        }

        public Builder descriptionKey(@Nullable String descriptionKey) {
            this.descriptionKey = descriptionKey;
            return this;
        }

        public Builder runAs(@Nullable RunAs runAs) {
            // Same null-to-CONSOLE fallback as the constructor, so build never receives a null
            // runner.
            this.runAs = runAs != null ? runAs : RunAs.CONSOLE;
            return this;
        }

        public Builder autoClaim(boolean autoClaim) {
            this.autoClaim = autoClaim;
            return this;
        }

        /**
         * The setter named requiresCurrency fills the requiresCurrencyId field.
         */
        public Builder requiresCurrency(@Nullable String currencyId) {
            this.requiresCurrencyId = currencyId;
            return this;
        }

        public CommandRewardEntry build() {
            // Goes through the full constructor so all nine fields, including the currency id,
            // carry over.
            return new CommandRewardEntry(command, localizationKey, displayName, color, description, descriptionKey, runAs, autoClaim, requiresCurrencyId);
        }
    }
}

/*
 * Renders an admin page that lists the mob-drop pools held by the shared MobDropCommandsConfig and
 * offers a form to author, disable or remove them. build paints the page template, the sorted pool
 * rows and the remembered form values, then binds the text fields, buttons and navigation.
 * handleDataEvent receives a decoded MobDropCmdsEventData and does one of two things: it stores a
 * single text-field value, or it dispatches an action that edits the config and reopens the page
 * through refreshPage. Form inputs and the last status live in instance fields, so every rebuild
 * repaints what the operator typed and the outcome of the last action.
 */
package com.eltavan.mmoskilltree.pages.admin;

import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.MobDropCommandsConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.UIUtil;
import com.eltavan.mmoskilltree.skill.MobDropEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Admin UI for mob drop command pools.
 *
 * <p>Lists every pool (overrides + defaults) with its chance and side-effects,
 * lets the operator author a pool (commands, drop list, flat chance,
 * notification), and remove overridden pools. The chance is authored as a
 * flat value only; formula chances are flagged in the list
 * (see {@link MobDropEntry.MobDropPool#getAuthoredChance()}).
 */
public class MobDropCommandsPage extends AdminSectionPage<MobDropCommandsPage.MobDropCmdsEventData> {

    /**
     * Appended once per pool into #EntryList; the per-row selectors used in buildPoolList
     * (#PatternName, #Chance, #RemoveRowBtn and so on) address children of this template.
     */
    private static final String ROW_TEMPLATE = "Pages/MobDropRow.ui";

    /**
     * The pool's authored chance as a localized percentage. An absent chance
     * reads as "100%", a formula chance as "varies", an unparsable one as "?".
     */
    @Nonnull
    private static Message chanceLabelMsg(@Nonnull MobDropEntry.MobDropPool pool) {
        // Reads the chance as authored, so a formula chance stays a JSON object or array instead
        // of being evaluated.
        JsonElement chance = pool.getAuthoredChance();
        if (chance == null) return Msg.raw("100%");
        // Any non-primitive chance (object or array) counts as a formula; isFormulaChance applies
        // the same test, so the label and the list marker agree.
        if (!chance.isJsonPrimitive()) return Msg.tr("ui.mobdropcmds.chance_varies");
        try {
            // Scales the fraction to a whole percent, e.g. 0.25 gives round(25.0) = 25 and 0.333
            // gives 33; a primitive that is not numeric makes getAsDouble throw
            // NumberFormatException.
            return Msg.tr("ui.fmt.percent", Math.round(chance.getAsDouble() * 100.0));
        } catch (NumberFormatException e) {
            // An unparsable primitive still yields a label rather than failing the whole row.
            return Msg.raw("?");
        }
    }

    /** True when the pool's chance is a (varying) formula — shown as a warning mark. */
    private static boolean isFormulaChance(@Nonnull MobDropEntry.MobDropPool pool) {
        JsonElement chance = pool.getAuthoredChance();
        // An absent chance is not a formula; it reads as 100% in chanceLabelMsg.
        return chance != null && !chance.isJsonPrimitive();
    }

    /** Flat chance as a number for the edit field; absent, formula or unparsable chances give "1.0". */
    @Nonnull
    private static String flatChanceOf(@Nonnull MobDropEntry.MobDropPool pool) {
        JsonElement chance = pool.getAuthoredChance();
        // Formula chances fall back to 1.0 because the form can only hold a flat number; addPool
        // would save this flat value.
        if (chance == null || !chance.isJsonPrimitive()) return "1.0";
        // String.valueOf(double) always prints a decimal point, e.g. 0.5 gives "0.5" and a stored
        // 1 gives "1.0".
        try { return String.valueOf(chance.getAsDouble()); } catch (NumberFormatException e) { return "1.0"; }
    }

    /** A pattern for display — the empty key keeps its wildcard label. */
    @Nonnull
    private static Message patternMsg(@Nonnull String pattern) {
        // The empty string is the wildcard pattern key, so status messages name it with the
        // any-mob label instead of showing nothing.
        return pattern.isEmpty() ? Msg.tr("ui.admin.any_mob") : Msg.raw(pattern);
    }

    // Input fields (persist across rebuilds; reset only on successful add).
    private String patternInput = "";
    /**
     * Semicolon-separated command list, split back into commands by addPool and filled from a pool
     * by copyPool.
     */
    private String commandsInput = "";
    private String dropListInput = "";
    /**
     * Kept as raw text and parsed only in addPool, so an invalid entry survives rebuilds and
     * produces the bad-chance status instead of being lost.
     */
    private String chanceInput = "1.0";
    /**
     * Not a text field; flipped by toggleNotify and set from the copied pool by copyPool.
     */
    private boolean notifyEnabled = false;
    /**
     * These notification defaults match the values addPool restores after a successful add, so the
     * two places must change together.
     */
    private String notifColorInput = "#ffaa00";
    private String notifIconInput = "";
    private String notifPrimaryInput = "notify.mob_drop";
    private String notifSecondaryInput = "notify.mob_drop.hint";

    /**
     * Set by the action that last ran and painted into #AddStatus on the next build; cleared at
     * the start of each admin action.
     */
    private Message statusMessage = null;
    private boolean statusIsError = false;

    //// Construction ////

    public MobDropCommandsPage(@Nonnull PlayerRef playerRef) {
        // The codec handed to the superclass decodes each incoming event payload into a
        // MobDropCmdsEventData.
        super(playerRef, MobDropCmdsEventData.CODEC);
    }

    //// Build ////

    @Override @Nonnull protected String statusSelector() { return "#AddStatus"; }

    /**
     * Rebuilds the whole page from the current config and field state; it runs on first open and
     * again on every refreshPage.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The page template is appended first so every later set call has elements to target.
        commandBuilder.append("Pages/MobDropCommandsPage.ui");

        Player player = store.getComponent(ref, Player.getComponentType());
        // When the admin check fails, the method returns before any content is painted or any
        // bindings are made, and the help button is hidden.
        if (!requireAdmin(player, commandBuilder, eventBuilder)) {
            commandBuilder.set("#HelpBtn.Visible", false);
            return;
        }

        commandBuilder.set("#PageTitle.TextSpans", Msg.tr("ui.mobdropcmds.title"));
        commandBuilder.set("#BackButton.Text", Msg.tr("ui.button.back"));
        paintStaticLabels(commandBuilder);
        // The pool list is read from the config on every build, so edits made by an action appear
        // after the following refreshPage.
        buildPoolList(commandBuilder, eventBuilder);

        // Restore form fields.
        commandBuilder.set("#PatternField.Value", patternInput);
        commandBuilder.set("#CommandsField.Value", commandsInput);
        commandBuilder.set("#DropListField.Value", dropListInput);
        commandBuilder.set("#ChanceField.Value", chanceInput);
        commandBuilder.set("#NotifColorField.Value", notifColorInput);
        commandBuilder.set("#NotifIconField.Value", notifIconInput);
        commandBuilder.set("#NotifPrimaryField.Value", notifPrimaryInput);
        commandBuilder.set("#NotifSecondaryField.Value", notifSecondaryInput);
        UIUtil.paintToggle(commandBuilder, "#ToggleNotify", notifyEnabled);
        // Shows the result of the last action, or whatever setStatus paints for a null message.
        UIUtil.setStatus(commandBuilder, "#AddStatus", statusMessage, statusIsError);

        // Field keys here must match the @-prefixed keys in the codec, or typed values never reach
        // handleDataEvent.
        bindTextFieldEvents(eventBuilder);
        bindActionEvents(eventBuilder);
        bindNavigation(eventBuilder);
        // Opens the help page for this section.
        UIUtil.bindButton(eventBuilder, "#HelpBtn", "help");
    }

    /**
     * Sets translated text on static labels, column headers and buttons only; it reads no state,
     * so it can run in any order relative to the list.
     */
    private void paintStaticLabels(@Nonnull UICommandBuilder cmd) {
        cmd.set("#PlaceholderHint.TextSpans", Msg.tr("ui.mobdropcmds.placeholders"));
        cmd.set("#PoolListHeader.TextSpans", Msg.tr("ui.mobdropcmds.pool_list_header"));
        cmd.set("#AddPoolHeader.TextSpans", Msg.tr("ui.mobdropcmds.add_pool_header"));
        // Column headers.
        cmd.set("#HdrPattern.TextSpans", Msg.tr("ui.admin.hdr.pattern"));
        cmd.set("#HdrForm.TextSpans", Msg.tr("ui.mobdropcmds.hdr_form"));
        cmd.set("#HdrCmds.TextSpans", Msg.tr("ui.mobdropcmds.hdr_cmds"));
        cmd.set("#HdrDropList.TextSpans", Msg.tr("ui.mobdropcmds.hdr_droplist"));
        cmd.set("#HdrChance.TextSpans", Msg.tr("ui.admin.hdr.chance"));
        cmd.set("#HdrNotify.TextSpans", Msg.tr("ui.mobdropcmds.hdr_notify"));
        cmd.set("#HdrStatus.TextSpans", Msg.tr("ui.admin.hdr.status"));
        cmd.set("#PatternLabel.TextSpans", Msg.tr("ui.mobdropcmds.pattern"));
        cmd.set("#PatternHint.TextSpans", Msg.tr("ui.mobdropcmds.pattern_hint"));
        cmd.set("#CommandsLabel.TextSpans", Msg.tr("ui.mobdropcmds.commands"));
        cmd.set("#DropListLabel.TextSpans", Msg.tr("ui.mobdropcmds.droplist_label"));
        cmd.set("#DropListHint.TextSpans", Msg.tr("ui.mobdropcmds.droplist_hint"));
        cmd.set("#ChanceLabel.TextSpans", Msg.tr("ui.mobdropcmds.chance"));
        cmd.set("#NotifLabel.TextSpans", Msg.tr("ui.mobdropcmds.notification"));
        cmd.set("#NotifColorLabel.TextSpans", Msg.tr("ui.mobdropcmds.notif_color"));
        cmd.set("#NotifIconLabel.TextSpans", Msg.tr("ui.mobdropcmds.notif_icon"));
        cmd.set("#NotifPrimaryLabel.TextSpans", Msg.tr("ui.mobdropcmds.notif_primary"));
        cmd.set("#NotifSecondaryLabel.TextSpans", Msg.tr("ui.mobdropcmds.notif_secondary"));
        cmd.set("#DisableHint.TextSpans", Msg.tr("ui.mobdropcmds.disable_hint"));
        cmd.set("#AddBtn.Text", Msg.tr("ui.mobdropcmds.add"));
        cmd.set("#DisableBtn.Text", Msg.tr("ui.mobdropcmds.disable"));
        cmd.set("#RemoveBtn.Text", Msg.tr("ui.mobdropcmds.remove"));
    }

    //// Pool list ////

    private void buildPoolList(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder) {
        // Fetched from the shared singleton, so the rows reflect every change made through it.
        MobDropCommandsConfig config = MobDropCommandsConfig.getInstance();
        Map<String, MobDropEntry> effective = config.getAllEntries();

        // Clearing before appending stops rows from piling up across rebuilds, since row selectors
        // are index based.
        commandBuilder.clear("#EntryList");
        commandBuilder.set("#EntryEmpty.TextSpans", Msg.tr("ui.mobdropcmds.empty"));
        // The empty-state label is visible only when there are no entries; the early return then
        // skips sorting and row building.
        commandBuilder.set("#EntryEmpty.Visible", effective.isEmpty());
        if (effective.isEmpty()) return;

        List<String> patterns = new ArrayList<>(effective.keySet());
        // Wildcard (empty) pattern first, then alphabetical.
        patterns.sort((a, b) -> {
            // Example: keys "zombie", "" and "bat" sort to "", "bat", "zombie". Map keys are
            // unique, so at most one key is empty.
            if (a.isEmpty()) return -1;
            if (b.isEmpty()) return 1;
            return a.compareTo(b);
        });

        // Counts rows across all patterns, because one pattern can produce several rows; it drives
        // both the selector index and the alternating background.
        int rowIndex = 0;
        for (String pattern : patterns) {
            MobDropEntry entry = effective.get(pattern);
            // Skips a key whose value is null.
            if (entry == null) continue;
            List<MobDropEntry.MobDropPool> pools = entry.getPools();
            // Pools at indexes below this count are treated as defaults and the rest as overrides.
            // Example: a count of 2 with 3 pools marks indexes 0 and 1 as defaults and index 2 as
            // an override.
            int defaultPoolCount = config.getDefaultPoolCount(pattern);

            for (int poolIdx = 0; poolIdx < pools.size(); poolIdx++) {
                MobDropEntry.MobDropPool pool = pools.get(poolIdx);
                boolean isDefaultPool = poolIdx < defaultPoolCount;
                commandBuilder.append("#EntryList", ROW_TEMPLATE);
                // Addresses the row just appended, which is the rowIndex-th child of #EntryList.
                String sel = "#EntryList[" + rowIndex + "]";
                commandBuilder.set(sel + ".Background", UIUtil.rowBackground(rowIndex));

                // The wildcard key would otherwise show as blank text.
                if (pattern.isEmpty()) {
                    commandBuilder.set(sel + " #PatternName.Text", Msg.tr("ui.admin.any_mob"));
                } else {
                    commandBuilder.set(sel + " #PatternName.Text", pattern);
                }

                // Chance column — flat number, or a highlighted "Formula" marker,
                // since the form can only save a flat chance.
                boolean formula = isFormulaChance(pool);
                commandBuilder.set(sel + " #ChanceForm.TextSpans",
                        Msg.tr(formula ? "ui.mobdropcmds.form_formula" : "ui.mobdropcmds.form_flat"));
                if (formula) commandBuilder.set(sel + " #ChanceForm.Style.TextColor", "#ffaa4a");
                // Shows only how many commands there are; the commands themselves are visible
                // after copying the pool into the form.
                commandBuilder.set(sel + " #CmdCount.TextSpans", Msg.num(pool.getCommands().size()));
                final String dropList = pool.getDropList();
                // An empty drop list shows "-" so the cell is never blank.
                commandBuilder.set(sel + " #DropList.Text", dropList.isEmpty() ? "-" : dropList);
                commandBuilder.set(sel + " #Chance.TextSpans", chanceLabelMsg(pool));
                // A null notification counts as off, the same as a disabled one.
                final boolean hasNotif = pool.getNotification() != null && pool.getNotification().isEnabled();
                commandBuilder.set(sel + " #Notify.TextSpans", UIUtil.onOffText(hasNotif));
                commandBuilder.set(sel + " #Notify.Style.TextColor", hasNotif ? "#4aff7f" : "#ff4a4a");
                // Passes true for override pools, so only they are marked as overrides.
                paintOverrideStatus(commandBuilder, sel + " #Status", !isDefaultPool);

                // Click name to edit (copy into fields).
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, sel + " #PatternName",
                        EventData.of("Action", "copyPool")
                                .append("Pattern", pattern).append("PoolIndex", String.valueOf(poolIdx)), false);

                // Default pools get no remove binding, so only override pools can be removed from
                // a row.
                if (!isDefaultPool) {
                    // Override pool — show the remove button. The row's pool index
                    // is converted to an index among the override pools for removePool.
                    int overrideIdx = poolIdx - defaultPoolCount;
                    // The button label is set only on override rows.
                    commandBuilder.set(sel + " #RemoveRowBtn.Text", Msg.tr("ui.button.remove"));
                    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, sel + " #RemoveRowBtn",
                            EventData.of("Action", "removePool")
                                    .append("Pattern", pattern).append("PoolIndex", String.valueOf(overrideIdx)), false);
                }
                // Advanced only after a row is appended, so selectors stay aligned with the
                // children of #EntryList.
                rowIndex++;
            }
        }
    }

    //// Event wiring ////

    private void bindTextFieldEvents(@Nonnull UIEventBuilder eventBuilder) {
        // Each field reports under its own @-prefixed key, which is how handleDataEvent tells
        // value changes apart from actions.
        UIUtil.bindTextField(eventBuilder, "#PatternField", "@PatternInput");
        UIUtil.bindTextField(eventBuilder, "#CommandsField", "@CommandsInput");
        UIUtil.bindTextField(eventBuilder, "#DropListField", "@DropListInput");
        UIUtil.bindTextField(eventBuilder, "#ChanceField", "@ChanceInput");
        UIUtil.bindTextField(eventBuilder, "#NotifColorField", "@NotifColorInput");
        UIUtil.bindTextField(eventBuilder, "#NotifIconField", "@NotifIconInput");
        UIUtil.bindTextField(eventBuilder, "#NotifPrimaryField", "@NotifPrimaryInput");
        UIUtil.bindTextField(eventBuilder, "#NotifSecondaryField", "@NotifSecondaryInput");
    }

    private void bindActionEvents(@Nonnull UIEventBuilder eventBuilder) {
        // These action strings must match the case labels in handleDataEvent; an unmatched string
        // falls through to the default branch.
        UIUtil.bindButton(eventBuilder, "#AddBtn", "addPool");
        UIUtil.bindButton(eventBuilder, "#DisableBtn", "toggleDisable");
        UIUtil.bindButton(eventBuilder, "#RemoveBtn", "removePattern");
        UIUtil.bindButton(eventBuilder, "#ToggleNotify", "toggleNotify");
    }

    //// Event handling ////

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull MobDropCmdsEventData data) {
        // Without a Player component there is no page manager to refresh, so the event is only
        // answered.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) { answer(); return; }

        // Text-field value-change reports carry only their own @-prefixed key —
        // the value is stored and nothing else happens.
        if (data.patternInput != null) { patternInput = data.patternInput; answer(); return; }
        // Each value change returns right away, so a payload never triggers both a field update
        // and an action.
        if (data.commandsInput != null) { commandsInput = data.commandsInput; answer(); return; }
        if (data.dropListInput != null) { dropListInput = data.dropListInput; answer(); return; }
        if (data.chanceInput != null) { chanceInput = data.chanceInput; answer(); return; }
        if (data.notifColorInput != null) { notifColorInput = data.notifColorInput; answer(); return; }
        if (data.notifIconInput != null) { notifIconInput = data.notifIconInput; answer(); return; }
        if (data.notifPrimaryInput != null) { notifPrimaryInput = data.notifPrimaryInput; answer(); return; }
        if (data.notifSecondaryInput != null) { notifSecondaryInput = data.notifSecondaryInput; answer(); return; }

        // A payload with no field value and no action is answered and otherwise ignored.
        if (data.action == null || data.action.isEmpty()) { answer(); return; }
        // Navigation is tried before the admin recheck; when it handles the action, this method
        // does nothing more.
        if (handleNavigation(ref, store, player, data.action)) return;
        // When the recheck fails, the method returns without answering, changing the config or
        // refreshing.
        if (!recheckAdmin(player)) return;
        // Clearing here stops an old message from showing after an unrelated action; each case
        // below sets a new one as needed.
        statusMessage = null;
        statusIsError = false;
        MobDropCommandsConfig config = MobDropCommandsConfig.getInstance();

        switch (data.action) {
            case "help":
                // Opens a separate help page instead of refreshing this one.
                player.getPageManager().openCustomPage(ref, store,
                        new AdminHelpDetailPage(playerRef, "mob_drop_commands", "editMobDropCmds"));
                break;
            case "toggleNotify": {
                // Changes only local form state; the config sees the notification only when
                // addPool runs.
                notifyEnabled = !notifyEnabled;
                refreshPage(ref, store, player);
                break;
            }
            case "copyPool": {
                // Load existing pool fields into the form, so it can be used as a
                // starting point for a new pool.
                if (data.pattern == null || data.poolIndex == null) { answer(); break; }
                // The pattern is copied even when the entry or index proves invalid, so the form
                // still points at the clicked pattern.
                patternInput = data.pattern;
                // PoolIndex here is the raw index into getPools, defaults included, unlike the
                // override-relative index that removePool receives.
                MobDropEntry entry = config.getAllEntries().get(data.pattern);
                if (entry != null) {
                    try {
                        int idx = Integer.parseInt(data.poolIndex);
                        // Out-of-range indexes leave the other fields unchanged.
                        if (idx >= 0 && idx < entry.getPools().size()) {
                            MobDropEntry.MobDropPool pool = entry.getPools().get(idx);
                            // Joining with ";" mirrors the split in addPool, e.g. ["say a", "give
                            // b"] becomes "say a;give b" and splits back the same way.
                            commandsInput = String.join(";", pool.getCommands());
                            dropListInput = pool.getDropList();
                            chanceInput = flatChanceOf(pool);
                            if (pool.getNotification() != null) {
                                notifyEnabled = pool.getNotification().isEnabled();
                                notifColorInput = pool.getNotification().getColor();
                                notifIconInput = pool.getNotification().getIcon();
                                notifPrimaryInput = pool.getNotification().getPrimaryKey();
                                notifSecondaryInput = pool.getNotification().getSecondaryKey();
                            } else {
                                // With no notification only the toggle turns off; color, icon and
                                // key fields keep their previous values.
                                notifyEnabled = false;
                            }
                            // Formula chances aren't editable here — addPool always
                            // writes a flat chance, and the flat field shows 1.0 for them.
                        }
                    } catch (NumberFormatException ignored) {}
                }
                refreshPage(ref, store, player);
                break;
            }
            case "addPool": {
                // A blank or all-whitespace pattern trims to the empty wildcard key.
                String pattern = patternInput != null ? patternInput.trim() : "";
                try {
                    // Example: " 0.25 " parses to 0.25, while "abc" jumps to the catch below,
                    // which keeps every field and shows the bad-chance status. No range check is
                    // applied here.
                    double chance = Double.parseDouble(chanceInput.trim());

                    String dropList = dropListInput != null ? dropListInput.trim() : "";
                    List<String> commands = new ArrayList<>();
                    if (commandsInput != null) {
                        // Splits on ";" and drops blank pieces, e.g. "a; ;b;" gives [a, b].
                        for (String cmd : commandsInput.split(";")) {
                            String v = cmd.trim();
                            if (!v.isEmpty()) commands.add(v);
                        }
                    }
                    // Reject only when BOTH sides are blank — a pure drop-list pool
                    // and a pure-command pool are both valid.
                    if (dropList.isEmpty() && commands.isEmpty()) {
                        // Returns right after its own refresh, so the refresh at the end of this
                        // case does not run again.
                        statusMessage = Msg.tr("ui.mobdropcmds.status_need_content"); statusIsError = true;
                        refreshPage(ref, store, player);
                        return;
                    }

                    MobDropEntry.MobDropNotification notification = null;
                    // A pool saved with the toggle off carries a null notification, whatever the
                    // notification fields hold.
                    if (notifyEnabled) {
                        notification = new MobDropEntry.MobDropNotification(true,
                                notifColorInput.trim(), notifIconInput.trim(),
                                notifPrimaryInput.trim(), notifSecondaryInput.trim());
                    }

                    // The chance is always written as a flat value, which turns a copied formula
                    // pool into a flat one.
                    MobDropEntry.MobDropPool pool = MobDropEntry.MobDropPool.builder()
                            .commands(commands).dropList(dropList)
                            .chance(chance)
                            .notification(notification).build();

                    // The pool is added under the trimmed pattern, possibly the wildcard key.
                    config.addPool(pattern, pool);
                    statusMessage = Msg.tr("ui.mobdropcmds.status_added", patternMsg(pattern));
                    // Reset add-form fields only — pattern stays.
                    commandsInput = "";
                    dropListInput = "";
                    chanceInput = "1.0";
                    notifyEnabled = false;
                    notifColorInput = "#ffaa00";
                    notifIconInput = "";
                    notifPrimaryInput = "notify.mob_drop";
                    notifSecondaryInput = "notify.mob_drop.hint";
                } catch (NumberFormatException e) {
                    // Only a bad chance lands here; the form fields are not reset, so the operator
                    // can correct the value.
                    statusMessage = Msg.tr("ui.mobdropcmds.status_bad_chance"); statusIsError = true;
                }
                refreshPage(ref, store, player);
                break;
            }
            case "toggleDisable": {
                String pattern = patternInput != null ? patternInput.trim() : "";
                // Reports not found only when the pattern is in neither the overrides nor the full
                // entry map.
                if (!config.getOverrides().containsKey(pattern) && !config.getAllEntries().containsKey(pattern)) {
                    statusMessage = Msg.tr("ui.mobdropcmds.status_not_found", patternMsg(pattern));
                    statusIsError = true;
                } else {
                    MobDropEntry existing = config.getOverrides().get(pattern);
                    // Only an existing disabled override is re-enabled; every other case,
                    // including a pattern with no override yet, is disabled.
                    if (existing != null && existing.isDisabled()) {
                        config.enableEntry(pattern);
                        statusMessage = Msg.tr("ui.mobdropcmds.status_enabled", patternMsg(pattern));
                    } else {
                        config.disableEntry(pattern);
                        statusMessage = Msg.tr("ui.mobdropcmds.status_disabled", patternMsg(pattern));
                    }
                }
                refreshPage(ref, store, player);
                break;
            }
            case "removePattern": {
                String pattern = patternInput != null ? patternInput.trim() : "";
                // Called without an existence check, so the removed status appears even for a
                // pattern that has no entry.
                config.removeEntry(pattern);
                statusMessage = Msg.tr("ui.mobdropcmds.status_removed", patternMsg(pattern));
                refreshPage(ref, store, player);
                break;
            }
            case "removePool": {
                if (data.pattern == null || data.poolIndex == null) { answer(); break; }
                try {
                    // This index comes from the row binding and counts override pools only; the
                    // status shows it one-based, so override index 0 reads as pool 1.
                    int idx = Integer.parseInt(data.poolIndex);
                    config.removePool(data.pattern, idx);
                    statusMessage = Msg.tr("ui.mobdropcmds.status_pool_removed",
                            patternMsg(data.pattern), idx + 1);
                } catch (NumberFormatException ignored) {}
                refreshPage(ref, store, player);
                break;
            }
            // Unknown actions are answered without refreshing.
            default:
                answer();
                break;
        }
    }

    /**
     * Reopens this same instance, so build runs again with the current field and status values.
     */
    private void refreshPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                             @Nonnull Player player) {
        player.getPageManager().openCustomPage(ref, store, this);
    }

    //// Event data ////

    public static class MobDropCmdsEventData {
        /**
         * Action name from a button or row binding; null or empty when the payload only reports a
         * field change.
         */
        public String action;
        public String pattern;
        /**
         * Sent as a string and parsed by the handlers; for copyPool it indexes all pools, for
         * removePool only the override pools.
         */
        public String poolIndex;
        /**
         * Each @-prefixed field carries one text-field value; handleDataEvent treats a null field
         * as not sent.
         */
        public String patternInput;
        public String commandsInput;
        public String dropListInput;
        public String chanceInput;
        public String notifColorInput;
        public String notifIconInput;
        public String notifPrimaryInput;
        public String notifSecondaryInput;

        /**
         * Maps each payload key to one field; the key strings must match those used in the row
         * bindings, UIUtil.bindButton and bindTextFieldEvents.
         */
        public static final BuilderCodec<MobDropCmdsEventData> CODEC =
                BuilderCodec.builder(MobDropCmdsEventData.class, MobDropCmdsEventData::new)
                        .append(new KeyedCodec<>("Action", Codec.STRING),
                                (data, val, info) -> data.action = val, (data, info) -> data.action).add()
                        .append(new KeyedCodec<>("Pattern", Codec.STRING),
                                (data, val, info) -> data.pattern = val, (data, info) -> data.pattern).add()
                        .append(new KeyedCodec<>("PoolIndex", Codec.STRING),
                                (data, val, info) -> data.poolIndex = val, (data, info) -> data.poolIndex).add()
                        .append(new KeyedCodec<>("@PatternInput", Codec.STRING),
                                (data, val, info) -> data.patternInput = val, (data, info) -> data.patternInput).add()
                        .append(new KeyedCodec<>("@CommandsInput", Codec.STRING),
                                (data, val, info) -> data.commandsInput = val, (data, info) -> data.commandsInput).add()
                        .append(new KeyedCodec<>("@DropListInput", Codec.STRING),
                                (data, val, info) -> data.dropListInput = val, (data, info) -> data.dropListInput).add()
                        .append(new KeyedCodec<>("@ChanceInput", Codec.STRING),
                                (data, val, info) -> data.chanceInput = val, (data, info) -> data.chanceInput).add()
                        .append(new KeyedCodec<>("@NotifColorInput", Codec.STRING),
                                (data, val, info) -> data.notifColorInput = val, (data, info) -> data.notifColorInput).add()
                        .append(new KeyedCodec<>("@NotifIconInput", Codec.STRING),
                                (data, val, info) -> data.notifIconInput = val, (data, info) -> data.notifIconInput).add()
                        .append(new KeyedCodec<>("@NotifPrimaryInput", Codec.STRING),
                                (data, val, info) -> data.notifPrimaryInput = val, (data, info) -> data.notifPrimaryInput).add()
                        .append(new KeyedCodec<>("@NotifSecondaryInput", Codec.STRING),
                                (data, val, info) -> data.notifSecondaryInput = val, (data, info) -> data.notifSecondaryInput).add()
                        .build();
    }
}

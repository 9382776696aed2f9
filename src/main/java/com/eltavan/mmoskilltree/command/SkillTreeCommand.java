/*
 * Handles /skilltree (aliases st and rewards), which opens the skill tree page for a named skill
 * or, when no name is given, for the first skill that has a tree configured. The command is
 * registered with a skill argument, plus an argument-less usage variant that forwards to the same
 * execute. execute checks that the sender is a player with the skilltree permission, resolves the
 * skill id, refuses skills without a configured tree and then opens the page.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.pages.skill.SkillTreePage;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Skill tree command - open the skill tree UI to view and claim rewards.
 * Usage: /skilltree [skill]
 * Aliases: /st, /rewards
 */
public class SkillTreeCommand extends AbstractPlayerCommand {

    @Nonnull
    private final RequiredArg<String> subCommand;
    @Nonnull
    private final DefaultArg<String> defaultArg;

    public SkillTreeCommand() {
        super("skilltree", "Open the skill tree to view and claim rewards.");
        this.addAliases("st", "rewards");
        // Restricts the command to the hytale:Adventurer permission group; execute still checks
        // the skilltree command permission separately.
        this.setPermissionGroups("hytale:Adventurer");
        this.subCommand = withRequiredArg("skill", "Skill name to view (e.g., mining, swords)", ArgTypes.STRING);
        // This default argument shares the name "skill" with the required argument above. With no
        // skill typed, the usage variant below runs this command with neither (both null), so the
        // first configured tree opens.
        this.defaultArg = withDefaultArg("skill", "Skill name to view (e.g., mining, swords)", ArgTypes.STRING, null, "");
        this.addUsageVariant(new AbstractPlayerCommand("skilltree", "Open the first configured skill tree.") {
            @Override
            protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                SkillTreeCommand.this.execute(ctx, store, ref, playerRef, world);
            }
        });
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, 
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        if (!PermissionUtil.requireCommandPermission(ctx, player, "skilltree")) {
            return;
        }

        // Check if a skill was specified
        String skillArg = subCommand.get(ctx) != null ? subCommand.get(ctx) : defaultArg.get(ctx);
        String selectedSkillId;
        
        if (skillArg != null) {
            // The name is checked against the registry as typed, before it is uppercased below.
            if (!SkillRegistry.getInstance().isKnownSkill(skillArg)) {
                ctx.sendMessage(Message.raw("Unknown skill: " + skillArg + ". Use /skilltree for a list."));
                return;
            }
            // Uppercased with Locale.ROOT so the id is the same under any server locale; this form
            // is used for the tree lookup and for the page.
            selectedSkillId = skillArg.toUpperCase(Locale.ROOT);
            
            // A known skill can still have no tree; the refusal shows the registry's display name
            // rather than the typed text.
            if (SkillTreeConfig.getInstance().getSkillTreeByName(selectedSkillId).isEmpty()) {
                String displayName = SkillRegistry.getInstance().getDisplayName(selectedSkillId);
                ctx.sendMessage(Message.raw(displayName + " does not have a skill tree configured."));
                return;
            }
        } else {
            // With no skill given, the first skill in registry order that has a tree is used, and
            // that id arrives lowercased.
            selectedSkillId = getFirstConfiguredSkillId();
            if (selectedSkillId == null) {
                ctx.sendMessage(Message.raw("No skill trees are configured."));
                return;
            }
        }

        // The page is built for the caller's PlayerRef and opened through the player's page
        // manager on the caller's own entity ref.
        SkillTreePage page = new SkillTreePage(playerRef, selectedSkillId);
        player.getPageManager().openCustomPage(ref, store, page);
    }

    /** First skill with a configured tree, in registry order, lowercased; null if none. */
    private String getFirstConfiguredSkillId() {
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        // Example: if the registry lists MINING then SWORDS and only SWORDS has a non-empty tree,
        // 'swords' is returned.
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (!config.getSkillTreeByName(skillId).isEmpty()) {
                return skillId.toLowerCase(Locale.ROOT);
            }
        }
        // Null only when no registered skill has a non-empty tree; execute then reports that none
        // are configured.
        return null;
    }
}

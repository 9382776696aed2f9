/*
 * Lets a player sender show or hide their HUD overlays: after checking for a resolvable Player and
 * the mmohud permission, it parses show or hide. The npc, difficulty and ability panels are stored
 * through SkillComponent.setHudVisible and saved by marking SKILLS dirty and flushing. The quest
 * panel goes instead through MmoQuestHudDeps.setPlayerShow, and a false result there adds a
 * quest_locked notice; for the quest target alone, that notice replaces the confirmation. All
 * replies are localized keys built with Msg.tr.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.HudKey;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.quest.MmoQuestHudDeps;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Lets each player show or hide their MMO HUD overlays.
 *
 * <p>/mmohud show|hide all|quest|npc|difficulty|ability
 *
 */
public class MmoHudCommand extends AbstractPlayerCommand {

    /**
     * Both are required, and their values are matched case-insensitively in execute.
     */
    private final RequiredArg<String> actionArg;
    private final RequiredArg<String> targetArg;

    public MmoHudCommand() {
        super("mmohud", "Show or hide your MMO HUD overlays.");
        setPermissionGroups("hytale:Adventurer");
        actionArg = withRequiredArg("action", "show|hide", ArgTypes.STRING);
        targetArg = withRequiredArg("target", "all|quest|npc|difficulty|ability", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Msg.tr("cmd.only_players"));
            return;
        }
        // A command-level permission check on top of the permission group set in the constructor.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmohud")) {
            return;
        }
        String action = actionArg.get(ctx);
        String target = targetArg.get(ctx);
        // Null from either argument gets the same usage reply as an unknown word.
        if (action == null || target == null) {
            ctx.sendMessage(Msg.tr("cmd.hud.usage").color(Color.YELLOW));
            return;
        }
        boolean show;
        switch (action.toLowerCase(Locale.ROOT)) {
            case "show" -> show = true;
            case "hide" -> show = false;
            default -> {
                ctx.sendMessage(Msg.tr("cmd.hud.usage").color(Color.YELLOW));
                return;
            }
        }

        // If there is no skill component, nothing is changed and no_data is sent.
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
        if (skills == null) {
            ctx.sendMessage(Msg.tr("cmd.hud.no_data").color(Color.RED));
            return;
        }
        // The lowercased target is reused as the suffix of the cmd.hud.target translation key.
        String t = target.toLowerCase(Locale.ROOT);
        switch (t) {
            case "npc" -> skills.setHudVisible(HudKey.NPC, show);
            case "difficulty" -> skills.setHudVisible(HudKey.DIFFICULTY, show);
            case "ability" -> skills.setHudVisible(HudKey.ABILITY, show);
            // The quest panel is toggled through MmoQuestHudDeps below, not through the skill component.
            case "quest" -> {}
            case "all" -> {
                // Every HudKey except QUEST, which goes through MmoQuestHudDeps instead.
                for (HudKey key : HudKey.values()) {
                    if (key != HudKey.QUEST) skills.setHudVisible(key, show);
                }
            }
            default -> {
                ctx.sendMessage(Msg.tr("cmd.hud.usage").color(Color.YELLOW));
                return;
            }
        }
        // Also runs for the quest target, even though the skill component was left unchanged for
        // it.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
        // Forward quest-panel targets to the quest HUD; a false result means the quest panel could not be toggled.
        boolean questFixed = ("quest".equals(t) || "all".equals(t))
                && !MmoQuestHudDeps.setPlayerShow(playerRef, show);
        if (questFixed && "quest".equals(t)) {
            // Quest-only target that could not be toggled: report that instead of confirming.
            ctx.sendMessage(Msg.tr("cmd.hud.quest_locked").color(Color.YELLOW));
            return;
        }
        // Localized target name, wrapped by the shown/hidden message.
        Message targetLabel = Msg.tr("cmd.hud.target." + t);
        // For example "hide npc" sends cmd.hud.hidden wrapping cmd.hud.target.npc, colored yellow;
        // show replies are green.
        Message reply = show ? Msg.tr("cmd.hud.shown", targetLabel) : Msg.tr("cmd.hud.hidden", targetLabel);
        ctx.sendMessage(reply.color(show ? Color.GREEN : Color.YELLOW));
        // By this point only the all target can have questFixed true, since quest alone returned
        // above.
        if (questFixed) {
            // The other panels toggled, but the quest panel could not; say so.
            ctx.sendMessage(Msg.tr("cmd.hud.quest_locked").color(Color.YELLOW));
        }
    }
}

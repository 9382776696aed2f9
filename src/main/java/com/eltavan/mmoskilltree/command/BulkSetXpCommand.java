/*
 * Sets XP for one skill or for every registered skill. Players loaded in the command's world get
 * the change at once, and other players have it queued. executeAsync checks the sender, admin
 * permission, a non-negative value and the skill name on the calling thread, then hands the rest
 * to world.execute. Inside that task, resolveTargets builds the loaded targets, and each one has
 * its XP set, its rewards revalidated and its gauges republished. Names and UUIDs of handled
 * targets are recorded so the later queuing pass skips them. The returned future completes before
 * that task runs, so every outcome reaches the sender as ctx messages from inside the task.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncWorldCommand;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.player.PlayerDirectory;
import com.eltavan.mmoskilltree.skill.PendingXpResetStore;
import com.eltavan.mmoskilltree.skill.SkillGauges;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;
import com.eltavan.mmoskilltree.util.TargetPlayer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Admin command to set experience for one, many, or all players.
 * Uses '*' wildcard or comma-separated names for bulk operations.
 * Usage: /bulksetxp &lt;skill|all&gt; &lt;value&gt; [*|player1,player2,...]
 */
public class BulkSetXpCommand extends AbstractAsyncWorldCommand {

	/**
	 * The word 'all' is matched case-insensitively; any other value is upper-cased with
	 * Locale.ROOT and must be a known skill in SkillRegistry.
	 */
	private final RequiredArg<String> skillArg = this.withRequiredArg("skill", "Skill name or 'all'", ArgTypes.STRING);
	private final RequiredArg<Integer> valueArg = this.withRequiredArg("value", "XP value to set", ArgTypes.INTEGER);
	/**
	 * Defaults to "*", so leaving the argument out means every player.
	 */
	private final DefaultArg<String> targetsArg = this.withDefaultArg("targets", "Player names (comma-separated) or * for all", ArgTypes.STRING, "*", "*");

	public BulkSetXpCommand() {
		super("bulksetxp", "Set XP for one, many, or all players. Use * or comma-separated names.");
		this.addAliases("setxpall", "masssetxp");
	}

	@Override
	protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
		// Only a console sender or a PlayerRef gets past the check below; the console also skips
		// the admin permission check.
		boolean isConsole = ctx.sender() instanceof ConsoleSender;
		PlayerRef senderRef = (ctx.sender() instanceof PlayerRef pr) ? pr : null;

		if (!isConsole && senderRef == null) {
			ctx.sendMessage(Message.raw("Only players or console can use this command."));
			return CompletableFuture.completedFuture(null);
		}

		// Always enforce permission for players
		if (!isConsole && !PermissionUtil.hasAdminPermission(senderRef)) {
			ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
			return CompletableFuture.completedFuture(null);
		}

		String skillName = skillArg.get(ctx);
		// The Integer argument is widened to long, and a negative value such as -5 is rejected
		// just below.
		long value = valueArg.get(ctx);
		String targetsStr = targetsArg.get(ctx);

		if (value < 0) {
			ctx.sendMessage(Message.raw("XP value must be non-negative.").color(Color.RED));
			return CompletableFuture.completedFuture(null);
		}

		boolean allSkills = skillName.equalsIgnoreCase("all");
		// Null in the all-skills case, where it is never read; it is only used in the single-skill
		// branch and the display name.
		String skillId = allSkills ? null : skillName.toUpperCase(Locale.ROOT);

		if (!allSkills && !SkillRegistry.getInstance().isKnownSkill(skillId)) {
			ctx.sendMessage(Message.raw("Unknown skill: " + skillName).color(Color.RED));
			ctx.sendMessage(Message.raw("Available: " + SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
			return CompletableFuture.completedFuture(null);
		}

		// Uses the same test as resolveTargets, so the online pass and the offline queuing pass
		// agree on wildcard versus named mode.
		boolean isWildcard = targetsStr == null || targetsStr.isEmpty() || "*".equals(targetsStr);

		// Entity stores are read and written only inside this world task; the completed future
		// returned at the end does not wait for it.
		world.execute(() -> {
			List<TargetPlayer> targets = resolveTargets(world, targetsStr);

			int successCount = 0;
			int totalRevoked = 0;
			int queuedCount = 0;
			List<String> failedPlayers = new ArrayList<>();
			// Track processed usernames and UUIDs to avoid double-queuing
			Set<String> processedNames = new HashSet<>();
			Set<UUID> processedIds = new HashSet<>();

			for (TargetPlayer target : targets) {
				// Lower-cased so that a typed name like "Steve" matches this target in the named
				// queuing pass; it is recorded before the data check, so a target that fails with
				// "no data" is not queued either.
				processedNames.add(target.getUsername().toLowerCase(Locale.ROOT));
				if (target.playerRef.getUuid() != null) {
					processedIds.add(target.playerRef.getUuid());
				}

				Store<EntityStore> store = target.entityRef.getStore();
				if (!MMOSkillTreeAPI.hasSkillData(store, target.entityRef)) {
					failedPlayers.add(target.getUsername() + " (no data)");
					continue;
				}

				SkillComponent targetSkills = MMOSkillTreeAPI.getSkillComponent(store, target.entityRef);

				if (allSkills) {
					// Each registered skill is set first, then all rewards are validated once per
					// player; revocations from the skill tree and from command rewards are added
					// together.
					for (String sid : SkillRegistry.getInstance().allSkillIds()) {
						// Raw set on the component; rewards are validated afterwards.
						targetSkills.setXpByName(sid, value);
					}
					int revoked = SkillTreeService.validateAllRewards(store, target.entityRef, targetSkills);
					revoked += CommandRewardService.validateAllCommandRewards(targetSkills);
					totalRevoked += revoked;
				} else {
					// Only this skill's tree and command rewards are revalidated after the set.
					MMOSkillTreeAPI.setXp(store, target.entityRef, skillId, value);
					int revoked = SkillTreeService.validateAndRevokeRewardsByName(store, target.entityRef, targetSkills, skillId);
					revoked += CommandRewardService.validateCommandRewardsByName(targetSkills, skillId);
					totalRevoked += revoked;
				}

				// Keep the player's skill gauges in sync with the edit
				if (target.playerRef.getUuid() != null) {
					SkillGauges.publish(target.playerRef.getUuid(), target.getUsername(), targetSkills);
				}

				// Counted only for targets that had skill data; those without it are listed in
				// failedPlayers instead.
				successCount++;
			}

			// Queue XP resets for offline players
			if (isWildcard) {
				// Wildcard: queue for all known players not already processed above.
				for (UUID entryId : PlayerDirectory.getInstance().knownIds()) {
					if (!processedIds.contains(entryId)) {
						// The reset receives the skill argument as typed, with the same value used
						// for loaded players.
						PendingXpResetStore.getInstance().queueReset(entryId, skillName, value);
						queuedCount++;
					}
				}
			} else {
				// Explicit names: queue for resolved-but-offline players (skip already-processed)
				String[] names = targetsStr.split(",");
				for (String name : names) {
					String trimmed = name.trim();
					// Skips empty entries, such as the middle one in "a,,b", and any name already
					// handled above, compared in lower case.
					if (!trimmed.isEmpty() && !processedNames.contains(trimmed.toLowerCase(Locale.ROOT))) {
						// Only queue against a name that resolves to a known identity; otherwise report it.
						Optional<UUID> resolved = MMOSkillTreePlugin.getInstance().players().resolveUuid(trimmed);
						// A name that never resolves to a UUID is reported and not counted, so it
						// can lead to "No matching players found" if nothing else matched.
						if (resolved.isEmpty()) {
							ctx.sendMessage(Message.raw("Not queued for '" + trimmed
									+ "': no player by that name has ever connected here, so there is no identity to queue it against.").color(Color.RED));
							continue;
						}
						PendingXpResetStore.getInstance().queueReset(resolved.get(), skillName, value);
						queuedCount++;
					}
				}
			}

			// Looked up only for a single skill, since skillId is null in the all-skills case.
			String skillDisplay = allSkills ? "all skills" : SkillRegistry.getInstance().getDisplayName(skillId);

			if (successCount > 0) {
				ctx.sendMessage(Message.raw(String.format(Locale.ROOT, "Set %s to %d XP for %d player(s).", skillDisplay, value, successCount)).color(Color.GREEN));
			}

			if (queuedCount > 0) {
				ctx.sendMessage(Message.raw(String.format(Locale.ROOT, "Queued %s to %d XP for %d offline player(s).", skillDisplay, value, queuedCount)).color(Color.YELLOW));
			}

			// Shown only when nothing was applied and nothing was queued; failures and revocations
			// are still reported below.
			if (successCount == 0 && queuedCount == 0) {
				ctx.sendMessage(Message.raw("No matching players found.").color(Color.RED));
			}

			if (!failedPlayers.isEmpty()) {
				ctx.sendMessage(Message.raw("Failed: " + String.join(", ", failedPlayers)).color(Color.ORANGE));
			}

			if (totalRevoked > 0) {
				ctx.sendMessage(Message.raw(totalRevoked + " reward(s) revoked (level too low).").color(Color.ORANGE));
			}
		});

		return CompletableFuture.completedFuture(null);
	}

	/**
	 * In wildcard mode, takes this world's players that have an entity reference and a resolvable
	 * Player. Otherwise, each trimmed comma-separated name is looked up in this world. Names that
	 * are not found are dropped here and left to the queuing pass, and a repeated name is not
	 * de-duplicated.
	 */
	private List<TargetPlayer> resolveTargets(World world, String targetsStr) {
		List<TargetPlayer> result = new ArrayList<>();

		if (targetsStr == null || targetsStr.isEmpty() || "*".equals(targetsStr)) {
			for (PlayerRef pRef : world.getPlayerRefs()) {
				Ref<EntityStore> entityRef = pRef.getReference();
				if (entityRef != null) {
					Player player = PermissionUtil.resolvePlayer(pRef);
					if (player != null) {
						result.add(new TargetPlayer(pRef, entityRef, player));
					}
				}
			}
		} else {
			String[] names = targetsStr.split(",");
			for (String name : names) {
				String trimmed = name.trim();
				if (!trimmed.isEmpty()) {
					TargetPlayer found = PlayerLookupUtil.findByUsername(world, trimmed);
					if (found != null) {
						result.add(found);
					}
				}
			}
		}

		return result;
	}
}

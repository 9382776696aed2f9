// Example plug-in (compiled by the build, left out of the plug-in's jar): another plug-in using MMOSkillTreeAPI.
package com.eltavan.examples;

import com.eltavan.mmoskilltree.ability.event.MmoAbilityCastEvent;
import com.eltavan.mmoskilltree.ability.event.MmoAbilityResolvedEvent;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.api.events.PlayerGainXpEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Listens for MMOSkillTree's XP events and ability casts and prints what it hears; {@code /xplevel <skill>}
 * reads the typing player's level through the API. Start it with {@code -Dserver.plugin=com.eltavan.examples.XpWatcherPlugin}.
 */
public class XpWatcherPlugin extends JavaPlugin {

    /**
     * The listener lives in a field so that shutdown can hand removeXpListener the same object
     * that setup added. A second lambda with the same body would be a different object.
     */
    private final Consumer<PlayerGainXpEvent> onXp = e -> System.out.println("[XpWatcher] " + e.getPlayerRef().getUsername()
            + " gained " + e.getFinalAmount() + " " + e.getSkillId() + " XP (level " + e.getLevelBefore()
            + " -> " + e.getLevelAfter() + ")");

    public XpWatcherPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        MMOSkillTreeAPI.addXpListener(onXp);
        // Ability events come through this plug-in's event registry rather than through
        // MMOSkillTreeAPI. Only the XP listener is removed by hand in shutdown.
        getEventRegistry().registerGlobal(MmoAbilityCastEvent.class, (MmoAbilityCastEvent e) ->
                System.out.println("[XpWatcher] ability cast: " + e.abilityId() + " (skills " + e.skillRouting() + ")"));
        // The failure gate id is read only when success is false.
        getEventRegistry().registerGlobal(MmoAbilityResolvedEvent.class, (MmoAbilityResolvedEvent e) ->
                System.out.println("[XpWatcher] ability resolved: " + e.abilityId()
                        + (e.success() ? " (success)" : " (failed at " + e.failureGateId() + ")")));
        getCommandRegistry().registerCommand(new LevelCommand());
    }

    @Override
    protected void shutdown() {
        // Removes the XP listener before the base class shuts down.
        MMOSkillTreeAPI.removeXpListener(onXp);
        super.shutdown();
    }

    /** {@code /xplevel <skill>}: the typing player's level and XP in a skill. */
    private static final class LevelCommand extends AbstractPlayerCommand {
        /**
         * MINING in the help text is only a hint. Any string is accepted here.
         */
        private final RequiredArg<String> skillArg = withRequiredArg("skill", "A skill id, e.g. MINING", ArgTypes.STRING);

        LevelCommand() {
            super("xplevel", "Show your level in a skill (read through MMOSkillTreeAPI)");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            String skill = ctx.get(skillArg);
            // The skill goes to the API exactly as typed. Level and XP are read by two separate
            // calls.
            ctx.sendMessage(Message.raw(skill + ": level " + MMOSkillTreeAPI.getLevel(store, ref, skill)
                    + ", " + MMOSkillTreeAPI.getXp(store, ref, skill) + " XP"));
        }
    }
}

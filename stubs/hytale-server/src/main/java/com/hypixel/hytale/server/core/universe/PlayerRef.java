// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connected player: identity, connection and where its entity is. Also a component on that
 * entity. While the player is in a world {@link #getReference()} is its entity; otherwise
 * {@link #getHolder()} holds its components.
 */
public class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> null);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private volatile UUID worldUuid;
    private volatile Ref<EntityStore> reference;
    private volatile Holder<EntityStore> holder;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    public PlayerRef(UUID uuid, String username, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    /** The uuid of the world the player is in, or null. */
    public UUID getWorldUuid() {
        return worldUuid;
    }

    /** The player's entity while it is in a world, else null. */
    public Ref<EntityStore> getReference() {
        Ref<EntityStore> ref = reference;
        return ref != null && ref.isValid() ? ref : null;
    }

    /** The player's components while its entity is not in a world, else null. */
    public Holder<EntityStore> getHolder() {
        return holder;
    }

    /** Host side: the entity was added to a world. */
    public void addedToWorld(UUID worldUuid, Ref<EntityStore> reference) {
        this.worldUuid = worldUuid;
        this.reference = reference;
        this.holder = null;
    }

    /** Host side: the entity left its world; its components are now in the holder. */
    public void removedFromWorld(Holder<EntityStore> holder) {
        this.reference = null;
        this.holder = holder;
    }

    /** Chat to this player: printed to the console as plain text. */
    @Override
    public void sendMessage(Message message) {
        System.out.println("[chat to " + username + "] " + (message == null ? "" : message.toPlainText()));
    }

    /** Grants a permission; {@code *} grants all, {@code a.b.*} everything under {@code a.b}. */
    public void grantPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        if (permissions.contains("*") || permissions.contains(permission)) return true;
        for (String granted : permissions) {
            if (granted.endsWith(".*") && permission.startsWith(granted.substring(0, granted.length() - 1))) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "PlayerRef[" + username + " " + uuid + "]";
    }
}

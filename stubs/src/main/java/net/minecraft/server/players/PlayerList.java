// Stand-in for Minecraft's PlayerList: the players on the server. Holds only what Railways Untold calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Joins the player to the server, in the player's level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}

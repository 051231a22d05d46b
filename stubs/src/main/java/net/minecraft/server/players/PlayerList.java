// Stand-in for Minecraft's PlayerList: the players on the server (the host taking back their saved place). Holds only what Railways Untold calls.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Joins the player to the server, in the player's level. The first player (the single-player host) takes back
     * the id, place and facing the world saved for them.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = server.getLoadedPlayerTag();
        if (saved != null && players.isEmpty()) {
            player.setUUID(saved.getUUID("UUID"));
            player.setPos(saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"));
            player.setYRot(saved.getFloat("YRot"));
        }
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

}

// Stand-in for Create's main class: its mod id, the railway manager every graph and train lives in (loaded with
// the overworld), and Create's part of each tick (trains move every server tick, station blocks bind to the graph every level tick).
// Holds only what Railways Untold calls.
package com.simibubi.create;

import com.simibubi.create.content.trains.GlobalRailwayManager;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class Create {
    public static final String ID = "create";
    public static final GlobalRailwayManager RAILWAYS = new GlobalRailwayManager();

    static {
        AllBlocks.register();
        MinecraftServer.END_TICK_HOOKS.add(server -> RAILWAYS.tick());
        MinecraftServer.STOPPED_HOOKS.add(server -> RAILWAYS.cleanUp());
        ServerLevel.LOAD_HOOKS.add(RAILWAYS::levelLoaded);
        ServerLevel.END_TICK_HOOKS.add(StationBlockEntity::tickStations);
    }

    /** Loads Create (as the game does when Create is installed): blocks registered, tick work hooked in. */
    public static void init() {}
}

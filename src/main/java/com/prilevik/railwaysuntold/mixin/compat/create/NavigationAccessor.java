package com.prilevik.railwaysuntold.mixin.compat.create;

import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.List;

import net.createmod.catnip.data.Couple;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the node pairs a train's navigation still means to travel ({@code Navigation.currentPath}),
 * so graph surgery can leave edges on a planned path alone.
 */
@Mixin(value = Navigation.class, remap = false)
public interface NavigationAccessor {

    @Accessor("currentPath")
    List<Couple<TrackNode>> railwaysuntold$getCurrentPath();
}

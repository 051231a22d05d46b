/*
 * Declares three blocks as deferred suppliers, each built when the block registry is filled after
 * register() is called. ModItems and ModBlockEntities read these blocks through get(), so this
 * register has to be in place before theirs are built.
 */
package com.prilevik.railwaysuntold.registry;

import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.core.CruiseControlBlock;
import com.prilevik.railwaysuntold.blocks.core.TrackGeneratorBlock;
import com.prilevik.railwaysuntold.blocks.core.TrackLocationConnectorBlock;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The mod's blocks. */
public final class ModBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(RailwaysUntold.MOD_ID, Registries.BLOCK);

    /**
     * strength(2.0F) sets both destroy time and explosion resistance to 2.
     */
    public static final RegistrySupplier<TrackGeneratorBlock> TRACK_GENERATOR = BLOCKS.register("track_generator",
            () -> new TrackGeneratorBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final RegistrySupplier<TrackLocationConnectorBlock> TRACK_LOCATION_CONNECTOR =
            BLOCKS.register("track_location_connector",
                    () -> new TrackLocationConnectorBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * noOcclusion keeps the faces of neighbouring blocks drawn and stops the block from being
     * treated as a full occluding cube.
     */
    public static final RegistrySupplier<CruiseControlBlock> CRUISE_CONTROL = BLOCKS.register("cruise_control",
            () -> new CruiseControlBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion()));

    private ModBlocks() {}

    public static void register() {
        BLOCKS.register();
    }
}

/*
 * Registers the block entity types of two blocks through a deferred register. Each field holds a
 * supplier that the platform runs only once register() has been called and the block entity
 * registry is being filled. Each type's factory looks up its block through ModBlocks, so those
 * blocks must already be registered when these suppliers run.
 */
package com.prilevik.railwaysuntold.registry;

import com.prilevik.railwaysuntold.RailwaysUntold;
import com.prilevik.railwaysuntold.blocks.core.entity.CruiseControlBlockEntity;
import com.prilevik.railwaysuntold.blocks.core.entity.TrackLocationConnectorBlockEntity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The block entities of the Cruise Control and Track Location Connector blocks. */
public final class ModBlockEntities {
    /**
     * Each entry is keyed by MOD_ID plus the name passed to register, e.g. "cruise_control".
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(RailwaysUntold.MOD_ID, Registries.BLOCK_ENTITY_TYPE);

    /**
     * The type is valid on exactly one block; the null passed to build means no data fixer type is
     * attached.
     */
    public static final RegistrySupplier<BlockEntityType<CruiseControlBlockEntity>> CRUISE_CONTROL =
            BLOCK_ENTITIES.register("cruise_control", () -> BlockEntityType.Builder
                    .of(CruiseControlBlockEntity::new, ModBlocks.CRUISE_CONTROL.get()).build(null));
    public static final RegistrySupplier<BlockEntityType<TrackLocationConnectorBlockEntity>> TRACK_LOCATION_CONNECTOR =
            BLOCK_ENTITIES.register("track_location_connector", () -> BlockEntityType.Builder
                    .of(TrackLocationConnectorBlockEntity::new, ModBlocks.TRACK_LOCATION_CONNECTOR.get()).build(null));

    private ModBlockEntities() {}

    /**
     * Call this during mod setup, before any get() on the fields above.
     */
    public static void register() {
        BLOCK_ENTITIES.register();
    }
}

package com.prilevik.railwaysuntold.contraption;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsMovementBehaviour;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.contraption.interaction.AnvilMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.BedMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.CruiseControlMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.WorkstationMovingInteraction;
import com.prilevik.railwaysuntold.registry.ModBlocks;

import dev.architectury.platform.Platform;

import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.inventory.SmithingMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers moving interaction behaviors for workstation blocks when they're in carriages.
 * This allows players to right-click blocks like crafting tables while on moving trains.
 *
 * IMPORTANT: Workstations are only registered if:
 * 1. Steam 'n' Rails is not loaded
 * 2. Workstation interactions are enabled in config
 */
public class ContraptionInteractionRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContraptionInteractionRegistry.class);

    /**
     * Cruise control is registered on every call. Workstations and anvils need both the "railways"
     * mod to be absent and the config switch on. Beds depend only on their own config switch.
     */
    public static void register() {
        // Logs the three conditions that decide which groups below get registered.
        LOGGER.info("[INTERACTION] register() called - railways loaded: {}, workstations: {}, beds: {}",
            Platform.isModLoaded("railways"),
            RailwaysUntoldConfig.areContraptionWorkstationsEnabled(),
            RailwaysUntoldConfig.isContraptionBedSleepingEnabled());

        // Cruise control is ours - always register
        registerCruiseControl();

        // Skip all workstation interactions if Steam 'n' Rails is loaded
        if (Platform.isModLoaded("railways")) {
            LOGGER.info("Steam 'n' Rails detected - skipping workstation/anvil interaction registration to avoid conflicts");
        } else if (RailwaysUntoldConfig.areContraptionWorkstationsEnabled()) {
            // Workstations and anvils share one config switch, so they are always enabled or
            // skipped together.
            registerWorkstations();
            registerAnvils();
        }

        // Register bed interactions if enabled, regardless of Steam 'n' Rails
        if (RailwaysUntoldConfig.isContraptionBedSleepingEnabled()) {
            LOGGER.info("[INTERACTION] Registering bed interactions");
            registerBeds();
        }
    }

    /**
     * Each block is paired with its menu constructor and the translation key for its title. A
     * block that already has a behaviour keeps it.
     */
    private static void registerWorkstations() {
        // Vanilla workstations only
        registerIfAbsent(
            Blocks.CRAFTING_TABLE,
            new WorkstationMovingInteraction(
                CraftingMenu::new,
                Component.translatable("container.crafting")
            )
        );

        registerIfAbsent(
            Blocks.STONECUTTER,
            new WorkstationMovingInteraction(
                StonecutterMenu::new,
                Component.translatable("container.stonecutter")
            )
        );

        registerIfAbsent(
            Blocks.GRINDSTONE,
            new WorkstationMovingInteraction(
                GrindstoneMenu::new,
                Component.translatable("container.grindstone_title")
            )
        );

        registerIfAbsent(
            Blocks.CARTOGRAPHY_TABLE,
            new WorkstationMovingInteraction(
                CartographyTableMenu::new,
                Component.translatable("container.cartography_table")
            )
        );

        registerIfAbsent(
            Blocks.SMITHING_TABLE,
            new WorkstationMovingInteraction(
                SmithingMenu::new,
                Component.translatable("container.upgrade")
            )
        );

        registerIfAbsent(
            Blocks.LOOM,
            new WorkstationMovingInteraction(
                LoomMenu::new,
                Component.translatable("container.loom")
            )
        );
    }

    /**
     * Each anvil stage is a separate block, so all three need a behaviour. Without that, an anvil
     * that wears down on a train would stop responding to clicks. Each stage gets its own
     * instance.
     */
    private static void registerAnvils() {
        registerIfAbsent(Blocks.ANVIL, new AnvilMovingInteraction());
        registerIfAbsent(Blocks.CHIPPED_ANVIL, new AnvilMovingInteraction());
        registerIfAbsent(Blocks.DAMAGED_ANVIL, new AnvilMovingInteraction());
    }

    /**
     * Register a MovingInteractionBehaviour only if one isn't already registered.
     */
    private static void registerIfAbsent(Block block, MovingInteractionBehaviour behaviour) {
        // The lookup avoids the exception in the usual case. If register still rejects the block
        // with IllegalArgumentException, the existing behaviour is kept and only a debug line is
        // logged.
        if (MovingInteractionBehaviour.REGISTRY.get(block) != null) {
            LOGGER.debug("Skipping MovingInteractionBehaviour for {} - already registered by another mod", block);
            return;
        }
        try {
            MovingInteractionBehaviour.REGISTRY.register(block, behaviour);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("MovingInteractionBehaviour for {} was registered by another mod concurrently", block);
        }
    }

    /**
     * Register cruise control MovingInteraction and ControlsMovementBehaviour.
     */
    private static void registerCruiseControl() {
        // Both registries are keyed by this one block. The MovementBehaviour below uses the same
        // skip-if-present and catch pattern as registerIfAbsent.
        Block cruiseControl = ModBlocks.CRUISE_CONTROL.get();

        // Register MovingInteractionBehaviour for right-click interactions
        registerIfAbsent(cruiseControl, new CruiseControlMovingInteraction());

        // Register ControlsMovementBehaviour unless another mod already registered one.
        if (MovementBehaviour.REGISTRY.get(cruiseControl) == null) {
            try {
                MovementBehaviour.REGISTRY.register(cruiseControl, new ControlsMovementBehaviour());
            } catch (IllegalArgumentException e) {
                LOGGER.debug("MovementBehaviour for cruise_control was registered by another mod concurrently");
            }
        }
    }

    /**
     * Register bed interactions using a provider for all bed blocks.
     * Uses the beds block tag so any mod's bed blocks are automatically included.
     */
    private static void registerBeds() {
        // Beds go through a tag provider instead of registerIfAbsent, so no per-block presence
        // check applies. One shared BedMovingInteraction instance serves every block in
        // BlockTags.BEDS, so it must hold no per-bed state.
        MovingInteractionBehaviour.REGISTRY.registerProvider(
            SimpleRegistry.Provider.forBlockTag(
                BlockTags.BEDS,
                new BedMovingInteraction()
            )
        );
    }
}

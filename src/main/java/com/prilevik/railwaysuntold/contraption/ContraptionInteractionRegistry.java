package com.prilevik.railwaysuntold.contraption;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsMovementBehaviour;
import com.prilevik.railwaysuntold.RailwaysUntoldConfig;
import com.prilevik.railwaysuntold.contraption.interaction.AnvilMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.BedMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.CruiseControlMovingInteraction;
import com.prilevik.railwaysuntold.contraption.interaction.WorkstationMovingInteraction;
import com.prilevik.railwaysuntold.registry.ModBlocks;

import dev.architectury.platform.Platform;

import net.minecraft.class_1714;
import net.minecraft.class_1726;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_3481;
import net.minecraft.class_3803;
import net.minecraft.class_3910;
import net.minecraft.class_3971;
import net.minecraft.class_4862;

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

    public static void register() {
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
            registerWorkstations();
            registerAnvils();
        }

        // Register bed interactions if enabled, regardless of Steam 'n' Rails
        if (RailwaysUntoldConfig.isContraptionBedSleepingEnabled()) {
            LOGGER.info("[INTERACTION] Registering bed interactions");
            registerBeds();
        }
    }

    private static void registerWorkstations() {
        // Vanilla workstations only
        registerIfAbsent(
            class_2246.field_9980,
            new WorkstationMovingInteraction(
                class_1714::new,
                class_2561.method_43471("container.crafting")
            )
        );

        registerIfAbsent(
            class_2246.field_16335,
            new WorkstationMovingInteraction(
                class_3971::new,
                class_2561.method_43471("container.stonecutter")
            )
        );

        registerIfAbsent(
            class_2246.field_16337,
            new WorkstationMovingInteraction(
                class_3803::new,
                class_2561.method_43471("container.grindstone_title")
            )
        );

        registerIfAbsent(
            class_2246.field_16336,
            new WorkstationMovingInteraction(
                class_3910::new,
                class_2561.method_43471("container.cartography_table")
            )
        );

        registerIfAbsent(
            class_2246.field_16329,
            new WorkstationMovingInteraction(
                class_4862::new,
                class_2561.method_43471("container.upgrade")
            )
        );

        registerIfAbsent(
            class_2246.field_10083,
            new WorkstationMovingInteraction(
                class_1726::new,
                class_2561.method_43471("container.loom")
            )
        );
    }

    private static void registerAnvils() {
        registerIfAbsent(class_2246.field_10535, new AnvilMovingInteraction());
        registerIfAbsent(class_2246.field_10105, new AnvilMovingInteraction());
        registerIfAbsent(class_2246.field_10414, new AnvilMovingInteraction());
    }

    /**
     * Register a MovingInteractionBehaviour only if one isn't already registered.
     */
    private static void registerIfAbsent(class_2248 block, MovingInteractionBehaviour behaviour) {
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
        class_2248 cruiseControl = (class_2248) ModBlocks.CRUISE_CONTROL.get();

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
        MovingInteractionBehaviour.REGISTRY.registerProvider(
            SimpleRegistry.Provider.forBlockTag(
                class_3481.field_16443,
                new BedMovingInteraction()
            )
        );
    }
}

// Stand-in for Create's AllBlocks: the Create blocks Railways Untold places, checks for or reads from schematics,
// registered in BuiltInRegistries.BLOCK under the ids the mod looks them up by. Holds only what Railways Untold calls.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsInteractionBehaviour;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsMovementBehaviour;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.decoration.girder.GirderBlock;
import com.simibubi.create.content.decoration.slidingDoor.SlidingDoorBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.FakeTrackBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    public static final TrackBlock TRACK = register("tracks", new TrackBlock(props().noOcclusion(), TrackMaterial.ANDESITE));
    public static final FakeTrackBlock FAKE_TRACK = register("track_fake", new FakeTrackBlock(props().noCollission()));
    public static final GirderBlock METAL_GIRDER = register("girder", new GirderBlock(props()));
    public static final StationBlock TRACK_STATION = register("track_station", new StationBlock(props()));
    public static final StandardBogeyBlock SMALL_BOGEY = register("small_bogey", new StandardBogeyBlock(props(), false));
    public static final StandardBogeyBlock LARGE_BOGEY = register("large_bogey", new StandardBogeyBlock(props(), true));
    public static final ControlsBlock CONTROLS = register("controls", new ControlsBlock(props().noOcclusion()));
    public static final WhistleBlock STEAM_WHISTLE = register("steam_whistle", new WhistleBlock(props()));
    public static final SlidingDoorBlock TRAIN_DOOR = register("train_door", new SlidingDoorBlock(props()));
    public static final SlidingDoorBlock ANDESITE_DOOR = register("andesite_door", new SlidingDoorBlock(props()));
    public static final Block RAILWAY_CASING = register("railway_casing", new Block(props()));
    public static final Block ANDESITE_CASING = register("andesite_casing", new Block(props()));
    public static final SeatBlock[] SEATS = new SeatBlock[16];

    static {
        String[] colours = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
        for (int i = 0; i < colours.length; i++) {
            // Each seat is built without its colour here, while Create's seat blocks are each
            // given their DyeColor.
            SEATS[i] = register(colours[i] + "_seat", new SeatBlock(props()));
        }
        // Create's own behaviours for its train controls.
        MovingInteractionBehaviour.REGISTRY.register(CONTROLS, new ControlsInteractionBehaviour());
        MovementBehaviour.REGISTRY.register(CONTROLS, new ControlsMovementBehaviour());
    }

    private AllBlocks() {}

    /**
     * Every block gets bare default properties here, with no strength, sound or map colour, unlike
     * Create, which sets these for each of its blocks.
     */
    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation(Create.ID, id), block);
    }

    /** Loads this class, registering the blocks. */
    public static void register() {}
}

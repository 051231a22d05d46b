/*
 * Persists, per server level, the train bed each player is bound to. It stores the train id, the
 * carriage index and the bed's contraption-local position rather than a world position. get
 * fetches or creates the instance through the level's data storage, loading it from a saved tag
 * when one exists. Every twentieth call to tick walks the bindings of online players, drops any
 * binding whose train, carriage or bed is gone, and sets each remaining player's respawn point to
 * the bed's current world position. save and load round-trip the bindings as an NBT list.
 */
package com.prilevik.railwaysuntold.contraption.sleep;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-level registry of player-to-train-bed bindings.
 * Persisted as SavedData. When a player sleeps in a contraption bed, we bind them
 * to the train's id + carriage index + local bed pos so their respawn point updates
 * as the train moves.
 */
public class TrainBedRespawnTracker extends SavedData {

    private static final String DATA_NAME = "railwaysuntold_train_bed_respawns";
    /**
     * Counted in calls to tick rather than in time.
     */
    private static final int UPDATE_INTERVAL_TICKS = 20; // 1 second

    public record TrainBedBinding(
            UUID trainId,
            int carriageIndex,
            BlockPos localBedPos
    ) {}

    /**
     * Keyed by player UUID, so binding again replaces that player's earlier binding; a plain
     * HashMap with no synchronization.
     */
    private final Map<UUID, TrainBedBinding> bindings = new HashMap<>();
    private final ServerLevel level;

    /**
     * Not saved, so after a reload the first refresh waits a full interval again.
     */
    private int tickCounter = 0;

    public TrainBedRespawnTracker(ServerLevel level) {
        this.level = level;
    }

    public TrainBedRespawnTracker(ServerLevel level, CompoundTag tag) {
        this.level = level;
        load(tag);
    }

    public static TrainBedRespawnTracker get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                tag -> new TrainBedRespawnTracker(level, tag),
                () -> new TrainBedRespawnTracker(level),
                DATA_NAME);
    }

    public void bindPlayerToTrainBed(ServerPlayer player, AbstractContraptionEntity contraptionEntity, BlockPos localBedPos) {
        if (!(contraptionEntity instanceof CarriageContraptionEntity carriageEntity)) return;
        Carriage carriage = carriageEntity.getCarriage();
        if (carriage == null || carriage.train == null) return;

        Train train = carriage.train;
        // The position in the carriage list is stored instead of the carriage itself so the
        // binding can be saved; indexOf gives -1 when the carriage is absent, and then nothing is
        // bound.
        int carriageIndex = train.carriages.indexOf(carriage);
        if (carriageIndex < 0) return;

        bindings.put(player.getUUID(), new TrainBedBinding(train.id, carriageIndex, localBedPos));
        // Marks the data as changed so the level storage writes it on its next save.
        setDirty();
    }

    public void removeBinding(UUID playerId) {
        if (bindings.remove(playerId) != null) {
            setDirty();
        }
    }

    public boolean hasBinding(UUID playerId) {
        return bindings.containsKey(playerId);
    }

    public void tick() {
        // Pre-increment: calls 1 to 19 raise the counter to 1 to 19 and return; the 20th call
        // reaches 20, runs the refresh and resets the counter to 0.
        if (++tickCounter < UPDATE_INTERVAL_TICKS) return;
        tickCounter = 0;

        if (bindings.isEmpty()) return;
        // If Create's railway registry or its train map is null, this round is skipped and all
        // bindings are kept.
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;

        Iterator<Map.Entry<UUID, TrainBedBinding>> it = bindings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrainBedBinding> entry = it.next();
            UUID playerId = entry.getKey();
            TrainBedBinding binding = entry.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            // Player offline — keep the binding
            if (player == null) continue;

            // Train no longer registered — clear binding
            Train train = Create.RAILWAYS.trains.get(binding.trainId());
            if (train == null) {
                it.remove();
                setDirty();
                continue;
            }

            // A stored index can outgrow a shrunken train, e.g. index 3 after the train drops to 3
            // carriages (valid 0 to 2), so the binding is dropped.
            if (binding.carriageIndex() < 0 || binding.carriageIndex() >= train.carriages.size()) {
                it.remove();
                setDirty();
                continue;
            }
            Carriage carriage = train.carriages.get(binding.carriageIndex());
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            // With no entity available for the carriage, the binding is kept and retried on the
            // next interval.
            if (entity == null) continue;

            Contraption contraption = entity.getContraption();
            var blocks = contraption.getBlocks();
            if (!blocks.containsKey(binding.localBedPos())) {
                // Bed no longer in the contraption — clear binding
                it.remove();
                setDirty();
                continue;
            }

            // Transform local bed pos -> world pos using the carriage entity's transform.
            Vec3 localVec = Vec3.atBottomCenterOf(binding.localBedPos());
            // Maps the bottom centre of the local bed block through the carriage entity's current
            // transform, with a partial tick of 0.
            Vec3 globalPos = entity.toGlobalVector(localVec, 0f);
            // containing floors each coordinate, e.g. a global (10.5, 64.0, -3.2) becomes block
            // (10, 64, -4).
            BlockPos globalBedPos = BlockPos.containing(globalPos);

            // Forced spawn with angle 0 and no chat message; it is reapplied every interval, so it
            // overwrites any other respawn point while the binding exists.
            player.setRespawnPosition(
                    level.dimension(),
                    globalBedPos,
                    0.0f,
                    true,
                    false);
        }
    }

    private void load(CompoundTag tag) {
        // Only compound entries are read; a tag without the list yields an empty list, so no
        // bindings load.
        ListTag list = tag.getList("bindings", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            UUID playerId = entry.getUUID("player");
            UUID trainId = entry.getUUID("train");
            int carriageIndex = entry.getInt("carriage");
            // bedPos is the packed long that save writes with asLong.
            BlockPos bedPos = BlockPos.of(entry.getLong("bedPos"));
            bindings.put(playerId, new TrainBedBinding(trainId, carriageIndex, bedPos));
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, TrainBedBinding> entry : bindings.entrySet()) {
            CompoundTag bindingTag = new CompoundTag();
            bindingTag.putUUID("player", entry.getKey());
            bindingTag.putUUID("train", entry.getValue().trainId());
            bindingTag.putInt("carriage", entry.getValue().carriageIndex());
            bindingTag.putLong("bedPos", entry.getValue().localBedPos().asLong());
            list.add(bindingTag);
        }
        tag.put("bindings", list);
        return tag;
    }
}

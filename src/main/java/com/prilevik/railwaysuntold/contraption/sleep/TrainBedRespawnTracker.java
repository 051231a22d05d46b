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

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Per-level registry of player-to-train-bed bindings.
 * Persisted as SavedData. When a player sleeps in a contraption bed, we bind them
 * to the train's id + carriage index + local bed pos so their respawn point updates
 * as the train moves.
 */
public class TrainBedRespawnTracker extends class_18 {

    private static final String DATA_NAME = "railwaysuntold_train_bed_respawns";
    private static final int UPDATE_INTERVAL_TICKS = 20; // 1 second

    public record TrainBedBinding(
            UUID trainId,
            int carriageIndex,
            class_2338 localBedPos
    ) {}

    private final Map<UUID, TrainBedBinding> bindings = new HashMap<>();
    private final class_3218 level;

    private int tickCounter = 0;

    public TrainBedRespawnTracker(class_3218 level) {
        this.level = level;
    }

    public TrainBedRespawnTracker(class_3218 level, class_2487 tag) {
        this.level = level;
        load(tag);
    }

    public static TrainBedRespawnTracker get(class_3218 level) {
        return level.method_17983().method_17924(
                tag -> new TrainBedRespawnTracker(level, tag),
                () -> new TrainBedRespawnTracker(level),
                DATA_NAME);
    }

    public void bindPlayerToTrainBed(class_3222 player, AbstractContraptionEntity contraptionEntity, class_2338 localBedPos) {
        if (!(contraptionEntity instanceof CarriageContraptionEntity carriageEntity)) return;
        Carriage carriage = carriageEntity.getCarriage();
        if (carriage == null || carriage.train == null) return;

        Train train = carriage.train;
        int carriageIndex = train.carriages.indexOf(carriage);
        if (carriageIndex < 0) return;

        bindings.put(player.method_5667(), new TrainBedBinding(train.id, carriageIndex, localBedPos));
        method_80();
    }

    public void removeBinding(UUID playerId) {
        if (bindings.remove(playerId) != null) {
            method_80();
        }
    }

    public boolean hasBinding(UUID playerId) {
        return bindings.containsKey(playerId);
    }

    public void tick() {
        if (++tickCounter < UPDATE_INTERVAL_TICKS) return;
        tickCounter = 0;

        if (bindings.isEmpty()) return;
        if (Create.RAILWAYS == null || Create.RAILWAYS.trains == null) return;

        Iterator<Map.Entry<UUID, TrainBedBinding>> it = bindings.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TrainBedBinding> entry = it.next();
            UUID playerId = entry.getKey();
            TrainBedBinding binding = entry.getValue();
            class_3222 player = level.method_8503().method_3760().method_14602(playerId);

            // Player offline — keep the binding
            if (player == null) continue;

            // Train no longer registered — clear binding
            Train train = Create.RAILWAYS.trains.get(binding.trainId());
            if (train == null) {
                it.remove();
                method_80();
                continue;
            }

            if (binding.carriageIndex() < 0 || binding.carriageIndex() >= train.carriages.size()) {
                it.remove();
                method_80();
                continue;
            }
            Carriage carriage = train.carriages.get(binding.carriageIndex());
            CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            if (entity == null) continue;

            Contraption contraption = entity.getContraption();
            var blocks = contraption.getBlocks();
            if (!blocks.containsKey(binding.localBedPos())) {
                // Bed no longer in the contraption — clear binding
                it.remove();
                method_80();
                continue;
            }

            // Transform local bed pos -> world pos using the carriage entity's transform.
            class_243 localVec = class_243.method_24955(binding.localBedPos());
            class_243 globalPos = entity.toGlobalVector(localVec, 0f);
            class_2338 globalBedPos = class_2338.method_49638(globalPos);

            player.method_26284(
                    level.method_27983(),
                    globalBedPos,
                    0.0f,
                    true,
                    false);
        }
    }

    private void load(class_2487 tag) {
        class_2499 list = tag.method_10554("bindings", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            UUID playerId = entry.method_25926("player");
            UUID trainId = entry.method_25926("train");
            int carriageIndex = entry.method_10550("carriage");
            class_2338 bedPos = class_2338.method_10092(entry.method_10537("bedPos"));
            bindings.put(playerId, new TrainBedBinding(trainId, carriageIndex, bedPos));
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        class_2499 list = new class_2499();
        for (Map.Entry<UUID, TrainBedBinding> entry : bindings.entrySet()) {
            class_2487 bindingTag = new class_2487();
            bindingTag.method_25927("player", entry.getKey());
            bindingTag.method_25927("train", entry.getValue().trainId());
            bindingTag.method_10569("carriage", entry.getValue().carriageIndex());
            bindingTag.method_10544("bedPos", entry.getValue().localBedPos().method_10063());
            list.add(bindingTag);
        }
        tag.method_10566("bindings", list);
        return tag;
    }
}

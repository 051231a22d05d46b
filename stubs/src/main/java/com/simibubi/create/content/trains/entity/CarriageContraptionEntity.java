// Stand-in for Create's CarriageContraptionEntity: the entity carrying a carriage's contraption along the track;
// it knows its train by id and its place in it. Holds only what Railways Untold calls.
package com.simibubi.create.content.trains.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CarriageContraptionEntity extends AbstractContraptionEntity {
    public UUID trainId;
    public int carriageIndex;
    @Nullable
    private Carriage carriage;

    protected CarriageContraptionEntity(Level level, CarriageContraption contraption) {
        super(level, contraption);
    }

    public static CarriageContraptionEntity create(Level level, CarriageContraption contraption) {
        return new CarriageContraptionEntity(level, contraption);
    }

    public CarriageContraption getCarriageContraption() { return (CarriageContraption) contraption; }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        if (carriage.train != null) {
            this.trainId = carriage.train.id;
            this.carriageIndex = carriage.train.carriages.indexOf(carriage);
        }
    }

    /** The carriage this entity carries: the one set, else looked up through the train id. */
    @Nullable
    public Carriage getCarriage() {
        if (carriage != null) return carriage;
        Train train = trainId == null ? null : Create.RAILWAYS.trains.get(trainId);
        if (train == null || carriageIndex < 0 || carriageIndex >= train.carriages.size()) return null;
        return train.carriages.get(carriageIndex);
    }

    /** Train Controls facing along the carriage let a player drive it, while the carriage is on a train. */
    @Override
    public boolean startControlling(BlockPos localPos, Player player) {
        Carriage current = getCarriage();
        if (current == null || current.train == null) return false;
        StructureBlockInfo info = contraption.getBlocks().get(localPos);
        if (info == null || !(info.state().getBlock() instanceof ControlsBlock)) return false;
        return info.state().getValue(ControlsBlock.FACING).getAxis()
            == getCarriageContraption().getAssemblyDirection().getAxis();
    }

    /**
     * Stands the contraption on the track: its origin block (the leading bogey) just above the rails at
     * bogeyAnchor, turned so its assembly direction points along heading. Position and bounding box follow.
     */
    void placeOnTrack(Vec3 bogeyAnchor, Vec3 heading) {
        Vec3 local = Vec3.atLowerCornerOf(getCarriageContraption().getAssemblyDirection().getNormal());
        double turn = Math.atan2(heading.z, heading.x) - Math.atan2(local.z, local.x);
        yaw = (float) Math.toDegrees(turn);
        anchor = new Vec3(bogeyAnchor.x - 0.5, Math.floor(bogeyAnchor.y + 1e-3) + 1, bogeyAnchor.z - 0.5);
        setPos(anchor.x + 0.5, anchor.y, anchor.z + 0.5);
        AABB box = null;
        for (BlockPos pos : contraption.getBlocks().keySet()) {
            Vec3 low = toGlobalVector(Vec3.atLowerCornerOf(pos), 0);
            Vec3 high = toGlobalVector(Vec3.atLowerCornerOf(pos).add(1, 1, 1), 0);
            AABB block = new AABB(low, high);
            box = box == null ? block : box.minmax(block);
        }
        setBoundingBox(box != null ? box : new AABB(anchor, anchor.add(1, 1, 1)));
    }
}

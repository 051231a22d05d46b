package com.prilevik.railwaysuntold.blocks.core;

import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.prilevik.railwaysuntold.registry.ModBlocks;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class CruiseControlItem extends class_1747 {

    public CruiseControlItem(CruiseControlBlock block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1937 level = context.method_8045();
        class_2338 clickedPos = context.method_8037();
        class_2680 clickedState = level.method_8320(clickedPos);

        if (clickedState.method_26204() instanceof ControlsBlock
                && !(clickedState.method_26204() instanceof CruiseControlBlock)) {

            if (!level.method_8608()) {
                class_2680 newState = ModBlocks.CRUISE_CONTROL.get().method_9564()
                        .method_11657(ControlsBlock.field_11177,
                                clickedState.method_11654(ControlsBlock.field_11177))
                        .method_11657(ControlsBlock.OPEN,
                                clickedState.method_11654(ControlsBlock.OPEN))
                        .method_11657(ControlsBlock.VIRTUAL,
                                clickedState.method_11654(ControlsBlock.VIRTUAL));

                level.method_8652(clickedPos, newState, 3);

                level.method_8396(null, clickedPos, class_3417.field_14785,
                        class_3419.field_15245, 0.3f, 1.5f);

                if (context.method_8036() != null && !context.method_8036().method_31549().field_7477) {
                    context.method_8041().method_7934(1);
                }
            }

            return class_1269.method_29236(level.method_8608());
        }

        return class_1269.field_5811;
    }
}

// Stand-in for Create's ControlsMovementBehaviour: the movement behaviour of Train Controls riding a train
// (Create animates their levers with it; nothing is drawn here). Holds only what Railways Untold calls.
package com.simibubi.create.content.contraptions.actors.trainControls;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;

public class ControlsMovementBehaviour implements MovementBehaviour {
}

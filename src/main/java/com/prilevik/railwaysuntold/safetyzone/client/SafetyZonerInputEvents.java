package com.prilevik.railwaysuntold.safetyzone.client;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side input event handling for the safety zoner tool.
 */
public class SafetyZonerInputEvents {

    /**
     * Alt state is tracked from raw key events because handleRightClick receives no modifier
     * flags.
     */
    private static boolean altKeyDown = false;

    /**
     * Register input events.
     */
    public static void register() {
        // Track alt key state for alt+right-click detection
        ClientRawInputEvent.KEY_PRESSED.register((minecraft, keyCode, scanCode, action, modifiers) -> {
            if (keyCode == GLFW.GLFW_KEY_LEFT_ALT || keyCode == GLFW.GLFW_KEY_RIGHT_ALT) {
                // Press and repeat both count as held, and only a release clears the flag. Either
                // alt key works.
                altKeyDown = action != GLFW.GLFW_RELEASE;
            }
            // Pass so the key still reaches other handlers.
            return EventResult.pass();
        });

        // Tick to update hovered position (uses block raycast)
        ClientTickEvent.CLIENT_POST.register(minecraft -> {
            // Runs after each client tick so the target is fresh for clicks and rendering.
            SafetyZonerHandler.getInstance().tick();
        });
    }

    /**
     * Handle right-click event. Returns true if it was handled.
     */
    public static boolean handleRightClick() {
        SafetyZonerHandler handler = SafetyZonerHandler.getInstance();
        if (handler.isActive()) {
            return handler.onRightClick(altKeyDown);
        }
        // False leaves the click to normal item handling.
        return false;
    }

}

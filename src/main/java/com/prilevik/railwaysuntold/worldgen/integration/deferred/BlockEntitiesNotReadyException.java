/*
 * Unchecked exception for block entities that are not ready yet; atPosition builds one whose
 * message ends with the given position description.
 */
package com.prilevik.railwaysuntold.worldgen.integration.deferred;

public class BlockEntitiesNotReadyException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public BlockEntitiesNotReadyException(String message) {
        super(message);
    }
    
    public static BlockEntitiesNotReadyException atPosition(String posDescription) {
        return new BlockEntitiesNotReadyException(
            "Block entities not ready at: " + posDescription);
    }
}

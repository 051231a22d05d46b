package com.prilevik.railwaysuntold.util.core;

import com.mojang.logging.LogUtils;
import com.prilevik.railwaysuntold.config.RailwaysUntoldConfig;

import org.slf4j.Logger;

/**
 * Logger for the track-placement trace (lines tagged like "[STRUCTURE-AVOID]"). The trace is
 * logged at INFO when verbose logging is on in the config and at DEBUG otherwise; warnings are
 * always logged.
 */
public final class TrackLogger {

    private static final Logger LOGGER = LogUtils.getLogger();

    private TrackLogger() {}

    /** A trace line in slf4j {@code {}} format. */
    public static void info(String format, Object... args) {
        if (RailwaysUntoldConfig.isVerboseLoggingEnabled()) {
            LOGGER.info(format, args);
        } else {
            LOGGER.debug(format, args);
        }
    }

    /** A warning in slf4j {@code {}} format. */
    public static void warn(String format, Object... args) {
        LOGGER.warn(format, args);
    }
}

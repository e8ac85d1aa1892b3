package com.dalteria.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DebugConfigTest {

    @Test
    void componentDebugSwitchesTheLoggerLevel() {
        String logger = DebugConfig.Component.VFS.getLoggerName();
        DebugConfig.enableDebug("vfs");
        assertTrue(DebugConfig.isDebugEnabled(logger));
        assertEquals("DEBUG", DebugConfig.getAllLevels().get(logger));
        DebugConfig.disableDebug(logger);
        assertFalse(DebugConfig.isDebugEnabled("VFS"));
        assertTrue(DebugConfig.isValidComponent("search_ai"));
        assertFalse(DebugConfig.isValidComponent("com.example"));
    }
}

/*
 * Tests that a growther registered with GrowtherFactory under an id can be chosen by a config
 * entry, and that an unknown id falls back to SimpleGrowther. The configured log still applies
 * with the fallback. growtherOf plants a core and reads its growther without ticking. The
 * @AfterEach hook resets the config to the defaults.
 */
package com.syletro.gianttree;

import static com.syletro.gianttree.TreeWorld.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;
import com.syletro.gianttree.Growth.Growther;
import com.syletro.gianttree.Growth.GrowtherFactory;
import com.syletro.gianttree.Growth.PoplarGrowther;
import com.syletro.gianttree.Growth.SimpleGrowther;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GrowtherFactoryTest {
    private static Growther growtherOf(String saplingId) {
        return ((TreeCoreBlockEntity) TreeWorld.planted(saplingId, 1, 0).level.getBlockEntity(CORE)).getGrowther();
    }

    @AfterEach
    void backToTheDefaults() {
        TreeWorld.useConfig(null);
    }

    @Test
    void aRegisteredGrowtherNamedByTheConfigGrowsTheTreeAndAnUnknownOneFallsBack() {
        GrowtherFactory.register("other_growther", PoplarGrowther::new);
        TreeWorld.useConfig("""
                {"treeBlocks": [
                  {"saplingId": "othermod:tall_sapling", "logId": "minecraft:birch_log", "growtherId": "other_growther"},
                  {"saplingId": "othermod:lost_sapling", "logId": "minecraft:birch_log", "growtherId": "nobody_growther"}
                ]}
                """);

        assertInstanceOf(PoplarGrowther.class, growtherOf("othermod:tall_sapling"));
        // Compares the exact class, so a subclass of SimpleGrowther would fail here. The line
        // above would accept a subclass of PoplarGrowther.
        assertEquals(SimpleGrowther.class, growtherOf("othermod:lost_sapling").getClass());
        assertEquals("minecraft:birch_log", TreeWorld.planted("othermod:lost_sapling", 1, 0).grow(0).idAt(CORE));
    }
}

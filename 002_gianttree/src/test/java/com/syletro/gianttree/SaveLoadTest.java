/*
 * Tests that saving the core and loading it into a new block entity mid-growth changes nothing.
 * Each test compares a tree grown with reloads, block for block, against one grown without reloads
 * from the same sapling, count and seed. phasesReloaded holds the phase saved at each reload, so
 * the tests can confirm that reloads hit the phases they mean to cover. Every reload in TreeWorld
 * also checks that the loaded entity saves the same keys again.
 */
package com.syletro.gianttree;

import static com.syletro.gianttree.TreeWorld.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.level.storage.ValueOutput;
import org.junit.jupiter.api.Test;

class SaveLoadTest {
    @Test
    void simpleTreeReloadedEveryFewTicksGrowsTheSameWorld() {
        // Reloads every 2 ticks.
        TreeWorld reloaded = TreeWorld.planted("minecraft:birch_sapling", 4, 3).grow(2);

        assertEquals(TreeWorld.planted("minecraft:birch_sapling", 4, 3).grow(0).blocks(), reloaded.blocks());
        assertTrue(reloaded.phasesReloaded.containsAll(List.of("BRANCH", "LEAF")), reloaded.phasesReloaded.toString());
    }

    @Test
    void poplarReloadedEveryTickGrowsTheSameWorld() {
        // Reloading every tick is the densest case and must still match the tree grown without
        // reloads.
        TreeWorld reloaded = TreeWorld.planted("minecraft:poplar_sapling", 2, 4).grow(1);

        assertEquals(TreeWorld.planted("minecraft:poplar_sapling", 2, 4).grow(0).blocks(), reloaded.blocks());
        assertTrue(reloaded.phasesReloaded.containsAll(List.of("BRANCH", "LEAF", "MUSHROOM")),
                reloaded.phasesReloaded.toString());
    }

    @Test
    void poplarKeepsTheLeafKindItWasSavedWith() {
        // The one tick picks a leaf kind. savedLeaf is then whichever of red and yellow was not
        // picked.
        TreeWorld picked = TreeWorld.planted("minecraft:poplar_sapling", 1, 4);
        picked.level.tickBlockEntities();
        String pickedLeaf = picked.save().getStringOr("leaf_id", "");
        String savedLeaf = pickedLeaf.equals("minecraft:red_poplar_leaves")
                ? "minecraft:yellow_poplar_leaves" : "minecraft:red_poplar_leaves";

        ValueOutput data = new ValueOutput();
        data.putString("sapling_id", "minecraft:poplar_sapling");
        data.putInt("sapling_count", 1);
        data.putLong("random_seed", 4);
        data.putString("leaf_id", savedLeaf);
        // Same sapling, count and seed, but leaf_id is given. The saved kind must win over a fresh
        // pick from the seed.
        TreeWorld world = TreeWorld.planted(data).grow(0);

        assertTrue(world.count(savedLeaf) > 0);
        assertEquals(0, world.count(pickedLeaf));
    }

    /** Vines and berries re-walk the trunk after a reload, so only their outcome is checked. */
    @Test
    void vineAndBerryPhasesGoOnAfterAReload() {
        // Reloads every 3 ticks.
        TreeWorld jungle = TreeWorld.planted("minecraft:jungle_sapling", 2, 1).grow(3);
        assertTrue(jungle.phasesReloaded.contains("VINE"), jungle.phasesReloaded.toString());
        assertEquals("minecraft:jungle_log", jungle.idAt(CORE));
        assertTrue(jungle.count("minecraft:vine") > 0);

        TreeWorld azalea = TreeWorld.planted("minecraft:azalea", 2, 1).grow(3);
        assertTrue(azalea.phasesReloaded.contains("BERRY"), azalea.phasesReloaded.toString());
        assertEquals("minecraft:oak_log", azalea.idAt(CORE));
        assertTrue(azalea.count("minecraft:cave_vines") + azalea.count("minecraft:cave_vines_plant") > 0);
        assertTrue(azalea.count("minecraft:flowering_azalea_leaves") > 0);
    }

    @Test
    void anUnknownPhaseGrowsAsBranch() {
        ValueOutput data = new ValueOutput();
        data.putString("sapling_id", "minecraft:birch_sapling");
        data.putInt("sapling_count", 2);
        data.putLong("random_seed", 3);
        // SIDEWAYS is not a known phase name. No progress keys are given either.
        data.putString("phase", "SIDEWAYS");

        TreeWorld unknown = TreeWorld.planted(data).grow(0);

        // The world must match a fresh tree with the same inputs, so the unknown phase is expected
        // to grow as the branch phase from the start.
        assertEquals(TreeWorld.planted("minecraft:birch_sapling", 2, 3).grow(0).blocks(), unknown.blocks());
        assertNotEquals(0, unknown.count("minecraft:birch_log"));
    }
}

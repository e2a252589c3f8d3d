/*
 * Grows trees from several kinds of sapling through TreeWorld and checks which blocks end up in
 * the world. ids collects the distinct block ids present, and height measures the top block above
 * the core. Each tree is planted with a sapling id, a sapling count and a seed. grow(0) then ticks
 * with no reloads until the core block is gone.
 */
package com.syletro.gianttree;

import static com.syletro.gianttree.TreeWorld.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ShelfMushroomBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class GrowthTest {
    private static Set<String> ids(TreeWorld world) {
        return world.blocks().values().stream()
                .map(state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())
                .collect(Collectors.toSet());
    }

    private static int height(TreeWorld world) {
        // Throws if the world is empty. Because it measures from the core's y of 64, a world
        // holding only the core row has height 0.
        return world.blocks().keySet().stream().mapToInt(BlockPos::getY).max().orElseThrow() - CORE.getY();
    }

    @Test
    void simpleTreeGrowsLogsAndLeavesThenTheCoreBecomesItsLog() {
        TreeWorld world = TreeWorld.planted("minecraft:birch_sapling", 2, 1).grow(0);

        assertEquals("minecraft:birch_log", world.idAt(CORE));
        // An exact set, so no other block kind may appear and the core itself must have been
        // replaced.
        assertEquals(Set.of("minecraft:birch_log", "minecraft:birch_leaves"), ids(world));
        assertTrue(world.count("minecraft:birch_log") > 50);
        assertEquals("minecraft:birch_log", world.idAt(CORE.above(5)), "the trunk stands on the core");
        assertTrue(height(world) > 10);
    }

    @Test
    void sizeFollowsTheSaplingCountAndShapeFollowsTheSeed() {
        // Nine saplings against one, with the same seed, so only the size input changes.
        assertTrue(height(TreeWorld.planted("minecraft:oak_sapling", 9, 0).grow(0))
                > height(TreeWorld.planted("minecraft:oak_sapling", 1, 0).grow(0)));
        // Same sapling and count, but seeds 0 and 1. The layouts must differ.
        assertNotEquals(TreeWorld.planted("minecraft:oak_sapling", 2, 0).grow(0).blocks(),
                TreeWorld.planted("minecraft:oak_sapling", 2, 1).grow(0).blocks());
    }

    @Test
    void aClientLevelGetsNoTicker() {
        // A client-side level. The ticker must be null there, so ticking leaves the world holding
        // just the core.
        TreeWorld client = new TreeWorld(true);
        BlockState core = TreeWorld.TREE_CORE.defaultBlockState();
        client.level.setBlock(CORE, core, 3);

        // getTicker needs the block entity type, which is taken from the entity the level created
        // when the block was set.
        assertNull(((BaseEntityBlock) TreeWorld.TREE_CORE).getTicker(client.level, core,
                client.level.getBlockEntity(CORE).getType()));
        for (int i = 0; i < 20; i++) client.level.tickBlockEntities();
        assertEquals(Map.of(CORE, core), client.blocks());
    }

    @Test
    void jungleTreeGetsVines() {
        TreeWorld world = TreeWorld.planted("minecraft:jungle_sapling", 2, 1).grow(0);

        assertEquals("minecraft:jungle_log", world.idAt(CORE));
        assertTrue(world.count("minecraft:vine") > 0);
        assertEquals(Set.of("minecraft:jungle_log", "minecraft:jungle_leaves", "minecraft:vine"), ids(world));
    }

    @Test
    void azaleaGetsHangingCaveVinesAndMixedLeavesOnOak() {
        TreeWorld world = TreeWorld.planted("minecraft:azalea", 2, 1).grow(0);

        assertEquals("minecraft:oak_log", world.idAt(CORE));
        assertTrue(world.count("minecraft:cave_vines") + world.count("minecraft:cave_vines_plant") > 0);
        assertTrue(world.count("minecraft:azalea_leaves") > 0);
        assertTrue(world.count("minecraft:flowering_azalea_leaves") > 0);
        assertTrue(world.blocks().values().stream().anyMatch(state ->
                (state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT)) && state.getValue(CaveVines.BERRIES)),
                "some cave vines bear glow berries");
    }

    @Test
    void poplarGetsOneLeafKindAndShelfMushroomsOnTheTrunk() {
        TreeWorld world = TreeWorld.planted("minecraft:poplar_sapling", 2, 4);
        // One tick comes before the save, and the test relies on it to have picked the leaf kind.
        // Without it leaf_id would read as the empty string, and the endsWith check would fail.
        world.level.tickBlockEntities();
        String leafId = world.save().getStringOr("leaf_id", "");
        world.grow(0);

        assertEquals("minecraft:poplar_log", world.idAt(CORE));
        assertEquals(Set.of("minecraft:poplar_log", leafId, "minecraft:shelf_mushroom"), ids(world));
        assertTrue(leafId.endsWith("_poplar_leaves"), leafId);
        for (Map.Entry<BlockPos, BlockState> entry : world.blocks().entrySet()) {
            if (!entry.getValue().is(Blocks.SHELF_MUSHROOM)) continue;
            Direction facing = entry.getValue().getValue(ShelfMushroomBlock.FACING);
            // Steps one block against the facing on the horizontal axes. For a mushroom facing
            // east (step x = 1), the block behind is at x - 1.
            BlockPos behind = entry.getKey().offset(-facing.getStepX(), 0, -facing.getStepZ());
            assertEquals("minecraft:poplar_log", world.idAt(behind), "a shelf mushroom faces away from a log");
        }
    }
}

package com.syletro.gianttree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syletro.gianttree.Config.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the game's part for the tests: loads the mod once, as the loader does, then sets tree cores
 * in a stand-in world and ticks it.
 */
final class TreeWorld {
    static final BlockPos CORE = new BlockPos(0, 64, 0);
    static final Block TREE_CORE;

    static {
        IEventBus modBus = BusBuilder.builder().build();
        new GiantTree(modBus);
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        TREE_CORE = BuiltInRegistries.BLOCK.getValue(GiantTree.id("tree_core"));
    }

    static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get().resolve("gianttree.json");

    final Level level;
    /** The phase saved at each reload, in order. */
    final Set<String> phasesReloaded = new LinkedHashSet<>();

    TreeWorld(boolean clientSide) {
        level = new Level(clientSide);
    }

    /** Sets a tree core as /setblock with block-entity data does. */
    static TreeWorld planted(String saplingId, int saplingCount, long randomSeed) {
        ValueOutput data = new ValueOutput();
        data.putString("sapling_id", saplingId);
        data.putInt("sapling_count", saplingCount);
        data.putLong("random_seed", randomSeed);
        return planted(data);
    }

    static TreeWorld planted(ValueOutput data) {
        TreeWorld world = new TreeWorld(false);
        world.level.setBlock(CORE, TREE_CORE.defaultBlockState(), 3);
        world.level.getBlockEntity(CORE).loadWithComponents(new ValueInput(data));
        return world;
    }

    /** Ticks until the core is gone; with reloadEvery > 0 the core is saved and loaded that often. */
    TreeWorld grow(int reloadEvery) {
        for (int tick = 1; level.getBlockState(CORE).is(TREE_CORE); tick++) {
            assertTrue(tick < 5_000, "the tree never finished growing");
            level.tickBlockEntities();
            if (reloadEvery > 0 && tick % reloadEvery == 0 && level.getBlockState(CORE).is(TREE_CORE)) {
                reload();
            }
        }
        return this;
    }

    /** Saves the core and loads it into a new block entity, as a chunk unloaded and loaded again. */
    void reload() {
        ValueInput saved = save();
        phasesReloaded.add(saved.getStringOr("phase", ""));
        BlockState state = level.getBlockState(CORE);
        BlockEntity fresh = ((BaseEntityBlock) state.getBlock()).newBlockEntity(CORE, state);
        fresh.loadWithComponents(saved);
        level.setBlockEntity(fresh);
        assertEquals(growthState(saved), growthState(save()), "what was loaded saves the same");
    }

    /** Every key the core saves, as text; a key that is missing fails. */
    private static List<String> growthState(ValueInput in) {
        int absent = Integer.MIN_VALUE;
        List<String> state = Stream.of(in.getIntOr("sapling_count", absent), in.getLongOr("random_seed", absent),
                in.getLongOr("growth_stage", absent), in.getStringOr("sapling_id", null), in.getStringOr("leaf_id", null),
                in.getStringOr("phase", null), in.getIntArray("branch_path").map(Arrays::toString).orElse(null),
                in.getIntOr("block_offset", absent), in.getIntOr("slice_row", absent)).map(String::valueOf).toList();
        assertFalse(state.contains("null") || state.contains(String.valueOf(absent)), "a key is missing: " + state);
        return state;
    }

    ValueInput save() {
        ValueOutput out = new ValueOutput();
        level.getBlockEntity(CORE).saveWithoutMetadata(out);
        return new ValueInput(out);
    }

    Map<BlockPos, BlockState> blocks() {
        return level.getBlockStates();
    }

    long count(String blockId) {
        return level.getBlockStates().values().stream()
                .filter(state -> BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(blockId))
                .count();
    }

    String idAt(BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
    }

    /** Writes the config file as a user would and has the mod read it again; null removes it. */
    static void useConfig(String json) {
        try {
            Files.deleteIfExists(CONFIG_FILE);
            if (json != null) {
                Files.createDirectories(CONFIG_FILE.getParent());
                Files.writeString(CONFIG_FILE, json);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Config.reload();
    }
}

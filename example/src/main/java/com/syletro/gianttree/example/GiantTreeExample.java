package com.syletro.gianttree.example;

import com.syletro.gianttree.GiantTree;
import com.syletro.gianttree.GiantTreeClient;

import java.util.Map;
import java.util.TreeMap;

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
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Plays the game's part, and no more: loads the mod as NeoForge would, sets a Tree Core in a
 * server world as /setblock does, and ticks the world until the tree is grown.
 *
 * <p>Arguments: sapling_id sapling_count random_seed [N], where N saves the core every N ticks and
 * loads it into a new block entity, as a chunk unloaded and loaded again would.</p>
 */
public class GiantTreeExample {
    private static final int MAX_TICKS = 100_000;

    public static void main(String[] args) {
        String saplingId = args.length > 0 ? args[0] : "minecraft:oak_sapling";
        int saplingCount = args.length > 1 ? Integer.parseInt(args[1]) : 16;
        long randomSeed = args.length > 2 ? Long.parseLong(args[2]) : 0L;
        int reloadEvery = args.length > 3 ? Integer.parseInt(args[3]) : 0;

        // The loader constructs each @Mod class, then the game posts the registry events.
        IEventBus modBus = BusBuilder.builder().build();
        new GiantTree(modBus);
        new GiantTreeClient();
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));

        // /setblock 0 64 0 gianttree:tree_core{sapling_id:...,sapling_count:...,random_seed:...}
        Level level = new Level(false);
        BlockPos pos = new BlockPos(0, 64, 0);
        Block core = BuiltInRegistries.BLOCK.getValue(GiantTree.id("tree_core"));
        level.setBlock(pos, core.defaultBlockState(), 3);
        ValueOutput data = new ValueOutput();
        data.putString("sapling_id", saplingId);
        data.putInt("sapling_count", saplingCount);
        data.putLong("random_seed", randomSeed);
        level.getBlockEntity(pos).loadWithComponents(new ValueInput(data));

        int ticks = 0;
        while (level.getBlockState(pos).is(core) && ticks < MAX_TICKS) {
            level.tickBlockEntities();
            ticks++;
            if (reloadEvery > 0 && ticks % reloadEvery == 0 && level.getBlockState(pos).is(core)) {
                reload(level, pos);
            }
        }

        Map<String, Integer> counts = new TreeMap<>();
        int top = pos.getY();
        for (Map.Entry<BlockPos, BlockState> entry : level.getBlockStates().entrySet()) {
            counts.merge(BuiltInRegistries.BLOCK.getKey(entry.getValue().getBlock()).toString(), 1, Integer::sum);
            top = Math.max(top, entry.getKey().getY());
        }
        System.out.println("ticks: " + ticks);
        counts.forEach((id, count) -> System.out.println(id + ": " + count));
        System.out.println("height: " + (top - pos.getY() + 1));
        System.out.println("at the core: " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()));
    }

    private static void reload(Level level, BlockPos pos) {
        ValueOutput saved = new ValueOutput();
        level.getBlockEntity(pos).saveWithoutMetadata(saved);
        BlockState state = level.getBlockState(pos);
        BlockEntity fresh = ((BaseEntityBlock) state.getBlock()).newBlockEntity(pos, state);
        fresh.loadWithComponents(new ValueInput(saved));
        level.setBlockEntity(fresh);
    }
}

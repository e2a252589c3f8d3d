/*
 * Registers the block entity type that links TreeCoreBlockEntity to the tree core block, and
 * attaches the register to the mod event bus.
 */
package com.syletro.gianttree.BlockEntity;

import com.syletro.gianttree.GiantTree;
import com.syletro.gianttree.Block.ModBlocks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, GiantTree.MOD_ID);

    /**
     * The supplier calls ModBlocks.TREE_CORE.get(), so it only works once the block is registered;
     * the holder is named TREE_HEART but registered as "tree_core".
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TreeCoreBlockEntity>> TREE_HEART =
            BLOCK_ENTITIES.register("tree_core", () -> new BlockEntityType<>(
                    TreeCoreBlockEntity::new, ModBlocks.TREE_CORE.get()
            ));

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}

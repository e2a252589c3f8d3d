/*
 * Declares the mod's tree core block and a matching block item in deferred registers keyed by the
 * mod id, then attaches both registers to the mod event bus. TREE_CORE and TREE_CORE_ITEM only
 * resolve after the bus fires registration, so register must run during mod construction before
 * either holder is read.
 */
package com.syletro.gianttree.Block;

import com.syletro.gianttree.GiantTree;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(GiantTree.MOD_ID);

    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(GiantTree.MOD_ID);

    /**
     * The properties supplier is called at registration time; noOcclusion keeps the block from
     * hiding faces of neighbouring blocks.
     */
    public static final DeferredBlock<TreeCoreBlock> TREE_CORE = BLOCKS.registerBlock(
            "tree_core", TreeCoreBlock::new,
            () -> BlockBehaviour.Properties.of().strength(3.0f).noOcclusion()
    );

    /**
     * The item is registered under the block holder's name, "tree_core".
     */
    public static final DeferredItem<BlockItem> TREE_CORE_ITEM = ITEMS.registerSimpleBlockItem(TREE_CORE);

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}

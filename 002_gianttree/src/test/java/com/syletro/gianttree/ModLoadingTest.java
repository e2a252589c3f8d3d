/*
 * Tests that loading the mod registers tree_core under one id as a block, a block item and a block
 * entity type. It also checks that GiantTreeClient is a @Mod for the client side only.
 */
package com.syletro.gianttree;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.syletro.gianttree.Block.TreeCoreBlock;
import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void treeCoreIsABlockAnItemAndABlockEntityType() {
        Identifier id = GiantTree.id("tree_core");
        assertEquals("gianttree:tree_core", id.toString());

        // Reading TreeWorld.TREE_CORE runs TreeWorld's static block, which builds the mod and
        // posts the three registry events. The lookups below depend on that having happened.
        Block block = assertInstanceOf(TreeCoreBlock.class, TreeWorld.TREE_CORE);
        assertSame(block, BuiltInRegistries.BLOCK.getValue(id));
        BlockItem item = assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.getValue(id));
        assertSame(block, item.getBlock());
        // The created entity must be a TreeCoreBlockEntity, which shows that the registered type
        // builds the mod's own entity.
        assertInstanceOf(TreeCoreBlockEntity.class,
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id).create(TreeWorld.CORE, block.defaultBlockState()));

        Mod client = GiantTreeClient.class.getAnnotation(Mod.class);
        assertEquals(GiantTree.MOD_ID, client.value());
        assertArrayEquals(new Dist[] {Dist.CLIENT}, client.dist());
    }
}

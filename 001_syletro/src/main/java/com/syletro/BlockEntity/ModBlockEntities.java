/*
 * Registers a single block entity type, keyed tree_core in the giant-tree namespace, that is bound
 * to the TREE_CORE block and builds TreeCoreBlockEntity instances.
 */
package com.syletro.BlockEntity;

import com.syletro.Block.ModBlocks;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {
    /**
     * Registration runs in the static initializer, so it happens the first time this class is
     * loaded.
     */
    public static final BlockEntityType<TreeCoreBlockEntity> TREE_HEART = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("giant-tree", "tree_core"),
            FabricBlockEntityTypeBuilder.create(
                    TreeCoreBlockEntity::new,
                    new Block[]{ModBlocks.TREE_CORE}
            ).build()
    );

    /**
     * Calling this only loads the class, which runs the TREE_HEART registration above.
     */
    public static void initialize() {}
}

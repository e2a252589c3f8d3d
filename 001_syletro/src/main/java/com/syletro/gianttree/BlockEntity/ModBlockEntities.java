/*
 * Registers the block entity type that backs the tree core block under the giant-tree namespace.
 * Registration happens in a static field initializer, so it runs once, when the class is first
 * loaded.
 */
package com.syletro.gianttree.BlockEntity;

import com.syletro.gianttree.Block.ModBlocks;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModBlockEntities {

    /**
     * The registry path is tree_core even though the field is named TREE_HEART; saved worlds refer
     * to it by the registry id.
     */
    public static final BlockEntityType<TreeCoreBlockEntity> TREE_HEART =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("giant-tree", "tree_core"),
                    FabricBlockEntityTypeBuilder.create(
                            TreeCoreBlockEntity::new,
                            ModBlocks.TREE_CORE
                    ).build()
            );

    /**
     * Calling this forces the class to load, which runs the static registration above.
     */
    public static void initialize() {
    }

}

// Stand-in for Minecraft: the registries the mod reads and registers into.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(() -> Blocks.AIR);
    public static final Registry<Item> ITEM = new Registry<>(() -> null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(() -> null);

    static {
        // The game's own blocks are in the block registry before anyone reads it.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}

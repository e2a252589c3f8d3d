// Stand-in for NeoForge: a deferred block.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {
    protected DeferredBlock(Registry<Block> registry, Identifier id) {
        super(registry, id);
    }
}

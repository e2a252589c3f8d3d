// Stand-in for NeoForge: a deferred item.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> {
    protected DeferredItem(Registry<Item> registry, Identifier id) {
        super(registry, id);
    }
}

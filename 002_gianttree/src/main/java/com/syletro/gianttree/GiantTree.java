/*
 * Mod entry point: the loader constructs it with the mod event bus, which it hands to the block
 * and block entity registration helpers, and it provides the shared logger and an identifier
 * builder for the mod's namespace.
 */
package com.syletro.gianttree;

import com.mojang.logging.LogUtils;
import com.syletro.gianttree.Block.ModBlocks;
import com.syletro.gianttree.BlockEntity.ModBlockEntities;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(GiantTree.MOD_ID)
public class GiantTree {
    public static final String MOD_ID = "gianttree";
    public static final Logger LOGGER = LogUtils.getLogger();

    public GiantTree(IEventBus modEventBus) {
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
    }

    public static Identifier id(String path) {
        // For example, id("tree_core") gives gianttree:tree_core.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}

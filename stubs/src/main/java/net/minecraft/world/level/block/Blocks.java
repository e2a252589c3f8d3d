// Stand-in for Minecraft: the game's blocks that the mod places, each registered as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollision()));
    /**
     * Logs and leaves here are plain blocks with no properties, but the game's logs have an axis
     * and its leaves have distance, persistent and waterlogged.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of()));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of()));
    public static final Block AZALEA_LEAVES = register("azalea_leaves", new Block(Properties.of()));
    public static final Block FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves", new Block(Properties.of()));
    public static final Block VINE = register("vine", new VineBlock(Properties.of().noCollision()));
    public static final Block CAVE_VINES = register("cave_vines", caveVines());
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", caveVines());
    public static final Block SHELF_MUSHROOM = register("shelf_mushroom", new ShelfMushroomBlock(Properties.of().noCollision()));

    static {
        for (String wood : List.of("spruce", "birch", "jungle", "acacia", "cherry", "dark_oak", "pale_oak", "mangrove")) {
            register(wood + "_log", new Block(Properties.of()));
            register(wood + "_leaves", new Block(Properties.of()));
        }
        register("poplar_log", new Block(Properties.of()));
        for (String colour : List.of("red", "orange", "yellow")) {
            register(colour + "_poplar_leaves", new Block(Properties.of()));
        }
    }

    private Blocks() {}

    /** Loads this class, so that its blocks are registered. */
    public static void bootstrap() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("minecraft", name), block);
    }

    /**
     * Both vines get only the berries property here, but the game's cave_vines also has an age.
     */
    private static Block caveVines() {
        Block block = new Block(Properties.of().noCollision());
        block.registerDefaultState(new BlockState(block, Map.of(CaveVines.BERRIES, false)));
        return block;
    }
}

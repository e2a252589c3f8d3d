// Stand-in for Minecraft: a shelf mushroom on the side of a log.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ShelfMushroomBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<Integer> AGE = new Property<>("age");

    public ShelfMushroomBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(new BlockState(this, Map.of(FACING, Direction.NORTH, AGE, 0)));
    }
}

// Stand-in for Minecraft: a vine, clinging to the solid blocks on its faces.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VineBlock extends Block {
    public static final Property<Boolean> NORTH = new Property<>("north");
    public static final Property<Boolean> EAST = new Property<>("east");
    public static final Property<Boolean> SOUTH = new Property<>("south");
    public static final Property<Boolean> WEST = new Property<>("west");

    public VineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(new BlockState(this, Map.of(NORTH, false, EAST, false, SOUTH, false, WEST, false)));
    }

    public static Property<Boolean> getPropertyForFace(Direction face) {
        return switch (face) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("No vine face " + face);
        };
    }

    /** Every block here is a full cube, so any solid neighbour offers the face toward the vine. */
    public static boolean isAcceptableNeighbour(Level level, BlockPos neighbourPos, Direction direction) {
        return level.getBlockState(neighbourPos).getBlock().hasCollision();
    }
}

// Stand-in for Minecraft: a world that holds block states and block entities by position.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** A position that holds nothing is air. */
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).is(Blocks.AIR);
    }

    /**
     * Another block at the position drops its block entity; an entity block gets a new one. The
     * flags (neighbour updates, sending to clients) mean nothing here.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (state.is(Blocks.AIR)) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        if (!old.is(state.getBlock())) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof BaseEntityBlock block) {
                setBlockEntity(block.newBlockEntity(pos, state));
            }
        }
        return !old.equals(state);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** One server tick: each block entity whose block gives a ticker is ticked once. */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            BlockPos pos = blockEntity.getBlockPos();
            if (blockEntities.get(pos) != blockEntity) continue;
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof BaseEntityBlock block)) continue;
            BlockEntityTicker<BlockEntity> ticker =
                    block.getTicker(this, state, (BlockEntityType<BlockEntity>) blockEntity.getType());
            if (ticker != null) {
                ticker.tick(this, pos, state, blockEntity);
            }
        }
    }

    /** Every block that is not air, by position; for whoever looks at the world. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Collections.unmodifiableMap(states);
    }
}

/*
 * Defines a block with an attached entity. On the server, its ticker forwards each tick to that
 * entity's growther. Clients get no ticker, so growth logic runs only server-side. The block draws
 * with its normal model, and its codec rebuilds it from block properties alone.
 */
package com.syletro.gianttree.Block;

import com.mojang.serialization.MapCodec;
import com.syletro.gianttree.BlockEntity.ModBlockEntities;
import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class TreeCoreBlock extends BaseEntityBlock {
    /**
     * simpleCodec wraps the Properties constructor, so a TreeCoreBlock carries no state beyond its
     * properties.
     */
    public static final MapCodec<TreeCoreBlock> CODEC = simpleCodec(TreeCoreBlock::new);

    public TreeCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<TreeCoreBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a new entity, whose constructor immediately builds a growther
        // from default values.
        return new TreeCoreBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null means no ticker is installed, so client worlds never advance growth.
        if (level.isClientSide()) {
            return null;
        }

        // The helper returns null unless the type is TREE_HEART, so the lambda only ever sees a
        // TreeCoreBlockEntity.
        return createTickerHelper(type,
                ModBlockEntities.TREE_HEART.get(),
                (level1, pos, state1, blockEntity) -> serverTick(level1, pos, state1, blockEntity));
    }

    private static void serverTick(Level level, BlockPos pos, BlockState state, TreeCoreBlockEntity blockEntity) {
        // The null check covers a growther that the factory did not create. In that case the
        // entity sits idle instead of throwing every tick.
        if (blockEntity.getGrowther() != null) {
            blockEntity.getGrowther().tick();
        }
    }
}

package com.syletro.gianttree.Growth;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 增长器抽象基类。每棵成长中的树对应一个 Growther 实例。
 *
 * <p>子类须提供唯一 id（如 "simple_growther"），并在构造函数中接收恢复所需的状态参数。</p>
 */
public abstract class Growther {
    protected BlockEntity blockEntity;

    /**
     * Only blockEntity is stored; the other arguments fix the signature subclasses use for
     * restoring.
     */
    public Growther(BlockEntity blockEntity, String saplingId, int saplingCount,
                    long randomSeed, long growthStage) {
        this.blockEntity = blockEntity;
    }

    /** 返回 growther id，用于在 GrowtherFactory 中定位类 */
    public abstract String getId();

    /** 每 tick 调用一次，推进一定量的生长 */
    public abstract void tick();

    /** 当前进度（恢复时传入构造函数的 growthStage 参数） */
    public abstract long getGrowthStage();

    /** 返回树根树枝 */
    public abstract BranchNode getRootBranch();
}

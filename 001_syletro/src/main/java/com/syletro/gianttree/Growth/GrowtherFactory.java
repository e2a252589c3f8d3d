package com.syletro.gianttree.Growth;

import com.syletro.GiantTree;
import com.syletro.gianttree.Config.Config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Growther 工厂
 * <p>
 * 根据源方块的 IdName 从注册表中查找对应的 Growther 构造器。
 * 找不到对应构造器时回退到 simple_growther。
 * </p>
 */
public class GrowtherFactory {

    /** 构造器接口：接收与原始构造函数相同的参数列表 */
    @FunctionalInterface
    public interface GrowtherConstructor {
        /**
         * Method references are matched against this parameter order, so every Growther
         * constructor registered below must take exactly these types in this sequence.
         */
        Growther create(BlockEntity blockEntity, String saplingId, int saplingCount, long randomSeed, long growthStage, String phase, int[] branchPath, int blockOffset);
    }

    // =========================================================================
    // 注册表
    // =========================================================================
    private static final Map<String, GrowtherConstructor> REGISTRY = new HashMap<>();

    static {
        // The fallback in create looks up this entry, so it must stay registered.
        REGISTRY.put("simple_growther",  SimpleGrowther::new);
        REGISTRY.put("jungle_growther",  JungleGrowther::new);
        REGISTRY.put("azalea_growther",  AzaleaGrowther::new);
        REGISTRY.put("poplar_growther",  PoplarGrowther::new);
    }

    /** 运行时注册新的 Growther，相同 ID 会覆盖已有构造器 */
    public static void register(String id, GrowtherConstructor constructor) {
        // Registering under "simple_growther" also replaces the fallback used for every
        // unrecognised id.
        REGISTRY.put(id, constructor);
    }

    // =========================================================================
    // 工厂方法 —— 根据 IdName 创建对应的 Growther
    // =========================================================================

    /**
     * 根据源方块 IdName 创建对应的 Growther 实例。
     *
     * @param blockEntity  关联的 TileEntity
     * @param saplingId    源树苗 IdName
     * @param saplingCount 树苗数量
     * @param randomSeed   随机种子
     * @param growthStage  生长阶段
     * @param phase        生长阶段名称
     * @param branchPath   分支路径
     * @param blockOffset  方块偏移
     * @return 对应的 Growther 实例
     */
    public static Growther create(BlockEntity blockEntity, String saplingId, int saplingCount,
                                   long randomSeed, long growthStage, String phase, int[] branchPath, int blockOffset) {
        String growtherId = Config.getInstance().findGrowtherId(saplingId);
        GrowtherConstructor constructor = REGISTRY.get(growtherId);
        // An unregistered id and a null id both end up here, since HashMap.get returns null for
        // either.
        if (constructor == null) {
            GiantTree.LOGGER.warn("Unknown growther ID '{}' for sapling '{}', falling back to simple_growther", growtherId, saplingId);
            constructor = REGISTRY.get("simple_growther");
        }
        return constructor.create(blockEntity, saplingId, saplingCount, randomSeed, growthStage, phase, branchPath, blockOffset);
    }

    /**
     * Only static access is intended.
     */
    private GrowtherFactory() {}
}

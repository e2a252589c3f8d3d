/*
 * Maps growther ids to constructor references and builds a growther by asking the config for a
 * sapling's id. When that id has no entry it logs a warning and uses simple_growther.
 */
package com.syletro.gianttree.Growth;

import com.syletro.gianttree.Config.Config;
import com.syletro.gianttree.GiantTree;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 增长器工厂。根据配置中为 sapling 指定的 growther id 路由到对应的 Growther 类。
 *
 * <p>每个 Growther 类注册一个实例化构造函数；内置四种，其余可通过 {@link #register} 添加。</p>
 */
public class GrowtherFactory {
    @FunctionalInterface
    public interface GrowtherConstructor {
        /**
         * The parameters match the eight-argument constructors referenced below, so a growther
         * class can register as ClassName::new.
         */
        Growther create(BlockEntity blockEntity, String saplingId, int saplingCount,
                        long randomSeed, long growthStage, String phase,
                        int[] branchPath, int blockOffset);
    }

    /**
     * A put with an id already present replaces that entry, built-in ids included.
     */
    private static final Map<String, GrowtherConstructor> REGISTRY = new HashMap<>();

    static {
        REGISTRY.put("simple_growther", SimpleGrowther::new);
        REGISTRY.put("jungle_growther", JungleGrowther::new);
        REGISTRY.put("azalea_growther", AzaleaGrowther::new);
        REGISTRY.put("poplar_growther", PoplarGrowther::new);
    }

    /** 注册新的 growther 实例化构造函数 */
    public static void register(String id, GrowtherConstructor constructor) {
        REGISTRY.put(id, constructor);
    }

    /**
     * 根据 saplingId 经 Config 查找 growther id，
     * 该 id 未注册时回退到 "simple_growther"。
     */
    public static Growther create(BlockEntity blockEntity, String saplingId, int saplingCount,
                                   long randomSeed, long growthStage, String phase,
                                   int[] branchPath, int blockOffset) {
        String growtherId = Config.getInstance().findGrowtherId(saplingId);
        GrowtherConstructor constructor = REGISTRY.get(growtherId);
        // An id with no registered constructor ends here. The fallback uses whatever is registered
        // under simple_growther at call time, which register can have replaced.
        if (constructor == null) {
            GiantTree.LOGGER.warn("Unknown growther ID '{}' for sapling '{}', falling back to simple_growther",
                    growtherId, saplingId);
            constructor = REGISTRY.get("simple_growther");
        }
        return constructor.create(blockEntity, saplingId, saplingCount, randomSeed, growthStage,
                phase, branchPath, blockOffset);
    }

    private GrowtherFactory() {}
}

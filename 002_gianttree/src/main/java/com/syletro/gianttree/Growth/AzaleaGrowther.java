/*
 * Grows an azalea-style tree by reusing the inherited branch and leaf phases and inserting a BERRY
 * phase between them. When branch growth completes, the hook switches to BERRY. tick then walks
 * every branch depth first with an explicit frame stack, handling a bounded number of branch
 * blocks per call and hanging cave vines under them. When the stack empties, tick moves to LEAF,
 * where each position gets either azalea or flowering azalea leaves. Phase, child-index path and
 * block offset are pushed to the block entity each tick, so the constructor can rebuild the stack
 * after a reload.
 */
package com.syletro.gianttree.Growth;

import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AzaleaGrowther extends SimpleGrowther {
    private static final String ID = "azalea_growther";

    // ─── BERRY 阶段：在树枝上挂洞穴藤 ────────────────────────────────
    // 复用 SimpleGrowther 的 DFS 路径，每次访问一段树枝时按枝的四周水平方向找
    // 贴树皮、下方为空气的位置挂垂柱。同一截面多个候选朝向各自独立掷骰（但不会同时挂）。
    // 整面树皮只挂一次：找到第一个可放位置即 return。
    // 朝向的骰子种子为 hashCombine(randomSeed, 候选方块坐标)，与 tick 无关。
    //
    // 调频：下限 0.35，随 saplingCount 上升到 0.85 上限。
    private static final double BERRY_CHANCE_BASE = 0.35;
    private static final int BERRY_SEARCH_RADIUS = 2;
    private static final int BERRY_MIN_LENGTH = 2;
    private static final int BERRY_MAX_LENGTH = 10;

    /**
     * Index 0 is the trunk frame and each deeper frame is the child chosen at that depth, so the
     * size stays one more than currentPath's length. The top frame is the branch being scanned.
     */
    private final List<Frame> berryStack = new ArrayList<>();

    // ─── LEAF 阶段：杜鹃/盛花杜鹃混合 ──────────────────────────────
    // 盛花杜鹃叶占比 35%。先通过 BuiltInRegistries 查找，找不到时回退到 Blocks 常量。
    private static final double FLOWERING_LEAF_CHANCE = 0.35;
    private static final String AZALEA_LEAVES_ID = "minecraft:azalea_leaves";
    private static final String FLOWERING_AZALEA_LEAVES_ID = "minecraft:flowering_azalea_leaves";
    private BlockState azaleaLeavesState;
    private BlockState floweringAzaleaLeavesState;

    public AzaleaGrowther(BlockEntity blockEntity, String saplingId, int saplingCount,
                          long randomSeed, long growthStage, String phaseStr,
                          int[] branchPath, int blockOffset) {
        super(blockEntity, saplingId, saplingCount, randomSeed, growthStage, phaseStr, branchPath, blockOffset);
        initLeafStates();
        // A growther restored in BERRY clears the finished flag and rebuilds its place from the
        // saved path. With no saved path it restarts at the trunk.
        if (phase == Phase.BERRY) {
            finished = false;
            if (branchPath != null && branchPath.length > 0) {
                rebuildBerryStackFromPath(branchPath, blockOffset);
            } else {
                initBerryPhase();
            }
        }
    }

    @Override
    public String getId() { return ID; }

    @Override
    protected void onBranchComplete() {
        phase = Phase.BERRY;
        finished = false;
        initBerryPhase();
    }

    @Override
    public void tick() {
        if (finished) return;

        if (phase == Phase.BERRY) {
            tickBerry();
            // Leaving BERRY re-arms the growther for the inherited leaf phase and saves the new
            // phase at once, so a reload here resumes in LEAF.
            if (finished) {
                phase = Phase.LEAF;
                finished = false;
                initLeafPhase();
                pushStateToBlockEntity();
            }
            return;
        }

        super.tick();
    }

    // ─── BERRY 阶段 ────────────────────────────────────────────

    private void initBerryPhase() {
        berryStack.clear();
        BranchNode trunk = generateTrunk();
        // The trunk frame's child count is the number of first-level branch heights, and an empty
        // path marks the trunk as current.
        berryStack.add(new Frame(trunk, level1YPositions.length, 0));
        currentPath = new int[0];
    }

    private void rebuildBerryStackFromPath(int[] savedPath, int savedBlockOffset) {
        berryStack.clear();
        BranchNode trunk = generateTrunk();
        berryStack.add(new Frame(trunk, level1YPositions.length, 0));
        // Each saved index is replayed one depth at a time. The parent's next-child counter moves
        // past it, so lower-index siblings, already scanned, are skipped. Only the deepest frame
        // resumes at the saved offset. Example: path [2,0] gives the trunk a counter of 3 and
        // branch 2 a counter of 1, and branch 2/0 starts at savedBlockOffset.
        for (int depth = 0; depth < savedPath.length; depth++) {
            Frame parentFrame = berryStack.get(depth);
            int childIdx = savedPath[depth];
            if (parentFrame.nextChildIndex <= childIdx) {
                parentFrame.nextChildIndex = childIdx + 1;
            }
            int[] childPath = Arrays.copyOfRange(savedPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);
            int offset = (depth == savedPath.length - 1) ? savedBlockOffset : 0;
            berryStack.add(new Frame(child, childTotal, offset));
        }
        currentPath = savedPath;
    }

    private void tickBerry() {
        if (berryStack.isEmpty()) { finished = true; return; }
        Level level = blockEntity.getLevel();
        // With no level, the tick is skipped without finishing, and the scan resumes on a later
        // tick.
        if (level == null) return;

        // Work grows with the square root of sapling count and is held within 15..80. Example: 16
        // saplings give 12, which is raised to 15, and 100 give 30; from about 712 saplings the
        // cap of 80 applies.
        int offsetsThisTick = Math.max(15, (int)(Math.sqrt(saplingCount) * 3.0));
        offsetsThisTick = Math.min(offsetsThisTick, 80);

        for (int processed = 0; processed < offsetsThisTick && !berryStack.isEmpty(); processed++) {
            Frame current = berryStack.get(berryStack.size() - 1);
            BranchNode branch = current.branch;
            int branchLen = branch.getBlockCount();

            // One step scans one offset of the top branch. Once its last offset is done, the walk
            // moves to the next branch in the same step.
            if (current.blockOffset < branchLen) {
                tryPlaceGlowBerries(level, branch, current.blockOffset);
                current.blockOffset++;
            }

            if (current.blockOffset >= branchLen) {
                advanceBerryDFS();
            }
        }

        if (berryStack.isEmpty()) finished = true;
        pushStateToBlockEntity();
    }

    /**
     * 在树枝截面上找第一个满足"水平贴树皮 + 下方空气"的位置挂垂柱（主干不挂）。
     *
     * 同一截面多个候选方向各自独立掷概率；第一个掷中且可放即停；都没中返回。
     */
    private void tryPlaceGlowBerries(Level level, BranchNode branch, int offset) {
        if (branch.getLevel() == 0) return;

        BlockPos pos = branch.getPositionAtOffset(offset);
        // The seed comes only from randomSeed and this block position, so the vine length and the
        // straight-down roll repeat on every pass.
        long posSeed = hashCombine(randomSeed, pos.getX(), pos.getY(), pos.getZ());
        RandomSource rand = RandomSource.create(posSeed);

        float radius = branch.getRadiusAtOffset(offset);
        // 从半径内侧一格开始，向外搜索 BERRY_SEARCH_RADIUS 格
        int conservativeDist = Math.max(0, (int)Math.floor(radius) - 1);
        int maxSearch = conservativeDist + BERRY_SEARCH_RADIUS;

        // Example: 100 saplings give 0.35 + 10 × 0.004 = 0.39, and the cap is reached at 15625
        // saplings.
        double berryChance = BERRY_CHANCE_BASE + Math.sqrt(saplingCount) * 0.004;
        berryChance = Math.min(berryChance, 0.85);

        int vineLength = computeVineLength(rand);

        for (int d = conservativeDist; d <= maxSearch; d++) {
            if (d == 0) {
                BlockPos below = pos.below();
                if (level.isEmptyBlock(below) && rand.nextDouble() < berryChance) {
                    placeHangingGlowBerries(level, below, vineLength);
                    return;
                }
                continue;
            }
            // Directions are tried in the fixed order +X, −X, +Z, −Z. Each roll is seeded by the
            // side block's own coordinates, so branch blocks that test the same side block get the
            // same roll.
            for (int[] dir : new int[][]{{d, 0}, {-d, 0}, {0, d}, {0, -d}}) {
                long dirSeed = hashCombine(randomSeed, pos.getX() + dir[0], pos.getY(), pos.getZ() + dir[1]);
                RandomSource dirRand = RandomSource.create(dirSeed);
                if (dirRand.nextDouble() >= berryChance) continue;

                BlockPos supportPos = pos.offset(dir[0], 0, dir[1]);
                // The vine hangs from a non-empty side block into the empty block under it, not
                // from the branch itself.
                if (level.isEmptyBlock(supportPos)) continue;
                BlockPos belowSupport = supportPos.below();
                if (!level.isEmptyBlock(belowSupport)) continue;

                placeHangingGlowBerries(level, belowSupport,
                        dirRand.nextBoolean() ? vineLength : Math.max(1, vineLength - 1));
                return;
            }
        }
    }

    /**
     * 垂柱长度：基础 BERRY_MIN_LENGTH~BERRY_MAX_LENGTH 格，另加 √saplingCount × 0.35（取整）。
     * 上限不限（由树大小决定）。
     */
    private int computeVineLength(RandomSource rand) {
        // nextInt(9) gives a base of 2..10. Example: 100 saplings add (int) 3.5 = 3, so lengths
        // run 5..13.
        int baseLength = BERRY_MIN_LENGTH + rand.nextInt(
                BERRY_MAX_LENGTH - BERRY_MIN_LENGTH + 1);
        int extra = (int)(Math.sqrt(saplingCount) * 0.35);
        return baseLength + extra;
    }

    /**
     * 垂柱：从 start 向下逐格放置，最下端放 cave_vines，其余放 cave_vines_plant
     * （长度为 1 时只放 cave_vines_plant）。遇到非空气即停止。
     * 每段独立掷骰决定 berries——seed 是 (randomSeed, blockX, blockY, blockZ)，
     * 同一根藤在不同 tick 计算结果完全一致。
     *
     * 规模越大越容易长果子：base 0.45 + √saplingCount × 0.003，上限 0.75。
     */
    private void placeHangingGlowBerries(Level level, BlockPos start, int length) {
        if (length <= 0) return;
        // Example: 100 saplings give 0.45 + 10 × 0.003 = 0.48, and the cap is reached at 10000
        // saplings.
        double berryProb = 0.45 + Math.sqrt(saplingCount) * 0.003;
        berryProb = Math.min(berryProb, 0.75);
        for (int i = 0; i < length; i++) {
            BlockPos vinePos = start.above(-i);
            if (!level.isEmptyBlock(vinePos)) break;
            long segmentSeed = hashCombine(randomSeed, vinePos.getX(), vinePos.getY(), vinePos.getZ());
            RandomSource segmentRand = RandomSource.create(segmentSeed);
            boolean hasBerries = segmentRand.nextDouble() < berryProb;
            boolean isTip = (i == length - 1);
            if (isTip && length > 1) {
                level.setBlock(vinePos, Blocks.CAVE_VINES.defaultBlockState()
                        .setValue(CaveVines.BERRIES, hasBerries), 3);
            } else {
                level.setBlock(vinePos, Blocks.CAVE_VINES_PLANT.defaultBlockState()
                        .setValue(CaveVines.BERRIES, hasBerries), 3);
            }
        }
    }

    /**
     * Pre-order step: the top frame's next unvisited child is built from currentPath plus its
     * index and pushed. A frame with no children left is popped and its index trimmed off
     * currentPath, repeating upward until a child is found or the trunk itself is popped.
     */
    private void advanceBerryDFS() {
        while (!berryStack.isEmpty()) {
            Frame current = berryStack.get(berryStack.size() - 1);
            if (current.nextChildIndex < current.totalChildren) {
                int childIdx = current.nextChildIndex;
                current.nextChildIndex++;
                int[] childPath = Arrays.copyOf(currentPath, currentPath.length + 1);
                childPath[childPath.length - 1] = childIdx;
                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                berryStack.add(new Frame(child, childTotal, 0));
                currentPath = childPath;
                return;
            }
            berryStack.remove(berryStack.size() - 1);
            currentPath = Arrays.copyOf(currentPath, Math.max(0, currentPath.length - 1));
        }
    }

    @Override
    protected void pushStateToBlockEntity() {
        // Only a TreeCoreBlockEntity receives state. Outside BERRY the inherited save runs; in
        // BERRY the top frame's offset is stored, or 0 once the stack is empty.
        if (blockEntity instanceof TreeCoreBlockEntity core) {
            if (phase != Phase.BERRY) {
                super.pushStateToBlockEntity();
                return;
            }
            core.setPhase("BERRY");
            core.setBranchPath(currentPath);
            int off = berryStack.isEmpty() ? 0 : berryStack.get(berryStack.size() - 1).blockOffset;
            core.setBlockOffset(off);
            core.setGrowthStage(encodeBerryGrowthStage());
        }
    }

    private long encodeBerryGrowthStage() {
        if (phase == Phase.BERRY) {
            int pathHash = Arrays.hashCode(currentPath);
            int off = berryStack.isEmpty() ? 0 : berryStack.get(berryStack.size() - 1).blockOffset;
            // The path's Arrays.hashCode goes in the high 32 bits and the offset in the low 32.
            // The mask stops sign extension from overwriting the hash. Example: an empty path
            // hashes to 1, so offset 5 packs as (1L << 32) | 5.
            return ((long)pathHash << 32) | (off & 0xFFFFFFFFL);
        }
        return super.getGrowthStage();
    }

    // ─── LEAF 阶段：杜鹃/盛花杜鹃 ──────────────────────────────────

    @Override
    protected boolean canPlaceLeafBlock(Level level, BlockPos pos) {
        // 只在空气处放叶，已有方块保持原状
        return level.isEmptyBlock(pos);
    }

    private void initLeafStates() {
        // The block registry answers an unknown id with air, so air triggers the fallback to the
        // Blocks constants.
        Block azaleaL = BuiltInRegistries.BLOCK.getValue(
                Identifier.parse(AZALEA_LEAVES_ID));
        azaleaLeavesState = (azaleaL != Blocks.AIR)
                ? azaleaL.defaultBlockState()
                : Blocks.AZALEA_LEAVES.defaultBlockState();
        Block floweringL = BuiltInRegistries.BLOCK.getValue(
                Identifier.parse(FLOWERING_AZALEA_LEAVES_ID));
        floweringAzaleaLeavesState = (floweringL != Blocks.AIR)
                ? floweringL.defaultBlockState()
                : Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState();
    }

    @Override
    protected BlockState getLeafStateForPosition(BlockPos pos) {
        // Seeding from randomSeed and the position means a spot always gets the same leaf type,
        // whatever the order of placement.
        long posHash = hashCombine(randomSeed, pos.getX(), pos.getY(), pos.getZ());
        RandomSource leafRand = RandomSource.create(posHash);
        if (leafRand.nextDouble() < FLOWERING_LEAF_CHANCE) {
            return floweringAzaleaLeavesState;
        }
        return azaleaLeavesState;
    }
}

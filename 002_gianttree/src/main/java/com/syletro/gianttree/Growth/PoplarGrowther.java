/*
 * Tunes the inherited branch generator for a narrow tree: level-1 branches turn by the golden
 * angle around the trunk, shrink toward the top along a cosine profile, and are built as curved
 * nodes whose rise angle is capped. The whole tree uses a single leaf type, picked once and stored
 * in the block entity. After the LEAF phase completes, an extra MUSHROOM phase puts shelf
 * mushrooms on the outermost trunk logs, a few layers per tick. The mushroom plan is rebuilt each
 * tick from the seed, so only the layer counter needs saving.
 */
package com.syletro.gianttree.Growth;

import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShelfMushroomBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class PoplarGrowther extends SimpleGrowther {

    private static final String ID = "poplar_growther";
    private static final double GOLDEN_ANGLE = Math.toRadians(137.507764);
    /**
     * The jitter spans ±0.175 rad around each golden-angle step.
     */
    private static final double GOLDEN_JITTER = 0.35;
    private static final double CURVE_SWEEP = Math.toRadians(35);
    // 锁角：树枝弦线的上举角不超过此值
    private static final double MAX_CHORD_ANGLE = Math.toRadians(62);
    /**
     * An exponent of 1 leaves the cosine profile unchanged. Larger values would narrow the crown
     * faster.
     */
    private static final double PROFILE_EXPONENT = 1.0;
    private static final int TRUNK_HEIGHT_BASE = 8;
    private static final int TRUNK_HEIGHT_PER_LEVEL = 5;
    private static final double BRANCH_LENGTH_RATIO = 0.45;
    private static final double LONG_BRANCH_CHANCE = 0.12;
    private static final double LONG_BRANCH_RELIEF = 1.4;
    private static final double BRANCH_DECAY_RATE = 1.5;
    /**
     * MUSHROOM_FILL_RATIO and MUSHROOM_HEIGHT_FALLOFF shape the per-layer chance in planMushrooms.
     * The count limits bound the total, and the margin keeps layers off the trunk's bottom and
     * top.
     */
    private static final double MUSHROOM_FILL_RATIO = 0.6;
    private static final double MUSHROOM_HEIGHT_FALLOFF = 1.6;
    private static final int MUSHROOM_MIN_COUNT = 3;
    private static final int MUSHROOM_MAX_COUNT = 12;
    private static final int MUSHROOM_Y_MARGIN = 3;
    private static final int MUSHROOM_LAYERS_PER_TICK = 3;
    /**
     * The salts give the leaf choice and the mushroom plan random streams that are separate from
     * each other and from the growth rolls.
     */
    private static final int LEAF_SALT = 0x1E25;
    private static final int MUSHROOM_SALT = 0x26CB;

    private final String leafId;
    private final BlockState leafState;

    public PoplarGrowther(BlockEntity blockEntity, String saplingId, int saplingCount, long randomSeed, long growthStage, String phase, int[] branchPath, int blockOffset) {
        super(blockEntity, saplingId, saplingCount, randomSeed, growthStage, phase, branchPath, blockOffset);
        // A saved id is reused so a reloaded tree keeps its leaves. Otherwise one is picked and
        // stored right away.
        String saved = blockEntity instanceof TreeCoreBlockEntity core ? core.getLeafId() : null;
        if (saved != null && !saved.isEmpty()) {
            this.leafId = saved;
        } else {
            this.leafId = pickLeafId();
            if (blockEntity instanceof TreeCoreBlockEntity core) core.setLeafId(this.leafId);
        }
        // An empty id, meaning no leaf was found, is passed on as null.
        this.leafState = resolveLeafState(leafId.isEmpty() ? null : leafId);
    }

    private String pickLeafId() {
        // The choice repeats for the same seed and the same list order.
        List<String> ids = findLeafIds();
        if (ids.isEmpty()) return "";
        RandomSource rand = RandomSource.create(hashCombine(randomSeed, LEAF_SALT));
        return ids.get(rand.nextInt(ids.size()));
    }

    @Override
    protected double computeLevel1HorizontalAngle(int idx, RandomSource rand, double heightFraction) {
        // Re-created from a fixed salt on every call, so all branches of one tree share the same
        // base angle. For example, idx 0, 1 and 2 sit at base, base+137.5° and base+275°, each
        // plus jitter.
        RandomSource layoutRand = RandomSource.create(hashCombine(randomSeed, 1));
        double base = layoutRand.nextDouble() * Math.PI * 2;
        double jitter = (rand.nextDouble() - 0.5) * GOLDEN_JITTER;
        return base + idx * GOLDEN_ANGLE + jitter;
    }

    @Override
    protected double computeLevel1HeightScale(double heightFraction) {
        // Branches go from full scale at the base to zero at the top. For example, f = 0.5 gives
        // cos 45° ≈ 0.707.
        double f = Math.clamp(heightFraction, 0.0, 1.0);
        return Math.pow(Math.cos(f * Math.PI / 2), PROFILE_EXPONENT);
    }

    @Override
    protected int computeTrunkHeight(int heightLevel) {
        // For example, height level 2 gives 8 + 10 = 18.
        return TRUNK_HEIGHT_BASE + heightLevel * TRUNK_HEIGHT_PER_LEVEL;
    }

    @Override
    protected double computeMaxBranchLength(double heightFraction, RandomSource rand) {
        // About one branch in eight gets 1.4 times the length. For example, trunk 18 gives 8.1, or
        // 11.34 for a long branch.
        double relief = rand.nextDouble() < LONG_BRANCH_CHANCE ? LONG_BRANCH_RELIEF : 1.0;
        return trunkHeight * BRANCH_LENGTH_RATIO * relief;
    }

    @Override
    protected double computeBranchDecayRate() {
        return BRANCH_DECAY_RATE;
    }

    @Override
    protected BranchNode createBranchNode(BlockPos startPos, double horizontalAngle, double extendAngle,
                                          double length, float startRadius, float endRadius, int level) {
        // 弦线角 = extendAngle + CURVE_SWEEP，以 MAX_CHORD_ANGLE 为上限.
        double chordAngle = Math.min(extendAngle + CURVE_SWEEP, MAX_CHORD_ANGLE);
        // The chord is raised by CURVE_SWEEP, then capped. For example, extendAngle 40° becomes
        // 75° and is capped to 62°, so reach ≈ 0.47 × length and rise ≈ 0.88 × length.
        double reach = length * Math.cos(chordAngle);
        double rise = length * Math.sin(chordAngle);
        return new CurvedBranchNode(startPos, horizontalAngle, reach, rise, CurvedBranchNode.DEFAULT_CURVE_A,
                startRadius, endRadius, level);
    }

    @Override
    protected BlockState getLeafStateForPosition(BlockPos pos) {
        // 整棵树使用同一种树叶
        return leafState;
    }

    @Override
    protected void onGrowthComplete() {
        // Completing the LEAF phase diverts into MUSHROOM instead of finishing. Completions in any
        // other phase go to the parent.
        if (phase == SimpleGrowther.Phase.LEAF) {
            phase = SimpleGrowther.Phase.MUSHROOM;
            mushroomProgress = 0;
            finished = false;
            pushStateToBlockEntity();
            return;
        }
        super.onGrowthComplete();
    }

    @Override
    protected void tickMushroom() {
        Level level = blockEntity.getLevel();
        if (level == null) return;

        // For example, trunk 18 gives layers 3 to 15. The window advances 3→6→9→12→15→16, so the
        // phase finishes after five ticks. A trunk of 6 or less still ends after one tick with
        // nothing placed.
        int yMin = MUSHROOM_Y_MARGIN;
        int yMax = Math.max(yMin, trunkHeight - MUSHROOM_Y_MARGIN);

        // 进度从 yMin 开始, 每 tick 处理若干层
        if (mushroomProgress < yMin) mushroomProgress = yMin;
        int endY = Math.min(yMax + 1, mushroomProgress + MUSHROOM_LAYERS_PER_TICK);

        // The plan is rebuilt from the same seed every tick and comes out identical. Only the
        // entries inside this tick's layer window are placed.
        List<MushroomPlan> plan = planMushrooms();
        for (MushroomPlan entry : plan) {
            if (entry.y() >= mushroomProgress && entry.y() < endY) {
                placeMushroomAt(level, entry);
            }
        }
        mushroomProgress = endY;

        if (mushroomProgress > yMax) finished = true;
        pushStateToBlockEntity();
    }

    private List<MushroomPlan> planMushrooms() {
        List<MushroomPlan> plan = new ArrayList<>();
        int yMin = MUSHROOM_Y_MARGIN;
        int yMax = Math.max(yMin, trunkHeight - MUSHROOM_Y_MARGIN);
        int yRange = yMax - yMin;
        if (yRange <= 0) return plan;

        RandomSource rand = RandomSource.create(hashCombine(randomSeed, MUSHROOM_SALT));
        int maxCount = mushroomCountLimit();
        // For example, 16 saplings allow 7 mushrooms, and over 12 layers baseChance is 7 × 0.6 ×
        // 2.6 / 12 ≈ 0.91. The chance then falls with (1 - f)^1.6 and reaches zero at the top
        // layer.
        double baseChance = Math.min(1.0, maxCount * MUSHROOM_FILL_RATIO * 2.6 / yRange);

        for (int y = yMin; y <= yMax && plan.size() < maxCount; y++) {
            double f = (double) (y - yMin) / yRange;
            double chance = baseChance * Math.pow(1.0 - f, MUSHROOM_HEIGHT_FALLOFF);
            if (rand.nextDouble() >= chance) continue;
            // Each accepted layer draws its shuffle and its age from the same source, so the order
            // of these draws decides the whole plan.
            plan.add(new MushroomPlan(y, shuffledDirections(rand), rand.nextInt(2)));
        }
        return plan;
    }

    private static List<Direction> shuffledDirections(RandomSource rand) {
        List<Direction> directions = new ArrayList<>();
        for (Direction dir : Direction.Plane.HORIZONTAL) directions.add(dir);
        // A Fisher–Yates shuffle of the four horizontal directions.
        for (int i = directions.size() - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            Direction tmp = directions.get(i);
            directions.set(i, directions.get(j));
            directions.set(j, tmp);
        }
        return directions;
    }

    private int mushroomCountLimit() {
        // For example, 16 saplings give 7, and 100 saplings give 13, which is clamped to 12.
        int limit = MUSHROOM_MIN_COUNT + (int) Math.sqrt(saplingCount);
        return Math.clamp(limit, MUSHROOM_MIN_COUNT, MUSHROOM_MAX_COUNT);
    }

    private void placeMushroomAt(Level level, MushroomPlan entry) {
        BlockPos center = blockPos.above(entry.y());
        // Tries the sides in shuffled order and places at most one mushroom per layer. It skips a
        // side when the target cell is occupied or sits directly above another shelf mushroom.
        for (Direction facing : entry.directions()) {
            BlockPos logPos = findOutermostLog(level, center, facing);
            if (logPos == null) continue;
            BlockPos mushroomPos = logPos.relative(facing);
            if (!level.isEmptyBlock(mushroomPos)) continue;
            if (level.getBlockState(mushroomPos.below()).is(Blocks.SHELF_MUSHROOM)) continue;
            level.setBlock(mushroomPos, Blocks.SHELF_MUSHROOM.defaultBlockState()
                    .setValue(ShelfMushroomBlock.FACING, facing)
                    .setValue(ShelfMushroomBlock.AGE, entry.age()), 3);
            return;
        }
    }

    private @Nullable BlockPos findOutermostLog(Level level, BlockPos center, Direction facing) {
        Block logBlock = getLogBlock();
        // Walks outward from the trunk centre while the blocks are this tree's log, and returns
        // the last one. It returns null when the centre itself is not a log.
        int maxScan = (int) Math.ceil(trunkBaseRadius) + 4;
        BlockPos found = null;
        for (int i = 0; i <= maxScan; i++) {
            BlockPos pos = center.relative(facing, i);
            if (!level.getBlockState(pos).is(logBlock)) break;
            found = pos;
        }
        return found;
    }

    /**
     * y is counted upward from the core position, directions is the order in which sides are
     * tried, and age is 0 or 1.
     */
    private record MushroomPlan(int y, List<Direction> directions, int age) {}

    @Override
    public String getId() {
        return ID;
    }
}

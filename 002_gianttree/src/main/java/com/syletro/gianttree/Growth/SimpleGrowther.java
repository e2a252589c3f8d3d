/*
 * Grows a large tree block by block from a core block entity, deriving its whole shape from the
 * random seed and sapling count, so no branch geometry is stored. A trunk, level-1 branches at
 * precomputed heights and deeper branches are regenerated on demand from index paths through
 * generateBranchByPath. Ticks first run a BRANCH phase that fills log slices depth-first under a
 * per-tick block budget, then a LEAF phase that walks the same tree again, placing leaf clusters,
 * and finally the core is replaced with a log. After each tick the phase, path, block offset and
 * slice row go to a TreeCoreBlockEntity, and the constructor rebuilds the traversal stack from
 * those values.
 */
package com.syletro.gianttree.Growth;

import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;
import com.syletro.gianttree.Config.Config;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public class SimpleGrowther extends Growther {

    private static final String ID = "simple_growther";

    /**
     * Child start radius is the parent's radius at the joint times this; end radius is start times
     * TAPER_RATIO; both are floored at MIN_RADIUS.
     */
    private static final float RADIUS_DECAY = 0.8f;
    private static final float TAPER_RATIO = 0.25f;
    private static final float MIN_RADIUS = 0.5f;

    /**
     * A leaf cluster's radius is LEAF_RADIUS_SCALE times the branch radius plus LEAF_RADIUS_BASE;
     * LEAF_NOISE is the width of the per-block jitter band.
     */
    private static final float LEAF_RADIUS_SCALE = 1.2f;
    private static final float LEAF_RADIUS_BASE = 2.0f;
    private static final float LEAF_NOISE = 1.0f;
    private static final double LEAF_TEARDROP_SHIFT = 0.2;

    protected final int saplingCount;
    protected final int maxLevel;
    protected final int trunkHeight;
    protected final float trunkBaseRadius;
    protected final BlockPos blockPos;
    protected final long randomSeed;
    protected final String saplingId;

    protected enum Phase {
        BRANCH, LEAF, VINE, BERRY, MUSHROOM
    }

    /**
     * tick sends BRANCH to tickBranch, MUSHROOM to tickMushroom and every other phase to tickLeaf.
     */
    protected Phase phase;
    /**
     * Child indices from the trunk to the top of stack: stack[i+1] is child currentPath[i] of
     * stack[i], so while stack is non-empty it holds currentPath.length + 1 frames.
     */
    protected int[] currentPath;

    protected final List<Frame> stack = new ArrayList<>();
    /**
     * Same relation as currentPath, but for leafStack during the LEAF phase.
     */
    protected int[] leafPath;
    protected final List<Frame> leafStack = new ArrayList<>();
    protected boolean finished = false;
    /**
     * Reset by tickBranch and raised by placeCylinderSliceRows by the number of logs placed, so
     * the budget counts blocks, not rows.
     */
    private int blocksThisTick;
    /**
     * Resolved once on first leaf placement and reused for every later leaf block.
     */
    private @Nullable BlockState cachedLeafState;

    /**
     * Only set from the saved block offset and written back; this class never advances it.
     */
    protected int mushroomProgress;

    /**
     * One branch in a depth-first walk: nextChildIndex is the next child to descend into,
     * blockOffset the position along the branch, and sliceRow the row within the cross-section at
     * that position, so a slice cut off by the budget resumes mid-way.
     */
    protected static class Frame {
        final BranchNode branch;
        final int totalChildren;
        int nextChildIndex;
        int blockOffset;
        int sliceRow;

        Frame(BranchNode branch, int totalChildren, int blockOffset) {
            this(branch, totalChildren, blockOffset, 0);
        }

        Frame(BranchNode branch, int totalChildren, int blockOffset, int sliceRow) {
            this.branch = branch;
            this.totalChildren = totalChildren;
            this.nextChildIndex = 0;
            this.blockOffset = blockOffset;
            this.sliceRow = sliceRow;
        }
    }

    public SimpleGrowther(BlockEntity blockEntity, String saplingId, int saplingCount,
                          long randomSeed, long growthStage, String phaseStr, int[] branchPath, int blockOffset) {
        super(blockEntity, saplingId, saplingCount, randomSeed, growthStage);
        this.saplingId = saplingId;
        this.saplingCount = saplingCount;
        this.randomSeed = randomSeed;
        this.blockPos = blockEntity.getBlockPos();
        this.maxLevel = computeMaxLevel(saplingCount);

        // Trunk size grows with sqrt plus log2 of the count; for 16 saplings 4 + 4 = 8, so
        // trunkHeight is 4 + 8 * 3 = 28 and the base radius is ceil(4) = 4.
        double sqrtVal = Math.sqrt(saplingCount);
        double log2Val = Math.log(saplingCount) / Math.log(2.0);
        int heightLevel = Math.max(1, (int) Math.floor(sqrtVal + log2Val));
        this.trunkHeight = computeTrunkHeight(heightLevel);
        this.trunkBaseRadius = Math.max(2.0f, (float) (Math.ceil(Math.sqrt(saplingCount))));

        // Must run before restoring the phase, because every rebuild path and generateBranchByPath
        // index into level1YPositions.
        precomputeLevel1Layout();

        // Any unrecognised phase string restarts in BRANCH.
        this.phase = switch (phaseStr) {
            case "LEAF" -> Phase.LEAF;
            case "VINE" -> Phase.VINE;
            case "BERRY" -> Phase.BERRY;
            case "MUSHROOM" -> Phase.MUSHROOM;
            default -> Phase.BRANCH;
        };
        // The MUSHROOM phase reuses the saved block offset as its progress counter.
        if (this.phase == Phase.MUSHROOM) {
            this.mushroomProgress = blockOffset;
            this.currentPath = new int[0];
            this.leafPath = new int[0];
        } else if (this.phase == Phase.LEAF) {
            this.leafPath = branchPath != null ? branchPath : new int[0];
            if (this.leafPath.length > 0) {
                rebuildLeafStackFromPath();
            } else {
                initLeafPhase();
            }
            this.currentPath = new int[0];
        } else {
            // The slice row comes from the core entity rather than a parameter; other entity types
            // resume at row 0.
            int savedSliceRow = (blockEntity instanceof TreeCoreBlockEntity core) ? core.getSliceRow() : 0;
            if (branchPath != null && branchPath.length > 0) {
                this.currentPath = branchPath;
                rebuildStackFromPath(blockOffset, savedSliceRow);
            } else {
                this.currentPath = new int[0];
                initNewTree(blockOffset, savedSliceRow);
            }
            this.leafPath = new int[0];
        }
    }

    protected int[] level1YPositions;
    protected int[] level1BranchesPerNode;

    /**
     * Walks up the trunk from yMin accumulating a probability that rises with height; each time
     * the total reaches 1 a level-1 branch is placed at that y, so one y can carry several
     * branches. For 16 saplings yMin = max(2, 28 / 5) = 5 and step = (int) (log 16 / log 5) = 1.
     * The layout draws from its own seed, so it is identical on every reload.
     */
    private void precomputeLevel1Layout() {
        long layoutSeed = hashCombine(randomSeed, 0);
        RandomSource rand = RandomSource.create(layoutSeed);

        int yMin = Math.max(2, trunkHeight / 5);
        int yMax = trunkHeight;

        int countBonus = computeBranchCountBonus(saplingCount);

        double bottomProb = 0.2;
        int yRange = Math.max(1, yMax - yMin);
        double topProb = 0.5 + countBonus * 0.08;
        double probRate = 4.0;
        double accumulator = 0.0;
        int step = Math.max(1, (int)(Math.log(saplingCount) / Math.log(5.0)));
        java.util.List<Integer> yList = new java.util.ArrayList<>();
        for (int y = yMin; y < yMax; y += step) {
            double t = rand.nextDouble() * (y - yMin) / yRange * probRate;
            double prob = bottomProb + t;
            accumulator += prob;
            // Trunk top rows get an extra sqrt(count) / (3 * trunkHeight) each step, crowding
            // branches near the crown.
            if (y >= trunkHeight - 2) {
                accumulator += Math.sqrt(saplingCount) / (trunkHeight * 3);
            }
            while (accumulator>=1){
                yList.add(y);
                accumulator-=1;
            }
        }
        // ceil(countBonus / 2) branches are forced at the very top; 16 saplings give bonus 2 and
        // one extra branch.
        int extraBranches = (int)Math.ceil(countBonus/2.0);
        for (int i = 0; i < extraBranches; i++) {
            yList.add(yMax);
        }
        level1YPositions = new int[yList.size()];
        level1BranchesPerNode = new int[yList.size()];
        for (int i = 0; i < yList.size(); i++) {
            level1YPositions[i] = yList.get(i);
            level1BranchesPerNode[i] = 1;
        }
    }

    /**
     * Clamps the saved offset to the trunk length; the saved slice row is only kept when the
     * offset still lies inside the trunk, otherwise it restarts at row 0.
     */
    private void initNewTree(int savedBlockOffset, int savedSliceRow) {
        BranchNode trunk = generateTrunk();
        int totalChildren = level1YPositions.length;
        int offset = Math.clamp(savedBlockOffset, 0, trunk.getBlockCount());
        stack.clear();
        stack.add(new Frame(trunk, totalChildren, offset, offset < trunk.getBlockCount() ? savedSliceRow : 0));
    }

    /**
     * Replays the saved path from the trunk down, regenerating each branch from its seed; only the
     * deepest frame receives the saved offset and slice row, and ancestor frames start at offset
     * 0.
     */
    private void rebuildStackFromPath(int savedBlockOffset, int savedSliceRow) {
        stack.clear();
        BranchNode trunk = generateTrunk();
        stack.add(new Frame(trunk, level1YPositions.length, 0));

        for (int depth = 0; depth < currentPath.length; depth++) {
            Frame parentFrame = stack.get(depth);
            int childIdx = currentPath[depth];
            // Moves the parent's cursor past the chosen child so that, once it pops back, the walk
            // goes on with the next sibling instead of revisiting earlier ones.
            if (parentFrame.nextChildIndex <= childIdx) {
                parentFrame.nextChildIndex = childIdx + 1;
            }

            int[] childPath = Arrays.copyOfRange(currentPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);
            boolean top = (depth == currentPath.length - 1);
            int offset = top ? savedBlockOffset : 0;
            stack.add(new Frame(child, childTotal, offset, top ? savedSliceRow : 0));
        }
    }

    /**
     * Restarts the leaf walk at the trunk with an empty path; the leaf phase shares branch
     * geometry with the branch phase because both use generateBranchByPath.
     */
    protected void initLeafPhase() {
        leafStack.clear();
        BranchNode trunk = generateTrunk();
        leafStack.add(new Frame(trunk, level1YPositions.length, 0));
        leafPath = new int[0];
    }

    /**
     * Same replay as rebuildStackFromPath; leaf frames carry no offset, since each node gets
     * exactly one cluster.
     */
    private void rebuildLeafStackFromPath() {
        leafStack.clear();
        BranchNode trunk = generateTrunk();
        leafStack.add(new Frame(trunk, level1YPositions.length, 0));

        for (int depth = 0; depth < leafPath.length; depth++) {
            Frame parentFrame = leafStack.get(depth);
            int childIdx = leafPath[depth];
            if (parentFrame.nextChildIndex <= childIdx) {
                parentFrame.nextChildIndex = childIdx + 1;
            }

            int[] childPath = Arrays.copyOfRange(leafPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);
            leafStack.add(new Frame(child, childTotal, 0));
        }
    }

    /**
     * Vertical trunk from the core up trunkHeight blocks; top radius is max(0.5, sqrt(base) *
     * 0.5), so a base of 4 tapers to 1.0.
     */
    protected BranchNode generateTrunk() {
        float trunkTopRadius = Math.max(MIN_RADIUS,
                (float) (Math.sqrt(trunkBaseRadius) * 0.5));
        BlockPos trunkEnd = blockPos.above(trunkHeight);
        return new BranchNode(blockPos, trunkEnd, trunkBaseRadius, trunkTopRadius, 0);
    }

    /**
     * Rebuilds a branch from its index path alone: level-1 branches use the precomputed height and
     * a seed of (randomSeed, 1, idx), while deeper ones first rebuild their parent recursively and
     * seed from the full path. Every call therefore regenerates all ancestors, and the same path
     * always yields the same branch.
     */
    protected BranchNode generateBranchByPath(int[] path) {
        if (path.length == 0) {
            return generateTrunk();
        }

        if (path.length == 1) {
            int idx = path[0];
            int y = level1YPositions[idx];

            long seed = hashCombine(randomSeed, 1, idx);
            RandomSource rand = RandomSource.create(seed);

            int yMin = Math.max(2, trunkHeight / 5);
            double heightFraction = (double) (y - yMin) / Math.max(1, trunkHeight - yMin);
            double heightScale = computeLevel1HeightScale(heightFraction);
            double horizontalAngle = computeLevel1HorizontalAngle(idx, rand, heightFraction);
            // Elevation is 10 degrees plus a random share of 30 to 90 degrees that widens with
            // height, so low branches stay near horizontal and top branches may point upward.
            double verticalAngle = Math.PI / 18
                    + rand.nextDouble() * (heightFraction * Math.PI / 3.0 + Math.PI / 6.0);

            BranchNode trunk = generateTrunk();
            float parentRadiusAtJoint = trunk.getRadiusAtOffset(y);

            // Starts the branch at 85 percent of the trunk radius out toward its heading so it
            // emerges near the bark rather than at the trunk's centre line.
            double surfaceOffset = parentRadiusAtJoint * 0.85;
            int ox = (int) Math.round(Math.cos(horizontalAngle) * surfaceOffset);
            int oz = (int) Math.round(Math.sin(horizontalAngle) * surfaceOffset);
            BlockPos branchStart = blockPos.above(y).offset(ox, 0, oz);

            // For 16 saplings and trunkHeight 28 the cap is 22.4 + 4.8 = 27.2; it is then scaled
            // by 0.4 to 1.0 and by the height scale, with a 3-block floor.
            double maxBranchLen = computeMaxBranchLength(heightFraction, rand);
            double branchLength = Math.max(3.0, maxBranchLen
                    * (0.4 + rand.nextDouble() * 0.6) * heightScale);

            float branchStartRadius = Math.max(MIN_RADIUS, parentRadiusAtJoint * RADIUS_DECAY);
            float branchEndRadius = Math.max(MIN_RADIUS, branchStartRadius * TAPER_RATIO);

            return createBranchNode(branchStart, horizontalAngle, verticalAngle,
                    branchLength, branchStartRadius, branchEndRadius, 1);
        }

        int[] parentPath = Arrays.copyOf(path, path.length - 1);
        BranchNode parent = generateBranchByPath(parentPath);

        long seed = hashCombine(randomSeed, path);
        RandomSource rand = RandomSource.create(seed);

        int parentLen = parent.getBlockCount();
        int childOffset;
        // Short parents (3 blocks or fewer) attach the child at their last block; longer ones pick
        // uniformly from offsets 1 to parentLen - 2, avoiding both ends.
        if (parentLen <= 3) {
            childOffset = parentLen - 1;
        } else {
            childOffset = 1 + rand.nextInt(parentLen - 2);
        }

        BlockPos childStart = parent.getPositionAtOffset(childOffset);

        double parentDx = parent.getEndPos().getX() - parent.getStartPos().getX();
        double parentDy = parent.getEndPos().getY() - parent.getStartPos().getY();
        double parentDz = parent.getEndPos().getZ() - parent.getStartPos().getZ();
        double parentHorizontalLen = Math.sqrt(parentDx * parentDx + parentDz * parentDz);
        double parentLength = Math.sqrt(parentDx * parentDx + parentDy * parentDy + parentDz * parentDz);

        double parentHorizontal = Math.atan2(parentDz, parentDx);
        double parentVertical = Math.atan2(parentDy, parentHorizontalLen);

        // Heading varies up to 90 degrees either side of the parent; elevation varies 30 degrees
        // either side and is then clamped to between -10 and 60 degrees.
        double horizontalAngle = parentHorizontal + (rand.nextDouble() - 0.5) * Math.PI;
        double verticalAngle = parentVertical + (rand.nextDouble() - 0.5) * Math.PI / 3.0;
        verticalAngle = Math.clamp(verticalAngle, -Math.PI / 18, Math.PI / 3);

        int childLevel = parent.getLevel() + 1;
        // Length factors shrink by 0.7 per level beyond 2: level 2 draws 0.4 to 0.7 of the parent,
        // level 3 0.28 to 0.49; positionScale then shortens children attached toward the tip, down
        // to 0.4 times at the far end.
        double decay = Math.pow(0.7, childLevel - 2);
        double minFactor = Math.max(0.2, 0.4 * decay);
        double maxFactor = Math.max(0.4, 0.7 * decay);
        double positionRatio = (double) childOffset / Math.max(1, parentLen - 1);
        double positionScale = 1.0 - positionRatio * 0.6;
        double childLen = parentLength * (minFactor + rand.nextDouble() * (maxFactor - minFactor)) * positionScale;
        childLen = Math.max(3.0, childLen);

        float parentRadiusAtJoint = parent.getRadiusAtOffset(childOffset);
        float childStartRadius = Math.max(MIN_RADIUS, parentRadiusAtJoint * RADIUS_DECAY);
        float childEndRadius = Math.max(MIN_RADIUS, childStartRadius * TAPER_RATIO);

        return createBranchNode(childStart, horizontalAngle, verticalAngle,
                childLen, childStartRadius, childEndRadius, childLevel);
    }

    /**
     * Splits the circle into three 120-degree sectors; sector offset and rotation direction come
     * from one tree-wide seed, so consecutive level-1 indices cycle through the sectors and
     * branches spread around the trunk, with a random angle inside each sector. For offset 1, idx
     * 0 and counter-clockwise order, g = 1 and the angle lies between 120 and 240 degrees.
     */
    protected double computeLevel1HorizontalAngle(int idx, RandomSource rand, double heightFraction) {
        long level1LayoutSeed = hashCombine(randomSeed, 1);
        RandomSource layoutRand = RandomSource.create(level1LayoutSeed);
        int groupOffset = layoutRand.nextInt(3);
        boolean clockwise = layoutRand.nextBoolean();
        int g = (idx + groupOffset) % 3;
        double groupStart = clockwise
                ? (2 - g) * Math.PI * 2.0 / 3.0
                : g * Math.PI * 2.0 / 3.0;
        return groupStart + rand.nextDouble() * Math.PI * 2.0 / 3.0;
    }

    /**
     * Overridable shape hook; height level 8 gives 4 + 24 = 28 blocks.
     */
    protected int computeTrunkHeight(int heightLevel) {
        return 4 + heightLevel * 3;
    }

    /**
     * In this class only trunk height and sapling count matter; the parameters are there for
     * overrides.
     */
    protected double computeMaxBranchLength(double heightFraction, RandomSource rand) {
        return trunkHeight * 0.8 + Math.sqrt(saplingCount) * 1.2;
    }

    /**
     * Quadratic falloff from 1.4 at the trunk base to (0.35)^2 * 1.4, about 0.17, at the top, so
     * lower branches are longest.
     */
    protected double computeLevel1HeightScale(double heightFraction) {
        double heightScale = 1.0 - heightFraction * 0.65;
        return heightScale * heightScale * 1.4;
    }

    /**
     * Converts heading, elevation and length to a whole-block end offset; length 10 at angles 0
     * and 0 ends 10 blocks along +x.
     */
    protected BranchNode createBranchNode(BlockPos start, double horizontalAngle,
                                           double verticalAngle, double length,
                                           float startRadius, float endRadius, int level) {
        int dx = (int) Math.round(Math.cos(horizontalAngle) * Math.cos(verticalAngle) * length);
        int dz = (int) Math.round(Math.sin(horizontalAngle) * Math.cos(verticalAngle) * length);
        int dy = (int) Math.round(Math.sin(verticalAngle) * length);
        return new BranchNode(start, start.offset(dx, dy, dz), startRadius, endRadius, level);
    }

    protected double computeBranchDecayRate() {
        return 0.3;
    }

    /**
     * Trunk children are the level-1 layout; branches at maxLevel are leaves of the tree.
     * Otherwise the count is length / 4, plus 0 or 1, plus a bonus scaled by length up to 15,
     * clamped to a cap that shrinks with depth. For 16 saplings a 12-block level-1 branch gives 3
     * + (0..1) + 1 children, with a cap of round(8 / 1 + 2.6) = 11.
     */
    protected int computeChildCount(BranchNode branch, int[] path) {
        if (branch.getLevel() >= maxLevel) return 0;
        if (branch.getLevel() == 0) return level1YPositions.length;

        long seed = hashCombine(randomSeed, path);
        RandomSource rand = RandomSource.create(seed);
        int parentLevel = branch.getLevel();
        int countBonus = computeBranchCountBonus(saplingCount);
        int parentLen = branch.getBlockCount();
        int baseCount = parentLen / 4;
        int scaledBonus = countBonus * Math.min(parentLen, 15) / 15;
        double a = 6.0 + countBonus;
        double c = 2.0 + countBonus * 0.3;
        double k = computeBranchDecayRate();

        int maxSub = Math.max(1, (int) Math.round(a / (1.0 + k * (parentLevel - 1)) + c));

        return Math.clamp(baseCount + rand.nextInt(2) + scaledBonus, 0, maxSub);
    }

    @Override
    public void tick() {
        // Once finished, later ticks return here, so onGrowthComplete runs exactly once, on the
        // tick that sets the flag.
        if (finished) return;
        if (phase == Phase.BRANCH) {
            tickBranch();
        } else if (phase == Phase.MUSHROOM) {
            tickMushroom();
        } else {
            tickLeaf();
        }

        if (finished) {
            onGrowthComplete();
        }
    }

    protected void onGrowthComplete() {
        Level level = blockEntity.getLevel();
        if (level != null) {
            replaceCoreWithLog(level);
        }
    }

    /**
     * Overridable transition; this class goes straight to leaves with a fresh walk from the trunk.
     */
    protected void onBranchComplete() {
        phase = Phase.LEAF;
        initLeafPhase();
    }

    protected void tickMushroom() {
        finished = true;
    }

    /**
     * Spends the block budget on the top frame's slices; when a branch is done, the depth-first
     * walk moves to the next branch and places at least one row of it. Rows whose cells are all
     * occupied add nothing to blocksThisTick, so one tick can walk many of them.
     */
    private void tickBranch() {
        if (stack.isEmpty()) return;
        Level level = blockEntity.getLevel();
        if (level == null) return;

        blocksThisTick = 0;
        int target = targetBlocksPerTick();
        while (blocksThisTick < target) {
            Frame current = stack.get(stack.size() - 1);
            BranchNode branch = current.branch;
            int branchLen = branch.getBlockCount();
            if (current.blockOffset < branchLen) {
                advanceOffset(level, current, target - blocksThisTick);
                // A non-zero row means the budget ran out inside a slice, so the tick stops and
                // the row is saved for next time.
                if (current.sliceRow != 0) break;
                if (current.blockOffset < branchLen) continue;
            }
            advanceBranchDFS();
            if (stack.isEmpty()) { break; }
            Frame next = stack.get(stack.size() - 1);
            if (next.blockOffset < next.branch.getBlockCount()) {
                advanceOffset(level, next, 1);
            }
        }

        // An empty stack means every branch is placed; the phase switches before the state is
        // saved so the entity records LEAF.
        if (stack.isEmpty()) {
            onBranchComplete();
            pushStateToBlockEntity();
            return;
        }
        pushStateToBlockEntity();
    }

    /**
     * The trunk (level 0) is built as horizontal disks and other branches as spheres along their
     * axis; a slice has 2r + 1 rows, and only when all rows are done does the offset advance and
     * the row reset. Returns rows completed, not blocks.
     */
    private int advanceOffset(Level level, Frame frame, int maxBlocks) {
        BranchNode branch = frame.branch;
        if (frame.blockOffset >= branch.getBlockCount()) return 0;

        boolean flat = branch.getLevel() == 0;
        BlockPos center = branch.getPositionAtOffset(frame.blockOffset);
        float radius = branch.getRadiusAtOffset(frame.blockOffset);

        int rows = sliceRows(radius, flat);
        if (frame.sliceRow >= rows) {
            frame.sliceRow = 0;
            frame.blockOffset++;
            return 0;
        }

        int done = placeCylinderSliceRows(level, center, radius, flat, frame.sliceRow, maxBlocks);
        frame.sliceRow += done;
        if (frame.sliceRow >= rows) {
            frame.sliceRow = 0;
            frame.blockOffset++;
        }
        return done;
    }

    /**
     * Pre-order step: descend into the top frame's next child, or pop exhausted frames and shorten
     * currentPath until one has a child left; an empty stack ends the walk.
     */
    private void advanceBranchDFS() {
        while (!stack.isEmpty()) {
            Frame current = stack.get(stack.size() - 1);
            if (current.nextChildIndex < current.totalChildren) {
                int childIdx = current.nextChildIndex;
                current.nextChildIndex++;

                int[] childPath = Arrays.copyOf(currentPath, currentPath.length + 1);
                childPath[childPath.length - 1] = childIdx;

                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                stack.add(new Frame(child, childTotal, 0));
                currentPath = childPath;
                return;
            }
            stack.remove(stack.size() - 1);
            currentPath = Arrays.copyOf(currentPath, Math.max(0, currentPath.length - 1));
        }
    }

    /**
     * Places one leaf cluster at the end of every node on the walk, the trunk and inner branches
     * included, up to a per-tick cluster cap.
     */
    private void tickLeaf() {
        if (leafStack.isEmpty()) {
            finished = true;
            return;
        }
        Level level = blockEntity.getLevel();
        if (level == null) return;

        // max(10, 3 * sqrt(count)) capped at 80; 16 saplings give 12 clusters per tick.
        int clustersThisTick = Math.max(10, (int) (Math.sqrt(saplingCount) * 3.0));
        clustersThisTick = Math.min(clustersThisTick, 80);

        for (int processed = 0; processed < clustersThisTick && !leafStack.isEmpty(); processed++) {
            Frame current = leafStack.get(leafStack.size() - 1);
            BranchNode branch = current.branch;

            // The trunk uses its narrow top radius, other branches their thicker start radius; the
            // trunk passes no start point, so its cluster has no teardrop.
            float radiusForLeaves = branch.getLevel() == 0 ? branch.getEndRadius() : branch.getStartRadius();
            float sphereRadius = LEAF_RADIUS_SCALE * radiusForLeaves + LEAF_RADIUS_BASE;

            if (sphereRadius >= 1.0f) {
                BlockPos branchStart = branch.getLevel() == 0 ? null : branch.getStartPos();
                generateLeafSphere(level, branch.getEndPos(), branchStart, sphereRadius);
            }

            advanceLeafDFS();
        }

        if (leafStack.isEmpty()) {
            finished = true;
        }
        pushStateToBlockEntity();
    }

    private void advanceLeafDFS() {
        while (!leafStack.isEmpty()) {
            Frame current = leafStack.get(leafStack.size() - 1);
            if (current.nextChildIndex < current.totalChildren) {
                int childIdx = current.nextChildIndex;
                current.nextChildIndex++;

                int[] childPath = Arrays.copyOf(leafPath, leafPath.length + 1);
                childPath[childPath.length - 1] = childIdx;

                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                leafStack.add(new Frame(child, childTotal, 0));
                leafPath = childPath;
                return;
            }
            leafStack.remove(leafStack.size() - 1);
            leafPath = Arrays.copyOf(leafPath, Math.max(0, leafPath.length - 1));
        }
    }

    /**
     * 20 + 4 * sqrt(count) in [20, 800]; 16 saplings give 36 blocks, 40000 saplings would give 820
     * and are capped at 800.
     */
    protected int targetBlocksPerTick() {
        return Math.clamp(20 + (int) (Math.sqrt(saplingCount) * 4.0), 20, 800);
    }

    /**
     * Overridable hook; here leaves only fill empty blocks, so they never overwrite logs.
     */
    protected boolean canPlaceLeafBlock(Level level, BlockPos pos) {
        return level.isEmptyBlock(pos);
    }

    protected BlockState getLeafStateForPosition(BlockPos pos) {
        return getLeafState();
    }

    /**
     * Cells on the branch side of the centre (positive dot with the unit vector toward the branch
     * start) get a radius up to 1.4 times larger when aligned, stretching the cluster back along
     * the branch. The early cut at sphereRadius + LEAF_NOISE still caps it: radius 3 could stretch
     * to 4.2 but is clipped at 4. The centre cell has dot 0, so dist is never 0 in the division.
     */
    private void generateLeafSphere(Level level, BlockPos center, @Nullable BlockPos branchStart, float sphereRadius) {
        double ux = 0, uy = 0, uz = 0;
        double ulen = 0;
        if (branchStart != null) {
            ux = branchStart.getX() - center.getX();
            uy = branchStart.getY() - center.getY();
            uz = branchStart.getZ() - center.getZ();
            ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ulen > 0) { ux /= ulen; uy /= ulen; uz /= ulen; }
        }
        boolean underBranch = branchStart != null && ulen > 0;

        int r = (int) Math.ceil(sphereRadius) + 1;
        for (int bx = -r; bx <= r; bx++) {
            for (int by = -r; by <= r; by++) {
                for (int bz = -r; bz <= r; bz++) {
                    BlockPos pos = center.offset(bx, by, bz);
                    double dist = Math.sqrt(bx * bx + by * by + bz * bz);
                    if (dist > sphereRadius + LEAF_NOISE) continue;
                    double effectiveRadius = sphereRadius;
                    if (underBranch) {
                        double dot = bx * ux + by * uy + bz * uz;
                        if (dot > 0) {
                            double cosAngle = dot / dist;
                            effectiveRadius = sphereRadius * (1.0 + cosAngle * LEAF_TEARDROP_SHIFT * 2.0);
                        }
                    }
                    // Deterministic per-position noise of up to half a block either way roughens
                    // the surface identically every time it is regrown.
                    double noise = (positionNoise(pos) - 0.5) * LEAF_NOISE;
                    if (dist + noise <= effectiveRadius && canPlaceLeafBlock(level, pos)) {
                        level.setBlock(pos, getLeafStateForPosition(pos), 3);
                    }
                }
            }
        }
    }

    /**
     * Hashes the block coordinates to a value in [0, 1]; masking the sign bit keeps the numerator
     * non-negative. Depends only on position, so resumed growth reproduces the same shape.
     */
    private static double positionNoise(BlockPos pos) {
        long hash = pos.getX() * 374761393L + pos.getY() * 668265263L + pos.getZ() * 1274126177L;
        hash = (hash ^ (hash >> 13)) * 1274126177L;
        hash = hash ^ (hash >> 16);
        return (hash & Long.MAX_VALUE) / (double) Long.MAX_VALUE;
    }

    /**
     * sqrt(radius) / 4 capped at 2; radius 4 gives 0.5.
     */
    private static double jitterStrength(float radius) {
        return Math.min(2.0, Math.sqrt(radius) * 0.25);
    }

    /**
     * Disks widen their scan box to cover the jitter shift: trunk radius 4 scans ceil(4.5) = 5,
     * i.e. 11 rows.
     */
    private static int effectiveRadius(float radius, boolean flatDisk) {
        return flatDisk ? (int) Math.ceil(radius + jitterStrength(radius)) : (int) Math.ceil(radius);
    }

    private static int sliceRows(float radius, boolean flatDisk) {
        return effectiveRadius(radius, flatDisk) * 2 + 1;
    }

    /**
     * Each row is one x column of the slice, scanned across z (and y for spheres). The budget is
     * checked only after a full row, so placed can exceed maxBlocks by up to one row. Also adds
     * placed blocks to blocksThisTick.
     */
    private int placeCylinderSliceRows(Level level, BlockPos center, float radius, boolean flatDisk,
                                        int startRow, int maxBlocks) {
        BlockState logState = getLogState();
        int r = effectiveRadius(radius, flatDisk);
        int rows = r * 2 + 1;
        int done = 0;
        int placed = 0;

        if (flatDisk) {
            double jitter = jitterStrength(radius);
            // Jitter depends only on the layer's y, so every trunk disk shifts by a small fixed
            // amount per height and the trunk outline wanders.
            double jx = (positionNoise(new BlockPos(center.getY(), 0, 0)) - 0.5) * 2.0 * jitter;
            double jz = (positionNoise(new BlockPos(0, center.getY(), 0)) - 0.5) * 2.0 * jitter;
            BlockPos jittered = center.offset((int) Math.round(jx), 0, (int) Math.round(jz));
            // Edge noise amplitude is 0.08 + 0.006 * radius, capped at 0.4; radius 4 gives about
            // plus or minus 0.1.
            double surfaceNoiseScale = Math.min(0.4, 0.08 + radius * 0.006);
            for (int row = startRow; row < rows; row++) {
                int rx = row - r;
                for (int rz = -r; rz <= r; rz++) {
                    BlockPos pos = jittered.offset(rx, 0, rz);
                    double dist = Math.sqrt(rx * rx + rz * rz);
                    double surfaceNoise = (positionNoise(pos) - 0.5) * surfaceNoiseScale * 2.0;
                    if (dist <= radius + surfaceNoise + 0.01 && level.isEmptyBlock(pos)) {
                        level.setBlock(pos, logState, 3);
                        placed++;
                    }
                }
                done++;
                if (placed >= maxBlocks) break;
            }
        } else {
            for (int row = startRow; row < rows; row++) {
                int rx = row - r;
                for (int ry = -r; ry <= r; ry++) {
                    for (int rz = -r; rz <= r; rz++) {
                        double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
                        if (dist <= radius + 0.01) {
                            BlockPos pos = center.offset(rx, ry, rz);
                            if (level.isEmptyBlock(pos)) {
                                level.setBlock(pos, logState, 3);
                                placed++;
                            }
                        }
                    }
                }
                done++;
                if (placed >= maxBlocks) break;
            }
        }

        blocksThisTick += placed;
        return done;
    }

    /**
     * Looked up from config and the block registry on every call, with oak log when nothing
     * resolves; unlike the leaf state it is not cached.
     */
    protected Block getLogBlock() {
        Block block = lookupBlock(findLogId());
        return block != null ? block : Blocks.OAK_LOG;
    }

    /**
     * Ids without a colon take the sapling's namespace; a registry result of air is treated as not
     * found.
     */
    protected @Nullable Block lookupBlock(@Nullable String blockId) {
        if (blockId == null) return null;
        String trimmed = blockId.trim();
        if (trimmed.isEmpty()) return null;
        Identifier id = trimmed.contains(":")
                ? Identifier.tryParse(trimmed)
                : Identifier.tryBuild(defaultNamespace(), trimmed);
        if (id == null) return null;
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        return block != Blocks.AIR ? block : null;
    }

    /**
     * "mod:big_sapling" yields "mod"; ids without a colon, or starting with one, fall back to
     * "minecraft".
     */
    protected String defaultNamespace() {
        int sep = saplingId.indexOf(':');
        return sep > 0 ? saplingId.substring(0, sep) : "minecraft";
    }

    protected BlockState resolveLeafState(@Nullable String leafId) {
        Block block = lookupBlock(leafId);
        return block != null ? block.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
    }

    private BlockState getLogState() {
        return getLogBlock().defaultBlockState();
    }

    private BlockState getLeafState() {
        if (cachedLeafState == null) {
            cachedLeafState = resolveLeafState(findLeafId());
        }
        return cachedLeafState;
    }

    /**
     * The first config entry matching the sapling wins; otherwise "sapling" is swapped for "log"
     * ("minecraft:oak_sapling" becomes "minecraft:oak_log"), and ids without "sapling" use oak
     * log.
     */
    private String findLogId() {
        java.util.List<Config.TreeBlocks> trees = Config.getInstance().getTreeBlocks();
        for (Config.TreeBlocks tree : trees) {
            if (saplingId.equals(tree.saplingId)) return tree.logId;
        }
        String fallback = saplingId.replace("sapling", "log");
        if (fallback.equals(saplingId)) return "minecraft:oak_log";
        return fallback;
    }

    /**
     * Returns the leaf list of the first matching config entry, or an empty list when there is no
     * match or the list is null.
     */
    protected java.util.List<String> findLeafIds() {
        java.util.List<Config.TreeBlocks> trees = Config.getInstance().getTreeBlocks();
        for (Config.TreeBlocks tree : trees) {
            if (saplingId.equals(tree.saplingId)) {
                return tree.leaveId != null ? tree.leaveId : java.util.List.of();
            }
        }
        return java.util.List.of();
    }

    private String findLeafId() {
        java.util.List<String> ids = findLeafIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Overwrites the core position with a log, leaving the trunk base solid.
     */
    protected void replaceCoreWithLog(Level level) {
        BlockState logState = getLogState();
        level.setBlock(blockPos, logState, 3);
    }

    private int topBlockOffset() {
        return stack.isEmpty() ? 0 : stack.get(stack.size() - 1).blockOffset;
    }

    private int topSliceRow() {
        return stack.isEmpty() ? 0 : stack.get(stack.size() - 1).sliceRow;
    }

    /**
     * Writes exactly what the constructor reads back: LEAF saves leafPath with zero offsets,
     * BRANCH and VINE save currentPath plus the top frame's offset and row, and MUSHROOM stores
     * its progress in the offset slot.
     */
    protected void pushStateToBlockEntity() {
        if (blockEntity instanceof TreeCoreBlockEntity core) {
            if (phase == Phase.LEAF) {
                core.setPhase("LEAF");
                core.setBranchPath(leafPath);
                core.setBlockOffset(0);
                core.setSliceRow(0);
            } else if (phase == Phase.VINE) {
                core.setPhase("VINE");
                core.setBranchPath(currentPath);
                core.setBlockOffset(topBlockOffset());
                core.setSliceRow(topSliceRow());
            } else if (phase == Phase.MUSHROOM) {
                core.setPhase("MUSHROOM");
                core.setBranchPath(new int[0]);
                core.setBlockOffset(mushroomProgress);
                core.setSliceRow(0);
            } else {
                core.setPhase("BRANCH");
                core.setBranchPath(currentPath);
                core.setBlockOffset(topBlockOffset());
                core.setSliceRow(topSliceRow());
            }
            core.setGrowthStage(encodeGrowthStage());
        }
    }

    /**
     * Packs a hash of the active path into the high 32 bits and the top frame's offset into the
     * low 32; an empty path hashes to 1, so offset 5 gives (1 << 32) | 5 = 4294967301. The hash is
     * a fingerprint and is not decoded anywhere.
     */
    private long encodeGrowthStage() {
        if (phase == Phase.MUSHROOM) {
            return (long) mushroomProgress & 0xFFFFFFFFL;
        }
        int[] path = phase == Phase.LEAF ? leafPath : currentPath;
        int pathHash = Arrays.hashCode(path);
        int off = phase == Phase.LEAF ? 0 : (stack.isEmpty() ? 0 : stack.get(stack.size() - 1).blockOffset);
        return ((long) pathHash << 32) | ((long) off & 0xFFFFFFFFL);
    }

    /**
     * floor(sqrt(2.5 * log2(count))), at least 3: 16 saplings give 3, 1024 give 5.
     */
    private static int computeMaxLevel(int saplingCount) {
        double log2 = Math.log(saplingCount) / Math.log(2.0);
        return Math.max(3, (int) Math.floor(Math.sqrt(log2 * 2.5)));
    }

    /**
     * floor(log2(count) / 2): 16 saplings give 2, a single sapling 0.
     */
    private static int computeBranchCountBonus(int saplingCount) {
        return Math.max(0, (int) (Math.log(saplingCount) / Math.log(2.0) / 2));
    }

    /**
     * Folds the values in order into the base, then bit-mixes the result; order matters, so (seed,
     * 1, idx) and (seed, idx, 1) differ. Passing an int array supplies a whole path.
     */
    protected static long hashCombine(long base, int... values) {
        long hash = base;
        for (int v : values) {
            hash = hash * 31L + v;
        }
        hash ^= hash >> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >> 33;
        return hash;
    }

    @Override public String getId() { return ID; }

    @Override
    public long getGrowthStage() {
        return encodeGrowthStage();
    }

    @Override
    public BranchNode getRootBranch() {
        // Regenerated from the seed on each call, not stored.
        return generateTrunk();
    }

    public boolean isFinished() { return finished; }
    /**
     * Returns the active internal path array itself, not a copy.
     */
    public int[] getBranchPath() { return phase == Phase.LEAF ? leafPath : currentPath; }
}

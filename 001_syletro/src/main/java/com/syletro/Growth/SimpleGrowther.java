/*
 * Grows a procedural tree around a core block entity a few blocks per tick: log branches first,
 * then leaf clusters, and finally the core block itself becomes a log. Every branch is rebuilt on
 * demand from randomSeed and its path of child indices via hashCombine. Only the phase, the
 * current path and one block offset need to survive a reload, and the constructor replays them
 * into frame stacks. Each tick works on the top Frame of a depth-first stack (stack while
 * branching, leafStack afterwards), then moves to the next child or pops finished frames. After
 * each step pushStateToBlockEntity copies the progress into a TreeCoreBlockEntity. Block types
 * come from the Config entry for the sapling, with oak as the fallback.
 */
package com.syletro.Growth;

import com.syletro.BlockEntity.TreeCoreBlockEntity;
import com.syletro.Config.Config;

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

    // 生长参数常量
    private static final float RADIUS_DECAY = 0.8f;
    /**
     * End radius of each non-trunk branch is this fraction of its start radius, floored at
     * MIN_RADIUS; e.g. a start of 2.0 gives an end of 0.5.
     */
    private static final float TAPER_RATIO = 0.25f;
    /**
     * Lower bound applied to every computed radius, so no trunk top, branch or twig is thinner
     * than half a block.
     */
    private static final float MIN_RADIUS = 0.5f;
    /**
     * Leaf cluster radius is radiusForLeaves * 1.2 + 2.0, so a twig of radius 0.5 gets a cluster
     * of 2.6 and a trunk top of 1.0 gets 3.2.
     */
    private static final float LEAF_RADIUS_SCALE = 1.2f;
    private static final float LEAF_RADIUS_BASE = 2.0f;
    /**
     * Width of the per-block jitter on leaf cluster edges; the leaf pre-filter also lets points
     * this far past the nominal radius through.
     */
    private static final float LEAF_NOISE = 1.0f;
    private static final double LEAF_TEARDROP_SHIFT = 0.2;

    /**
     * BRANCH runs tickBranch and tick routes every other phase to tickLeaf; pushStateToBlockEntity
     * writes LEAF and VINE by name and any other phase as BRANCH.
     */
    protected enum Phase { BRANCH, LEAF, VINE, BERRY }

    /**
     * One level of the depth-first walk: the branch, its child count, the next child to visit and
     * how many slices are already placed. Only the top frame's blockOffset is read; ancestors are
     * consulted only for their next child.
     */
    protected static class Frame {
        final BranchNode branch;
        final int totalChildren;
        int nextChildIndex;
        int blockOffset;

        Frame(BranchNode branch, int totalChildren, int blockOffset) {
            this.branch = branch;
            this.totalChildren = totalChildren;
            this.nextChildIndex = 0;
            this.blockOffset = blockOffset;
        }
    }

    /**
     * Drives every size: trunk height and radius, maxLevel, the branch count bonus and the
     * per-tick budgets.
     */
    protected final int saplingCount;
    protected final int maxLevel;
    protected final int trunkHeight;
    protected final float trunkBaseRadius;
    protected final BlockPos blockPos;
    /**
     * Root of all per-branch seeds; the same seed, count and position always regenerate the same
     * tree, which is what lets a reload rebuild the stacks.
     */
    protected final long randomSeed;
    protected final String saplingId;

    protected Phase phase;
    /**
     * While the stack is non-empty, currentPath[i] is the child index chosen under stack[i], so
     * its length is stack.size() - 1; it is empty when only the trunk is on the stack.
     */
    protected int[] currentPath;

    protected final List<Frame> stack = new ArrayList<>();

    protected int[] leafPath;

    protected final List<Frame> leafStack = new ArrayList<>();

    /**
     * Set only by tickLeaf once leafStack is empty; tick then runs onGrowthComplete and ignores
     * all later calls.
     */
    protected boolean finished = false;

    /**
     * Height above the core of each level-1 branch, in child-index order; repeated values mean
     * several branches start at one height.
     */
    protected int[] level1YPositions;
    protected int[] level1BranchesPerNode;

    /**
     * Restores or starts growth: phaseStr, branchPath and blockOffset are the values
     * pushStateToBlockEntity saved, and a null or empty path starts the phase from the trunk.
     */
    public SimpleGrowther(BlockEntity blockEntity, String saplingId, int saplingCount,
                          long randomSeed, long growthStage,
                          String phaseStr, int[] branchPath, int blockOffset) {
        super(blockEntity, saplingId, saplingCount, randomSeed, growthStage);
        this.saplingId = saplingId;
        this.saplingCount = saplingCount;
        this.randomSeed = randomSeed;
        this.blockPos = blockEntity.getBlockPos();

        // Example with 16 saplings: maxLevel 3, heightLevel floor(4 + 4) = 8, trunkHeight 28,
        // trunkBaseRadius 4. With 1 sapling: heightLevel 1, trunkHeight 7, radius 2.
        this.maxLevel = computeMaxLevel(saplingCount);
        double term1 = Math.sqrt(saplingCount);
        double term2 = Math.log(saplingCount) / Math.log(2);
        int heightLevel = Math.max(1, (int) Math.floor(term1 + term2));
        this.trunkHeight = 4 + heightLevel * 3;
        this.trunkBaseRadius = Math.max(2.0f, (float) Math.ceil(Math.sqrt(saplingCount)));

        // Must run after trunkHeight is set and before any stack is built, because the trunk
        // frame's child count is level1YPositions.length.
        precomputeLevel1Layout();

        Phase phase;
        // Any string other than LEAF, VINE or BERRY resumes as BRANCH.
        switch (phaseStr) {
            case "LEAF" -> phase = Phase.LEAF;
            case "VINE" -> phase = Phase.VINE;
            case "BERRY" -> phase = Phase.BERRY;
            default -> phase = Phase.BRANCH;
        }
        this.phase = phase;

        // A LEAF resume needs only leafPath; the branch stack stays empty because the branches
        // were already placed.
        if (this.phase == Phase.LEAF) {
            this.leafPath = (branchPath != null) ? branchPath : new int[0];
            if (leafPath.length > 0) {
                rebuildLeafStackFromPath();
            } else {
                initLeafPhase();
            }
            this.currentPath = new int[0];
        } else {
            if (branchPath != null && branchPath.length > 0) {
                // Assigned before rebuildStackFromPath because the rebuild reads currentPath.
                this.currentPath = branchPath;
                rebuildStackFromPath(blockOffset);
            } else {
                this.currentPath = new int[0];
                initNewTree();
            }
            this.leafPath = new int[0];
        }
    }

    /**
     * Scans trunk heights upward, adding a height-dependent probability to an accumulator and
     * emitting one branch each time it passes 1. Low heights get sparse branches and higher ones
     * dense, possibly several at one height. The seed depends only on randomSeed, so the layout is
     * identical on every reload.
     */
    private void precomputeLevel1Layout() {
        long layoutSeed = hashCombine(randomSeed, 0);
        RandomSource rand = RandomSource.create(layoutSeed);
        // Example with 16 saplings: trunkHeight 28 gives yMin 5, yMax 28 and step 1, since the log
        // base 5 of 16 is about 1.72.
        int yMin = Math.max(2, trunkHeight / 5);
        int yMax = trunkHeight;
        int countBonus = computeBranchCountBonus(saplingCount);
        double bottomProb = 0.2;
        int yRange = Math.max(1, yMax - yMin);
        double topProb = 0.5 + countBonus * 0.08;
        double probRate = 4.0;
        double accumulator = 0.0;
        int step = Math.max(1, (int) (Math.log(saplingCount) / Math.log(5)));
        java.util.List<Integer> yList = new java.util.ArrayList<>();
        for (int y = yMin; y < yMax; y += step) {
            // t lies below (y - yMin) / yRange, so prob runs from 0.2 at the bottom to nearly 4.2
            // near the top, where one height can emit several branches.
            double t = rand.nextDouble() * (y - yMin) / yRange;
            double prob = (bottomProb + t * probRate);
            accumulator += prob;
            // Heights within two blocks of the top get an extra sqrt(saplingCount) / (3 *
            // trunkHeight), e.g. 4 / 84, about 0.048, for 16 saplings.
            if (y >= trunkHeight - 2) {
                accumulator += Math.sqrt(saplingCount) / (trunkHeight*3);
            }
            while (accumulator >= 1.0) {
                yList.add(y);
                accumulator -= 1.0;
            }
        }
        // Adds ceil(countBonus / 2) branches at the trunk top: 16 saplings give bonus 2 and one
        // top branch, while fewer than 4 saplings give none.
        int extraBranck = (int) Math.ceil(countBonus/2.0);
        for (int i = 0; i < extraBranck; i++) {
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
     * Fresh start: the trunk is the only frame, with one child per level-1 height, and the state
     * is saved at once.
     */
    private void initNewTree() {
        BranchNode trunk = generateTrunk();
        int totalChildren = level1YPositions.length;
        stack.clear();
        stack.add(new Frame(trunk, totalChildren, 0));
        pushStateToBlockEntity();
    }

    /**
     * Each frame along the saved path is regenerated, and its parent's nextChildIndex moves past
     * that child so the walk does not visit it again. For path [2, 0], the trunk resumes at child
     * 3, branch [2] at child 1, and branch [2, 0] at the saved offset.
     */
    private void rebuildStackFromPath(int savedBlockOffset) {
        stack.clear();
        BranchNode trunk = generateTrunk();
        stack.add(new Frame(trunk, level1YPositions.length, 0));

        for (int depth = 0; depth < currentPath.length; depth++) {
            Frame parentFrame = stack.get(depth);

            int childIdx = currentPath[depth];
            if (parentFrame.nextChildIndex <= childIdx) {
                parentFrame.nextChildIndex = childIdx + 1;
            }

            int[] childPath = java.util.Arrays.copyOfRange(currentPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);

            // Only the deepest frame is mid-placement; ancestors were complete before their
            // children were pushed, and their offsets are never read again.
            int offset = (depth == currentPath.length - 1) ? savedBlockOffset : 0;
            stack.add(new Frame(child, childTotal, offset));
        }
        pushStateToBlockEntity();
    }

    /**
     * The leaf walk restarts from the trunk, whose top receives the first cluster.
     */
    protected void initLeafPhase() {
        leafStack.clear();
        BranchNode trunk = generateTrunk();
        leafStack.add(new Frame(trunk, level1YPositions.length, 0));
        leafPath = new int[0];
    }

    /**
     * Like rebuildStackFromPath, but offsets stay 0 because a leaf step handles a whole frame; the
     * restored top frame is the one whose cluster is still to be placed.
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
            int[] childPath = java.util.Arrays.copyOfRange(leafPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);
            leafStack.add(new Frame(child, childTotal, 0));
        }
    }

    /**
     * Vertical trunk of trunkHeight blocks at level 0; its top radius is half the square root of
     * the base radius, e.g. 1.0 for a base of 4, floored at MIN_RADIUS.
     */
    protected BranchNode generateTrunk() {
        float trunkTopRadius = Math.max(MIN_RADIUS, (float)(Math.sqrt(trunkBaseRadius) * 0.5));
        BlockPos trunkEnd = blockPos.above(trunkHeight);
        return new BranchNode(blockPos, trunkEnd, trunkBaseRadius, trunkTopRadius, 0);
    }

    /**
     * Rebuilds a branch from its path alone: length 0 is the trunk, length 1 a level-1 branch at
     * its precomputed height, and longer paths recurse through every ancestor, so cost grows with
     * depth.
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
            // Runs from 0 at yMin to 1 at the trunk top; heightScale then becomes (1 - 0.65 f)^2 *
            // 1.4, which is 1.4 for the lowest branches and about 0.17 at the top.
            double heightFraction = (double)(y - yMin) / Math.max(1, (trunkHeight - yMin));


            double heightScale = 1.0 - heightFraction * 0.65;
            heightScale *= heightScale * 1.4;


            // One shared draw picks a starting sector and a turning direction. Branch idx then
            // falls in sector (idx + offset) mod 3 of three 120-degree sectors, so consecutive
            // branches point different ways, each at a random heading inside its sector.
            long level1LayoutSeed = hashCombine(randomSeed, 1);
            RandomSource layoutRand = RandomSource.create(level1LayoutSeed);
            int groupOffset = layoutRand.nextInt(3);
            boolean clockwise = layoutRand.nextBoolean();
            int g = (idx + groupOffset) % 3;
            double groupStart = clockwise ? (2 - g) * Math.PI * 2.0 / 3.0 : g * Math.PI * 2.0 / 3.0;
            double horizontalAngle = groupStart + rand.nextDouble() * Math.PI * 2.0 / 3.0;

            // Pitch above horizontal: 10 degrees plus up to 30 degrees for the lowest branches,
            // and plus up to 90 degrees at the top.
            double verticalAngle = 0.1745329251994329577 + rand.nextDouble() * (heightFraction*Math.PI/3 + Math.PI/6);


            BranchNode trunk = generateTrunk();
            float parentRadiusAtJoint = trunk.getRadiusAtOffset(y);
            // The branch starts 0.85 of the trunk radius out from the axis, in its own heading.
            double surfaceOffset = parentRadiusAtJoint * 0.85;
            int ox = (int) Math.round(Math.cos(horizontalAngle) * surfaceOffset);
            int oz = (int) Math.round(Math.sin(horizontalAngle) * surfaceOffset);
            BlockPos branchStart = blockPos.above(y).offset(ox, 0, oz);

            // Example with 16 saplings: maximum length 22.4 + 4.8 = 27.2, scaled by a random 0.4
            // to 1.0 and by heightScale, with a floor of 3 blocks.
            double maxBranchLen = (trunkHeight * 0.8 + Math.sqrt(saplingCount) * 1.2);
            double branchLength = Math.max(3.0, maxBranchLen * (0.4 + rand.nextDouble() * 0.6) * heightScale);
            float branchStartRadius = Math.max(MIN_RADIUS, parentRadiusAtJoint * 0.8f);
            float branchEndRadius = Math.max(MIN_RADIUS, branchStartRadius * TAPER_RATIO);

            // cos(pitch) splits the length between x and z by heading, and sin(pitch) gives the
            // rise; each is rounded to whole blocks.
            int dx = (int)Math.round(Math.cos(horizontalAngle) * Math.cos(verticalAngle) * branchLength);
            int dz = (int)Math.round(Math.sin(horizontalAngle) * Math.cos(verticalAngle) * branchLength);
            int dy = (int)Math.round(Math.sin(verticalAngle) * branchLength);
            BlockPos branchEnd = branchStart.offset(dx, dy, dz);
            return new BranchNode(branchStart, branchEnd, branchStartRadius, branchEndRadius, 1);
        }

        int[] parentPath = java.util.Arrays.copyOf(path, path.length - 1);
        BranchNode parent = generateBranchByPath(parentPath);
        long seed = hashCombine(randomSeed, path);
        RandomSource rand = RandomSource.create(seed);

        // Children attach between the parent's second and second-to-last block, or at its last
        // block when the parent is 3 blocks or shorter; e.g. a length of 10 gives offsets 1 to 8.
        int parentLen = parent.getBlockCount();
        int childOffset;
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
        // Heading within 90 degrees either side of the parent's; pitch within 30 degrees of the
        // parent's, then clamped between 10 degrees down and 60 degrees up.
        double horizontalAngle = parentHorizontal + (rand.nextDouble() - 0.5) * Math.PI;

        double verticalAngle = parentVertical + (rand.nextDouble() - 0.5) * Math.PI / 3;

        verticalAngle = Math.clamp(verticalAngle, -Math.PI / 18, Math.PI / 3);

        int childLevel = parent.getLevel() + 1;
        // The length factor shrinks with depth: level 2 uses 0.4 to 0.7, level 3 uses 0.28 to
        // 0.49, and level 4 uses 0.2 to 0.4 once both floors apply. Children nearer the parent's
        // tip are scaled down further, to 0.4 at the very end.
        double decay = Math.pow(0.7, childLevel - 2);
        double minFactor = Math.max(0.2, 0.4 * decay);
        double maxFactor = Math.max(0.4, 0.7 * decay);
        double positionRatio = (double) childOffset / Math.max(1, parentLen - 1);
        double positionScale = 1.0 - positionRatio * 0.6;
        double childLen = parentLength * (minFactor + rand.nextDouble() * (maxFactor - minFactor)) * positionScale;
        childLen = Math.max(3.0, childLen);

        // The child starts at 0.8 of the parent's radius at the joint and ends at a quarter of
        // that, both at least MIN_RADIUS.
        float parentRadiusAtJoint = parent.getRadiusAtOffset(childOffset);
        float childStartRadius = Math.max(MIN_RADIUS, parentRadiusAtJoint * 0.8f);
        float childEndRadius = Math.max(MIN_RADIUS, childStartRadius * TAPER_RATIO);

        int dx = (int)Math.round(Math.cos(horizontalAngle) * Math.cos(verticalAngle) * childLen);
        int dz = (int)Math.round(Math.sin(horizontalAngle) * Math.cos(verticalAngle) * childLen);
        int dy = (int)Math.round(Math.sin(verticalAngle) * childLen);
        BlockPos childEnd = childStart.offset(dx, dy, dz);

        return new BranchNode(childStart, childEnd, childStartRadius, childEndRadius, childLevel);
    }

    /**
     * Children the walk will visit: none at maxLevel or deeper, one per level-1 height for the
     * trunk, otherwise a length-based count plus a random 0 or 1, capped by maxSub. For 16
     * saplings (bonus 2) and a 12-block level-1 branch: 3 + 0..1 + 1 = 4 or 5, with a cap of
     * round(8 + 2.6) = 11.
     */
    protected int computeChildCount(BranchNode branch, int[] path) {
        if (branch.getLevel() >= maxLevel) return 0;

        if (branch.getLevel() == 0) {
            return level1YPositions.length;
        }

        long seed = hashCombine(randomSeed, path);
        RandomSource rand = RandomSource.create(seed);
        int parentLevel = branch.getLevel();
        int countBonus = computeBranchCountBonus(saplingCount);
        int parentLen = branch.getBlockCount();

        int baseCount = parentLen / 4;  // 稳定贡献,保证最小数量
        int scaledBonus = countBonus * Math.min(parentLen, 15) / 15;  // 极短枝 = 0 bonus,15+ 格才真满

        // 硬上限,随层级递减
        double a = 6.0 + (double) countBonus;
        double c = 2.0 + countBonus * 0.3;
        double k = 0.3;
        // The cap falls with level; for bonus 2, level 2 gives round(8 / 1.3 + 2.6) = 9.
        int maxSub = Math.max(1, (int) Math.round(a / (1.0 + k * (parentLevel - 1)) + c));
        return Math.clamp(baseCount + rand.nextInt(2) + scaledBonus, 0, maxSub);
    }

    @Override
    public void tick() {
        // finished is set only during the leaf phase, so onGrowthComplete runs once, on the tick
        // the leaf walk ends.
        if (finished) return;

        if (phase == Phase.BRANCH) {
            tickBranch();
        } else {
            tickLeaf();
        }

        if (finished) {
            onGrowthComplete();
        }
    }

    /**
     * Does nothing if the block entity has no level.
     */
    protected void onGrowthComplete() {
        Level level = blockEntity.getLevel();
        if (level != null) {
            replaceCoreWithLog(level);
        }
    }

    /**
     * Switches to leaves after the last branch frame is popped.
     */
    protected void onBranchComplete() {
        this.phase = Phase.LEAF;
        initLeafPhase();
    }

    /**
     * Places slices of the top frame's branch within a block budget. Once that branch is complete,
     * it advances the walk and places the first slice of the next branch in the same tick. It
     * returns without saving when there is no level.
     */
    private void tickBranch() {
        if (stack.isEmpty()) {
            return;
        }

        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        Frame current = stack.get(stack.size() - 1);
        BranchNode branch = current.branch;

        int branchLen = branch.getBlockCount();
        int budget = computeBudget();

        int remaining = branchLen - current.blockOffset;
        if (remaining > 0) {
            float avgRadius = (branch.getStartRadius() + branch.getEndRadius()) / 2.0f;
            // A slice costs about its cross-section area, at least 1. With 16 saplings the budget
            // is 100: a trunk with average radius 2.5 costs about 19.6, giving 5 slices, while a
            // twig of radius 0.5 costs 1.
            double costPerOffset = Math.max(1.0, Math.PI * avgRadius * avgRadius);
            int maxOffsets = Math.max(1, (int)(budget / costPerOffset));
            int offsetsThisTick = Math.min(maxOffsets, remaining);

            for (int i = 0; i < offsetsThisTick; i++) {
                BlockPos center = branch.getPositionAtOffset(current.blockOffset + i);
                float radius = branch.getRadiusAtOffset(current.blockOffset + i);
                // Trunk slices are flat jittered disks; other branches use solid balls.
                placeCylinderSlice(level, center, radius, branch.getLevel() == 0);
            }
            current.blockOffset += offsetsThisTick;
        }

        // advanceBranchDFS leaves either a freshly pushed child or an empty stack on top, so a
        // finished frame is never placed again.
        if (current.blockOffset >= branchLen) {
            advanceBranchDFS();
            if (!stack.isEmpty()) {
                Frame next = stack.get(stack.size() - 1);
                if (next.blockOffset < next.branch.getBlockCount()) {
                    BlockPos center = next.branch.getPositionAtOffset(next.blockOffset);
                    float radius = next.branch.getRadiusAtOffset(next.blockOffset);
                    placeCylinderSlice(level, center, radius, next.branch.getLevel() == 0);
                    next.blockOffset++;
                }
            }
        }

        // Switching to LEAF before saving makes the saved state point at the leaf phase with an
        // empty path.
        if (stack.isEmpty()) {
            onBranchComplete();
            pushStateToBlockEntity();
            return;
        }

        pushStateToBlockEntity();
    }

    /**
     * Pre-order step: push the top frame's next unvisited child and extend currentPath by its
     * index, or pop exhausted frames, trimming one path entry each, until a child is pushed or the
     * stack empties.
     */
    private void advanceBranchDFS() {
        while (!stack.isEmpty()) {
            Frame current = stack.get(stack.size() - 1);
            if (current.nextChildIndex < current.totalChildren) {
                int childIdx = current.nextChildIndex;
                current.nextChildIndex++;

                int[] childPath = java.util.Arrays.copyOf(currentPath, currentPath.length + 1);
                childPath[childPath.length - 1] = childIdx;

                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                stack.add(new Frame(child, childTotal, 0));

                currentPath = childPath;
                return;
            } else {
                stack.remove(stack.size() - 1);
                currentPath = java.util.Arrays.copyOf(currentPath, Math.max(0, currentPath.length - 1));
            }
        }
    }

    /**
     * Each step places one cluster at the top frame's branch end and then advances the walk, so
     * the top frame left after the loop is always one whose cluster is still to come.
     */
    private void tickLeaf() {
        if (leafStack.isEmpty()) {
            finished = true;
            return;
        }

        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        // sqrt(saplingCount) * 3, clamped to 10..80: 16 saplings give 12 and 1 sapling gives 10.
        int clustersThisTick = Math.max(10, (int)(Math.sqrt(saplingCount) * 3.0));
        clustersThisTick = Math.min(clustersThisTick, 80);

        for (int processed = 0; processed < clustersThisTick && !leafStack.isEmpty(); processed++) {
            Frame current = leafStack.get(leafStack.size() - 1);
            BranchNode branch = current.branch;
            float radiusForLeaves;
            // The trunk uses its thin top radius; other branches use their thicker start radius,
            // so bigger branches get bigger clusters.
            if (branch.getLevel() == 0) {
                radiusForLeaves = branch.getEndRadius();
            } else {
                radiusForLeaves = branch.getStartRadius();
            }
            float sphereRadius = radiusForLeaves * LEAF_RADIUS_SCALE + LEAF_RADIUS_BASE;
            if (sphereRadius >= 1.0f) {
                // The trunk gets a round cluster; other branches pass their start point so the
                // cluster stretches back toward it.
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

                int[] childPath = java.util.Arrays.copyOf(leafPath, leafPath.length + 1);
                childPath[childPath.length - 1] = childIdx;

                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                leafStack.add(new Frame(child, childTotal, 0));

                leafPath = childPath;
                return;
            } else {
                leafStack.remove(leafStack.size() - 1);
                leafPath = java.util.Arrays.copyOf(leafPath, Math.max(0, leafPath.length - 1));
            }
        }
    }

    /**
     * 80 plus 5 per square root of saplingCount, clamped to 80..480; e.g. 16 saplings give 100 and
     * 400 saplings give 180.
     */
    private int computeBudget() {
        int budget = 80 + (int)(Math.sqrt(saplingCount) * 5.0);
        return Math.clamp(budget, 80, 480);
    }

    /**
     * Overridable hook; with this default, leaves go only into empty blocks and never replace logs
     * or terrain.
     */
    protected boolean canPlaceLeafBlock(Level level, BlockPos pos) {
        return level.isEmptyBlock(pos);
    }

    /**
     * Overridable hook for position-dependent leaves; the default puts the configured leaf block
     * everywhere.
     */
    protected BlockState getLeafStateForPosition(BlockPos pos) {
        return getLeafState();
    }

    /**
     * Fills a noisy ball of leaves around center. With a branch start, the radius grows on the
     * side facing the branch, by up to 40% straight back along it, giving a teardrop around the
     * branch end.
     */
    private void generateLeafSphere(Level level, BlockPos center, @Nullable BlockPos branchStart, float sphereRadius) {
        double ux = 0, uy = 0, uz = 0;
        double ulen = 0;
        if (branchStart != null) {
            ux = branchStart.getX() - center.getX();
            uy = branchStart.getY() - center.getY();
            uz = branchStart.getZ() - center.getZ();
            ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
            if (ulen > 0) {
                ux /= ulen; uy /= ulen; uz /= ulen;
            }
        }
        boolean anisotropic = (branchStart != null) && (ulen > 0);

        // Scans one block past the rounded-up radius; the next distance check drops anything
        // beyond sphereRadius + LEAF_NOISE.
        int r = (int) Math.ceil(sphereRadius) + 1;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dist > sphereRadius + LEAF_NOISE) continue;

                    double effectiveRadius = sphereRadius;
                    if (anisotropic) {
                        double dot = dx * ux + dy * uy + dz * uz;
                        // dot > 0 implies a non-zero offset, so dist is never 0 in this division.
                        if (dot > 0) {
                            double cosAngle = dot / dist;
                            effectiveRadius = sphereRadius * (1.0 + cosAngle * 0.4);
                        }
                    }

                    // The noise lies in [-0.5, 0.5] and depends only on position, so the same
                    // rough edge comes out on every run.
                    double noise = (positionNoise(pos) - 0.5) * LEAF_NOISE;
                    if (dist + noise > effectiveRadius) continue;

                    if (canPlaceLeafBlock(level, pos)) {
                        level.setBlock(pos, getLeafStateForPosition(pos), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Deterministic hash of the block coordinates mapped to [0, 1]; masking the sign bit keeps the
     * numerator non-negative.
     */
    private static double positionNoise(BlockPos pos) {
        long hash = pos.getX() * 374761393L + pos.getY() * 668265263L + pos.getZ() * 1274126177L;
        hash = (hash ^ (hash >> 13)) * 1274126177L;
        hash = hash ^ (hash >> 16);
        return (hash & 0x7FFFFFFFFFFFFFFFL) / (double) Long.MAX_VALUE;
    }

    /**
     * Places one branch slice of log blocks, and only into empty blocks: flatDisk draws a
     * horizontal disk with a rough edge, otherwise a solid ball of the given radius.
     */
    private void placeCylinderSlice(Level level, BlockPos center, float radius, boolean flatDisk) {
        BlockState logState = getLogState();

        if (flatDisk) {
            // The disk centre shifts by up to min(2, sqrt(radius) / 4) blocks. The noise is seeded
            // only with y, so each height shifts one fixed way. Radius 4 gives up to 0.5, which
            // rounds to at most one block.
            double jitterStrength = Math.min(2.0, Math.sqrt(radius) * 0.25);
            double jx = (positionNoise(new BlockPos(center.getY(), 0, 0)) - 0.5) * 2.0 * jitterStrength;
            double jz = (positionNoise(new BlockPos(0, center.getY(), 0)) - 0.5) * 2.0 * jitterStrength;
            int jxInt = (int) Math.round(jx);
            int jzInt = (int) Math.round(jz);
            BlockPos jittered = center.offset(jxInt, 0, jzInt);

            // Edge noise amplitude is 0.08 + 0.006 * radius, capped at 0.4; radius 4 gives about
            // ±0.1 blocks.
            double surfaceNoiseScale = Math.min(0.4, 0.08 + radius * 0.006);
            int r = (int) Math.ceil(radius + jitterStrength);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = jittered.offset(dx, 0, dz);
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    double surfaceNoise = (positionNoise(pos) - 0.5) * surfaceNoiseScale * 2.0;
                    if (dist <= radius + surfaceNoise + 0.01 && level.isEmptyBlock(pos)) {
                        level.setBlock(pos, logState, Block.UPDATE_ALL);
                    }
                }
            }
        } else {
            int r = (int) Math.ceil(radius);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // The 0.01 slack keeps blocks lying exactly at the radius, e.g. the six
                        // axis neighbours of a radius-1 ball.
                        if (dist <= radius + 0.01) {
                            BlockPos pos = center.offset(dx, dy, dz);
                            if (level.isEmptyBlock(pos)) {
                                level.setBlock(pos, logState, Block.UPDATE_ALL);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The namespace comes from the log id, or for a bare name from the sapling id ("minecraft" if
     * it has no ':'). An entry without a log id, or a lookup that returns AIR, is treated as
     * missing and falls back to oak log.
     */
    private BlockState getLogState() {
        String logId = findLogId();
        if (logId == null) {
            return Blocks.OAK_LOG.defaultBlockState();
        }
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                logId.contains(":") ? logId.split(":")[0] : saplingId.contains(":") ? saplingId.split(":")[0] : "minecraft",
                logId.contains(":") ? logId.split(":")[1] : logId);
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        return block != Blocks.AIR ? block.defaultBlockState() : Blocks.OAK_LOG.defaultBlockState();
    }

    /**
     * Same namespace rules and AIR fallback as getLogState, with oak leaves as the default.
     */
    private BlockState getLeafState() {
        String leafId = findLeafId();
        if (leafId == null) {
            return Blocks.OAK_LEAVES.defaultBlockState();
        }
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.fromNamespaceAndPath(
                leafId.contains(":") ? leafId.split(":")[0] : saplingId.contains(":") ? saplingId.split(":")[0] : "minecraft",
                leafId.contains(":") ? leafId.split(":")[1] : leafId);
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        return block != Blocks.AIR ? block.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
    }

    /**
     * A Config entry for the sapling wins, even when its log id is null. Without one, "sapling" in
     * the id becomes "log", e.g. minecraft:birch_sapling gives minecraft:birch_log; an id without
     * "sapling" gives minecraft:oak_log.
     */
    private String findLogId() {
        for (Config.TreeBlocks tree : Config.getInstance().getTreeBlocks()) {
            if (saplingId.equals(tree.saplingId)) {
                return tree.logId;
            }
        }
        String fallback = saplingId.replace("sapling", "log");
        if (fallback.equals(saplingId)) {
            return "minecraft:oak_log";
        }
        return fallback;
    }

    /**
     * Only Config entries supply leaves; with no name-based fallback, a null result means oak
     * leaves.
     */
    private String findLeafId() {
        for (Config.TreeBlocks tree : Config.getInstance().getTreeBlocks()) {
            if (saplingId.equals(tree.saplingId)) {
                return tree.leaveId;
            }
        }
        return null;
    }

    /**
     * The core position itself becomes the tree's log block.
     */
    protected void replaceCoreWithLog(Level level) {
        BlockState logState = getLogState();
        level.setBlock(blockPos, logState, Block.UPDATE_ALL);
    }

    /**
     * Only a TreeCoreBlockEntity receives the state. LEAF saves leafPath with offset 0, other
     * phases save currentPath and the top frame's offset, and these are exactly the values the
     * constructor resumes from.
     */
    protected void pushStateToBlockEntity() {
        if (blockEntity instanceof TreeCoreBlockEntity core) {
            if (phase == Phase.LEAF) {
                core.setPhase("LEAF");
                core.setBranchPath(leafPath);
                core.setBlockOffset(0);
            } else if (phase == Phase.VINE) {
                core.setPhase("VINE");
                core.setBranchPath(currentPath);
                int off = stack.isEmpty() ? 0 : stack.get(stack.size() - 1).blockOffset;
                core.setBlockOffset(off);
            } else {
                core.setPhase("BRANCH");
                core.setBranchPath(currentPath);
                int off = stack.isEmpty() ? 0 : stack.get(stack.size() - 1).blockOffset;
                core.setBlockOffset(off);
            }
            core.setGrowthStage(encodeGrowthStage());
        }
    }

    /**
     * High 32 bits hold Arrays.hashCode of the active path, low 32 bits the top frame's offset. An
     * empty path (hash 1) with offset 5 gives 0x0000000100000005. Different paths can share a
     * hash.
     */
    private long encodeGrowthStage() {
        int[] path = (phase == Phase.LEAF) ? leafPath : currentPath;
        int pathHash = Arrays.hashCode(path);
        int off = (phase == Phase.LEAF) ? 0 : (stack.isEmpty() ? 0 : stack.get(stack.size() - 1).blockOffset);
        return ((long) pathHash << 32) | ((long) off & 0xFFFFFFFFL);
    }

    /**
     * floor(sqrt(2.5 * log2 n)), at least 3: 16 saplings give 3 and 1024 give 5.
     */
    private static int computeMaxLevel(int saplingCount) {
        double log2 = Math.log(saplingCount) / Math.log(2);
        return Math.max(3, (int) Math.floor(Math.sqrt(log2 * 2.5)));
    }

    /**
     * Half of log2 n, rounded down: 16 saplings give 2, 1024 give 5, and fewer than 4 give 0.
     */
    private static int computeBranchCountBonus(int saplingCount) {
        return Math.max(0, (int) (Math.log(saplingCount) / Math.log(2) / 2));
    }

    /**
     * Folds the values into base in order, so [1, 2] and [2, 1] differ, then mixes the bits with
     * xor-shifts and a multiply so neighbouring paths get unrelated seeds.
     */
    protected static long hashCombine(long base, int... values) {
        long hash = base;
        for (int v : values) {
            hash = hash * 31 + v;
        }
        hash ^= hash >> 33;
        hash *= 0xff51afd7ed558ccdL;
        hash ^= hash >> 33;
        return hash;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public long getGrowthStage() {
        return encodeGrowthStage();
    }

    /**
     * A freshly generated trunk, identical in shape to the one at the bottom of each stack.
     */
    @Override
    public BranchNode getRootBranch() {
        return generateTrunk();
    }

    public boolean isFinished() {
        return finished;
    }

    public int[] getBranchPath() {
        return (phase == Phase.LEAF) ? leafPath : currentPath;
    }
}

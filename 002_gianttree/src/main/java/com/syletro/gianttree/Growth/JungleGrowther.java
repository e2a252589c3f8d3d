/*
 * Adds a vine phase after the inherited trunk and branch growth: when the parent calls
 * onGrowthComplete, the phase becomes VINE and a depth-first stack of frames is seeded with the
 * trunk. Each tick walks a limited number of block offsets along the branch on top of the stack,
 * placing vines beside trunk and branch blocks and below branch tips, then descends into children
 * or unwinds through advanceVineDFS. Every random roll is seeded from randomSeed and a block
 * position, so the same tree always gets the same vines. After each step the current path and
 * top-frame offset go to the block entity, which lets the constructor rebuild the stack after a
 * reload. Once the stack empties, replaceCoreWithLog is called.
 */
package com.syletro.gianttree.Growth;

import com.syletro.gianttree.BlockEntity.TreeCoreBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 丛林树生长器: 继承 SimpleGrowther 的树干/枝条生成,
 * 在所有树枝放置完成后切换到藤蔓阶段:
 * - 沿树干及所有枝条侧面有概率放置藤蔓
 * - 树干对角线方向额外放置藤蔓
 * - 叶尖随机垂挂藤蔓
 * - 所有藤蔓放置完成后核心变成原木
 */
public class JungleGrowther extends SimpleGrowther {
    private static final String ID = "jungle_growther";

    // ===== 藤蔓参数 =====
    /** 树干及枝条侧面放置藤蔓的概率 */
    private static final double VINE_CHANCE = 0.95;

    /**
     * Chance, per surface cell found around a branch tip, that tryPlaceLeafVines hangs a vine
     * column there.
     */
    private static final double LEAF_VINE_CHANCE = 0.35;

    // 递归栈 (DFS 顺序放置藤蔓)
    private final List<SimpleGrowther.Frame> vineStack = new ArrayList<>();

    /**
     * Only a saved VINE phase needs extra work here. A non-empty saved path means the walk was
     * mid-tree and is rebuilt; an empty path restarts from the trunk.
     */
    public JungleGrowther(BlockEntity blockEntity, String saplingId, int saplingCount,
                          long randomSeed, long growthStage, String phase,
                          int[] branchPath, int blockOffset) {
        super(blockEntity, saplingId, saplingCount, randomSeed, growthStage, phase, branchPath, blockOffset);

        // 如果恢复时已在藤蔓阶段, 初始化栈
        if (this.phase == SimpleGrowther.Phase.VINE) {
            // Cleared so tick does not return early before the restored vine walk runs.
            this.finished = false;
            if (branchPath != null && branchPath.length > 0) {
                rebuildVineStackFromPath(branchPath, blockOffset);
            } else {
                initVinePhase();
            }
        }
    }

    @Override
    public String getId() {
        return ID;
    }

    /**
     * The parent's end of growth does not end this growther: it switches to VINE, rebuilds the
     * stack from the trunk, and saves the new phase at once so a reload resumes in the vine stage.
     */
    @Override
    protected void onGrowthComplete() {
        // 进入藤蔓阶段
        phase = SimpleGrowther.Phase.VINE;
        finished = false;
        initVinePhase();
        pushStateToBlockEntity();
    }

    // ==================== 阶段切换 ====================

    @Override
    public void tick() {
        if (finished) return;

        // The vine phase bypasses super.tick entirely. The core is replaced only in the tick where
        // tickVines sets finished, and only while a level is available.
        if (phase == SimpleGrowther.Phase.VINE) {
            tickVines();
            if (finished) {
                Level level = blockEntity.getLevel();
                if (level != null) {
                    replaceCoreWithLog(level);
                }
            }
            return;
        }

        // 调用父类的树干/枝条生长逻辑
        super.tick();
    }

    // ==================== 藤蔓阶段 ====================

    private void initVinePhase() {
        // The trunk frame expects one child per level-1 branch height, and the empty currentPath
        // stands for the trunk itself.
        vineStack.clear();
        BranchNode trunk = generateTrunk();
        vineStack.add(new SimpleGrowther.Frame(trunk, level1YPositions.length, 0));
        currentPath = new int[0];
    }

    /** 根据保存的路径重建藤蔓栈 (恢复用) */
    private void rebuildVineStackFromPath(int[] savedPath, int savedBlockOffset) {
        // Each branch is regenerated from its index path rather than stored, so only the path and
        // offset need saving. For example, savedPath {2,0} with offset 7 sets the trunk frame's
        // next child to 3 and the frame for {2} to next child 1, then pushes {2,0} resuming at
        // block 7.
        vineStack.clear();

        // 根节点 = 主干
        BranchNode trunk = generateTrunk();
        vineStack.add(new SimpleGrowther.Frame(trunk, level1YPositions.length, 0));

        // 沿路径向下重建
        for (int depth = 0; depth < savedPath.length; depth++) {
            SimpleGrowther.Frame parentFrame = vineStack.get(depth);
            int childIdx = savedPath[depth];

            // 确保 nextChildIndex 不会重复处理已展开的子节点:
            // parentFrame 当前指向的子节点 = childIdx (保存时正在处理的)
            // childIdx 已被展开, 下次应从 childIdx+1 继续
            if (parentFrame.nextChildIndex <= childIdx) {
                parentFrame.nextChildIndex = childIdx + 1;
            }

            int[] childPath = Arrays.copyOfRange(savedPath, 0, depth + 1);
            BranchNode child = generateBranchByPath(childPath);
            int childTotal = computeChildCount(child, childPath);

            // Only the deepest frame resumes mid-branch. The ancestors' offset of 0 is harmless
            // because advanceVineDFS reads only their child counters, never their block offsets.
            int offset = (depth == savedPath.length - 1) ? savedBlockOffset : 0;
            vineStack.add(new SimpleGrowther.Frame(child, childTotal, offset));
        }

        currentPath = savedPath;
    }

    private void tickVines() {
        // An empty stack at the start of a tick means the walk is already complete.
        if (vineStack.isEmpty()) {
            finished = true;
            return;
        }

        Level level = blockEntity.getLevel();
        if (level == null) return;

        // 每 tick 处理的块数: 基于树苗数量, 保底 15
        int offsetsThisTick = Math.max(15, (int)(Math.sqrt(saplingCount) * 3));
        // 上限保护
        offsetsThisTick = Math.min(offsetsThisTick, 80);

        // The budget is sqrt(saplingCount)*3, floored at 15 and capped at 80. For example, 4
        // saplings gives 6, raised to 15; 100 gives 30; 1000 gives 94, cut to 80.
        for (int i = 0; i < offsetsThisTick && !vineStack.isEmpty(); i++) {
            SimpleGrowther.Frame current = vineStack.get(vineStack.size() - 1);
            BranchNode branch = current.branch;
            int branchLen = branch.getBlockCount();

            // Each loop pass handles at most one block. A branch whose blocks are all done, or
            // that has none, moves straight on to the next branch.
            if (current.blockOffset < branchLen) {
                tryPlaceVines(level, branch, current.blockOffset);
                current.blockOffset++;
            }

            // 检查是否处理完此枝条 → DFS 进入子节点
            if (current.blockOffset >= branchLen) {
                // This may pop several finished frames or push a new child, so the next pass reads
                // whatever frame is now on top.
                advanceVineDFS();
            }
        }

        if (vineStack.isEmpty()) {
            finished = true;
        }

        // Saved every tick, including the last, so the block entity's path and offset always match
        // the stack.
        pushStateToBlockEntity();
    }

    /** 在枝条的指定偏移处尝试放置藤蔓 */
    private void tryPlaceVines(Level level, BranchNode branch, int offset) {
        // This position-seeded source is used only for the tip vines. Side and diagonal rolls use
        // their own seeds built from neighbour coordinates.
        BlockPos pos = branch.getPositionAtOffset(offset);
        long posSeed = hashCombine(randomSeed, pos.getX(), pos.getY(), pos.getZ());
        RandomSource rand = RandomSource.create(posSeed);

        int branchLen = branch.getBlockCount();
        // On a tip block, branches skip side vines and get only tip vines, while the trunk gets
        // both.
        boolean isEnd = offset == branchLen - 1;

        if (branch.getLevel() == 0) {
            // === 主干本体: N/E/S/W + 对角线方向的藤蔓 ===
            float radius = branch.getRadiusAtOffset(offset);
            // The search begins at the trunk surface and extends about one radius further out. For
            // example, radius 2.5 gives distances 2 to 5, and radius 0.5 gives 1 to 2.
            int conservativeDist = Math.max(1, (int) Math.floor(radius));
            int maxSearch = conservativeDist + Math.max(1, (int) Math.ceil(radius));

            // N/E/S/W 正交方向
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Seeding from the neighbouring cell gives each side its own repeatable roll, so
                // the same world position decides the same way after a reload.
                long dirSeed = hashCombine(randomSeed,
                        pos.getX() + dir.getStepX(), pos.getY(), pos.getZ() + dir.getStepZ());
                RandomSource dirRand = RandomSource.create(dirSeed);
                if (dirRand.nextDouble() >= VINE_CHANCE) continue;
                placeTrunkSideVine(level, pos, dir.getStepX(), dir.getStepZ(),
                        conservativeDist, maxSearch, dirRand, offset);
            }

            // 四个对角线方向 (45° 斜向), 独立概率
            for (int i = 1; i <= 7; i += 2) { // 1,3,5,7 = 45°,135°,225°,315° 对角线
                // i of 1, 3, 5 and 7 gives 45°, 135°, 225° and 315°. The cosine and sine of about
                // 0.707 round to ±1, so each seed uses a diagonal neighbour.
                double angle = i * Math.PI / 4.0;
                long diagSeed = hashCombine(randomSeed,
                        pos.getX() + (int) Math.round(Math.cos(angle)),
                        pos.getY(),
                        pos.getZ() + (int) Math.round(Math.sin(angle)));
                RandomSource diagRand = RandomSource.create(diagSeed);
                // Diagonal vines pass less often than orthogonal ones: the threshold is 0.95 × 0.7
                // = 0.665.
                if (diagRand.nextDouble() >= VINE_CHANCE * 0.7) continue;
                // 从树干面部开始搜索 (conservativeDist)
                for (int d = conservativeDist; d <= maxSearch; d++) {
                    // Rounding the scaled direction keeps the probe on the diagonal. For example,
                    // d = 3 at 45° gives 2.12, which rounds to an offset of (2, 2).
                    int rx = (int) Math.round(d * Math.cos(angle));
                    int rz = (int) Math.round(d * Math.sin(angle));
                    BlockPos testPos = new BlockPos(
                            pos.getX() + rx, pos.getY(), pos.getZ() + rz);
                    if (level.isEmptyBlock(testPos)) {
                        placeVineColumn(level, testPos, getTrunkVineLength(diagRand, offset));
                        break;
                    }
                }
            }
        } else if (!isEnd) {
            // === 枝条节点 (非叶尖): 横向侧面藤蔓 ===
            float branchRadius = branch.getRadiusAtOffset(offset);
            // Same surface-then-outward search window as the trunk, sized from the branch radius
            // at this offset.
            int branchConservative = Math.max(1, (int) Math.floor(branchRadius));
            int branchMaxSearch = branchConservative + Math.max(1, (int) Math.ceil(branchRadius));

            for (Direction dir : Direction.Plane.HORIZONTAL) {
                long sideSeed = hashCombine(randomSeed,
                        pos.getX() + dir.getStepX(), pos.getY(), pos.getZ() + dir.getStepZ());
                RandomSource sideRand = RandomSource.create(sideSeed);
                if (sideRand.nextDouble() >= VINE_CHANCE) continue;
                placeSideVine(level, pos, dir.getStepX(), dir.getStepZ(),
                        branchConservative, branchMaxSearch, sideRand);
            }
        }

        // === 叶尖球形放置 ===
        if (isEnd) {
            tryPlaceLeafVines(level, branch, pos, rand);
        }
    }

    /**
     * 枝条侧面藤蔓: 沿 (stepX, stepZ) 方向从 conservativeDist 搜索到 maxSearch,
     * 在第一个空气方块处放置藤蔓柱.
     */
    private void placeSideVine(Level level, BlockPos center, int stepX, int stepZ,
                                int conservativeDist, int maxSearch, RandomSource rand) {
        // Takes the first empty cell outward from the surface. If every cell in the range is
        // occupied, no vine is placed on that side.
        for (int d = conservativeDist; d <= maxSearch; d++) {
            BlockPos sidePos = center.offset(stepX * d, 0, stepZ * d);
            if (level.isEmptyBlock(sidePos)) {
                placeVineColumn(level, sidePos, getVineLength(rand));
                break;
            }
        }
    }

    /** 主干侧面藤蔓 (沿用 SideVine 风格: 在空间中寻找空气方块放置) */
    private void placeTrunkSideVine(Level level, BlockPos center, int stepX, int stepZ,
                                      int conservativeDist, int maxSearch, RandomSource rand, int offset) {
        // Differs from placeSideVine only in the column length, which grows with the block's
        // height along the trunk.
        for (int d = conservativeDist; d <= maxSearch; d++) {
            BlockPos sidePos = center.offset(stepX * d, 0, stepZ * d);
            if (level.isEmptyBlock(sidePos)) {
                placeVineColumn(level, sidePos, getTrunkVineLength(rand, offset));
                return;
            }
        }
    }

    /**
     * 叶尖藤蔓球壳放置: 以 endPos 为中心, 只用球下半球(Y < center.y)的范围,
     * 对每个水平圆盘层的边缘点沿径向向外搜索, 找到内侧为实体的第一个空气方块,
     * 按概率在此处放置藤蔓.
     */
    private void tryPlaceLeafVines(Level level, BranchNode branch, BlockPos endPos, RandomSource rand) {
        // The trunk tip is sized by its end radius, while branch tips use their start radius.
        float radiusForLeaves = branch.getLevel() == 0
                ? branch.getEndRadius()
                : branch.getStartRadius();
        // For example, radius 1 gives a sphere of 3.2 and leafRadius 4; layers run from cy-3 to
        // cy-1, inside the sphere.
        float sphereRadius = radiusForLeaves * 1.2f + 2.0f;
        int leafRadius = (int) Math.ceil(sphereRadius);

        int cx = endPos.getX();
        int cy = endPos.getY();
        int cz = endPos.getZ();
        // Truncation drops the fraction, so a sphere of 3.2 starts three layers below the tip. The
        // layer at cy itself is excluded by the loop bound.
        int bottomY = cy - (int) sphereRadius;

        // 从下往上扫描球体下半球的每一层水平圆盘
        for (int y = bottomY; y < cy; y++) {
            double dy = y - cy;
            // This is the circle radius of the sphere slice at this layer. For example, sphere 3.2
            // at dy = -3 gives sqrt(10.24 - 9) ≈ 1.11, so hR = 2 and dx and dz scan from -3 to 3.
            double hRadius = Math.sqrt(sphereRadius * sphereRadius - dy * dy);
            int hR = (int) Math.ceil(hRadius);

            for (int dx = -hR - 1; dx <= hR + 1; dx++) {
                for (int dz = -hR - 1; dz <= hR + 1; dz++) {
                    double hDist = Math.sqrt(dx * dx + dz * dz);
                    // 只取圆盘边缘 (~3格厚的环) 作为球面近似
                    if (hDist < hRadius - 1.5 || hDist > hRadius + 1.5) continue;

                    // 从 floor(内侧) 往 外侧 沿方向搜索, 找到表面 (内是实体, 外是空气)
                    int startDist = Math.max(0, (int) Math.floor(hDist));
                    // Rays may extend a full leafRadius beyond the ring, so they can cross leaf
                    // blocks that reach past the sphere.
                    int maxDist = (int) Math.ceil(hDist) + leafRadius;
                    for (int step = startDist; step <= maxDist; step++) {
                        int outX, outZ;
                        // At the centre column hDist is 0 and the ratio below would divide by
                        // zero. A diagonal ray is stepped instead, chosen by the signs of dx and
                        // dz.
                        if (hDist < 0.01) {
                            // XZ 在中心 (纯下方): 取 dx,dz 方向
                            outX = dx >= 0 ? step : -step;
                            outZ = dz >= 0 ? step : -step;
                        } else {
                            double ratio = step / hDist;
                            outX = (int) Math.round(dx * ratio);
                            outZ = (int) Math.round(dz * ratio);
                        }
                        BlockPos testPos = new BlockPos(cx + outX, y, cz + outZ);
                        if (!level.isEmptyBlock(testPos)) continue; // 在实体内部, 继续向外

                        // 检查内侧邻居是否为实体
                        int inX, inZ;
                        if (hDist < 0.01) {
                            inX = dx >= 0 ? (step - 1) : -(step - 1);
                            inZ = dz >= 0 ? (step - 1) : -(step - 1);
                        } else {
                            double inRatio = (step - 1) / hDist;
                            inX = (int) Math.round(dx * inRatio);
                            inZ = (int) Math.round(dz * inRatio);
                        }
                        BlockPos inwardPos = new BlockPos(cx + inX, y, cz + inZ);
                        // Requiring a non-empty inward cell makes the vine hang on the outer face
                        // of leaves, not in open air.
                        if (level.isEmptyBlock(inwardPos)) continue; // 内侧也是空气, 继续向外

                        // 在空气表面按概率放置藤蔓
                        long sideSeed = hashCombine(randomSeed, cx + outX, y, cz + outZ);
                        RandomSource sideRand = RandomSource.create(sideSeed);
                        if (sideRand.nextDouble() < LEAF_VINE_CHANCE) {
                            placeVineColumn(level, testPos, getVineLength(sideRand));
                        }
                        // The search stops at the first surface even when the roll fails, so each
                        // ring point places at most one column.
                        break; // 找到表面即停止此方向的搜索
                    }
                }
            }
        }
    }

    /**
     * The base is 2 to 6 inclusive, plus a size bonus. For example, 100 saplings add (int)1.5 = 1,
     * giving 3 to 7.
     */
    private int getVineLength(RandomSource rand) {
        int baseLength = VINE_MIN_LENGTH + rand.nextInt(VINE_MAX_LENGTH - VINE_MIN_LENGTH + 1);
        // 树越大, 藤蔓越长
        int extra = (int) (Math.sqrt(saplingCount) * 0.15);
        return baseLength + extra;
    }

    /** 树干藤蔓: 随树高度增长, 越高越长 (每 5 格 +1) */
    private int getTrunkVineLength(RandomSource rand, int offset) {
        // Adds one block per five blocks of trunk height. For example, offset 12 adds 2.
        int base = getVineLength(rand);
        int heightBonus = offset / 5;
        return base + heightBonus;
    }

    private static final int VINE_MIN_LENGTH = 2;
    private static final int VINE_MAX_LENGTH = 6;
    /** 在 start 位置放置从上往下的藤蔓柱 */
    private void placeVineColumn(Level level, BlockPos start, int length) {
        // Only the top cell is checked for attachment. The cells below copy its faces instead of
        // checking their own neighbours, so the column hangs straight down from one support.
        if (!level.isEmptyBlock(start)) return;

        BlockState firstState = computeVineState(level, start);
        if (firstState == null) return; // 无法放置: 没有水平面可攀附

        // 提取第一格的 face 属性, 确保整列状态一致
        boolean n = firstState.getValue(VineBlock.NORTH);
        boolean e = firstState.getValue(VineBlock.EAST);
        boolean s = firstState.getValue(VineBlock.SOUTH);
        boolean w = firstState.getValue(VineBlock.WEST);
        boolean hasHorizontal = n || e || s || w;

        level.setBlock(start, firstState, 3);

        if (hasHorizontal) {
            BlockState cascadeState = Blocks.VINE.defaultBlockState()
                    .setValue(VineBlock.NORTH, n)
                    .setValue(VineBlock.EAST, e)
                    .setValue(VineBlock.SOUTH, s)
                    .setValue(VineBlock.WEST, w);

            // The length counts the top cell. The column stops early at the first non-empty block
            // below.
            for (int i = 1; i < length; i++) {
                BlockPos vinePos = start.below(i);
                if (!level.isEmptyBlock(vinePos)) break;
                level.setBlock(vinePos, cascadeState, 3);
            }
        }
    }

    /** 计算新放置藤蔓的初始 BlockState (根据周围方块的攀附条件), 无法攀附返回 null */
    private @Nullable BlockState computeVineState(Level level, BlockPos pos) {
        // Sets a face for each horizontal neighbour that accepts a vine, skipping neighbours that
        // are vines. It returns null when no face was set, so the caller places nothing.
        BlockState state = Blocks.VINE.defaultBlockState();
        boolean hasFace = false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(dir);
            BlockState neighborState = level.getBlockState(neighbor);
            // 跳过藤蔓方块, 只检查非藤蔓的方块面
            if (neighborState.is(Blocks.VINE)) continue;
            if (VineBlock.isAcceptableNeighbour(level, neighbor, dir)) {
                state = state.setValue(VineBlock.getPropertyForFace(dir), true);
                hasFace = true;
            }
        }

        return hasFace ? state : null;
    }

    /** DFS 推进至下一枝条 */
    private void advanceVineDFS() {
        // Keeps currentPath one entry shorter than the stack. It pushes the next unvisited child
        // of the top frame and appends its index, or pops an exhausted frame and trims the path,
        // repeating until something is pushed or the stack is empty.
        while (!vineStack.isEmpty()) {
            SimpleGrowther.Frame current = vineStack.get(vineStack.size() - 1);
            if (current.nextChildIndex < current.totalChildren) {
                int childIdx = current.nextChildIndex;
                current.nextChildIndex++;

                int[] childPath = Arrays.copyOf(currentPath, currentPath.length + 1);
                childPath[childPath.length - 1] = childIdx;

                BranchNode child = generateBranchByPath(childPath);
                int childTotal = computeChildCount(child, childPath);
                vineStack.add(new SimpleGrowther.Frame(child, childTotal, 0));
                currentPath = childPath;
                return;
            } else {
                vineStack.remove(vineStack.size() - 1);
                currentPath = Arrays.copyOf(currentPath, Math.max(0, currentPath.length - 1));
            }
        }
    }

    // ==================== 状态持久化 ====================

    @Override
    protected void pushStateToBlockEntity() {
        // In the vine phase, saves the phase name, path and top offset that the constructor reads
        // back. Other phases use the parent's format.
        if (blockEntity instanceof TreeCoreBlockEntity core) {
            if (phase == SimpleGrowther.Phase.VINE) {
                core.setPhase("VINE");
                core.setBranchPath(currentPath);
                int off = vineStack.isEmpty() ? 0 : vineStack.get(vineStack.size() - 1).blockOffset;
                core.setBlockOffset(off);
                // growthStage 编码 path hash + blockOffset
                core.setGrowthStage(encodeGrowthStage());
            } else {
                super.pushStateToBlockEntity();
            }
        }
    }

    /** 将 path + blockOffset 编码为 long, 用于比较是否有进度变化 */
    private long encodeGrowthStage() {
        // The high 32 bits hold the path hash and the low 32 bits the offset. The mask stops the
        // int's sign from spilling into the high half. For example, an empty path (hash 1) at
        // offset 5 gives (1L << 32) | 5 = 4294967301.
        if (phase == SimpleGrowther.Phase.VINE) {
            int pathHash = Arrays.hashCode(currentPath);
            int off = vineStack.isEmpty() ? 0 : vineStack.get(vineStack.size() - 1).blockOffset;
            return (long) pathHash << 32 | (off & 0xFFFFFFFFL);
        }
        return super.getGrowthStage();
    }
}

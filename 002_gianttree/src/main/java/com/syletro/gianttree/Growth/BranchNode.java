/*
 * Describes one straight branch segment between two block positions, split into blockCount
 * samples. Positions come from rounded linear interpolation, and the radius tapers from
 * startRadius to endRadius.
 */
package com.syletro.gianttree.Growth;

import net.minecraft.core.BlockPos;

public class BranchNode {
    private final BlockPos startPos;
    private final BlockPos endPos;
    private final float startRadius;
    private final float endRadius;
    private final int level;
    private final int blockCount;

    public BranchNode(BlockPos startPos, BlockPos endPos,
                      float startRadius, float endRadius, int level) {
        this(startPos, endPos, startRadius, endRadius, level, -1);
    }

    /**
     * @param blockCount 手动指定段数；传 ≤0 的值时按端点间 Chebyshev 距离自动推算。
     */
    protected BranchNode(BlockPos startPos, BlockPos endPos,
                         float startRadius, float endRadius, int level, int blockCount) {
        this.startPos = startPos;
        this.endPos = endPos;
        // Radii below 0.5 are raised to 0.5, so no sample is thinner than half a block.
        this.startRadius = Math.max(0.5f, startRadius);
        this.endRadius = Math.max(0.5f, endRadius);
        this.level = level;
        this.blockCount = blockCount > 0 ? blockCount : computeBlockCount();
    }

    private int computeBlockCount() {
        int dx = Math.abs(endPos.getX() - startPos.getX());
        int dy = Math.abs(endPos.getY() - startPos.getY());
        int dz = Math.abs(endPos.getZ() - startPos.getZ());
        // Example: from (0,0,0) to (3,5,1) the largest axis step is 5, giving 6 samples, one per
        // block along that axis.
        return Math.max(dx, Math.max(dy, dz)) + 1;
    }

    public BlockPos getPositionAtOffset(int offset) {
        if (offset < 0) offset = 0;
        if (offset >= blockCount) offset = blockCount - 1;
        // 用整数舍入插值
        int sx = startPos.getX(), sy = startPos.getY(), sz = startPos.getZ();
        int dx = endPos.getX() - sx, dy = endPos.getY() - sy, dz = endPos.getZ() - sz;
        int steps = blockCount - 1;
        if (steps == 0) return startPos;
        // Adding half of steps before floorDiv rounds to nearest, with halves going up. Example:
        // dx 5, steps 2, offset 1 gives (5+1)/2 = 3, and dx −5 gives floorDiv(−4, 2) = −2.
        int x = sx + Math.floorDiv(dx * offset + (steps >> 1), steps);
        int y = sy + Math.floorDiv(dy * offset + (steps >> 1), steps);
        int z = sz + Math.floorDiv(dz * offset + (steps >> 1), steps);
        return new BlockPos(x, y, z);
    }

    /** 半径沿树枝快速衰减：从根部到尖端，半径从 startRadius 迅速下降到 endRadius */
    public float getRadiusAtOffset(int offset) {
        if (offset <= 0) return startRadius;
        if (offset >= blockCount - 1) return endRadius;
        float t = (float) offset / (blockCount - 1);
        // Quick taper: radius drops much faster near root, creating tapered appearance
        float taper = 1.0f / (1.0f + 12.0f * t); // hyperbolic decay
        return endRadius + (startRadius - endRadius) * taper;
    }

    public BlockPos getStartPos() { return startPos; }
    public BlockPos getEndPos() { return endPos; }
    public float getStartRadius() { return startRadius; }
    public float getEndRadius() { return endRadius; }
    public int getLevel() { return level; }
    public int getBlockCount() { return blockCount; }
}

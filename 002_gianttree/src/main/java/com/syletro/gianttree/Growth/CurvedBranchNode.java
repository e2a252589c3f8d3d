/*
 * Builds a branch whose samples follow a bent curve instead of a straight line. The sample count
 * comes from the curve's arc length. A table built once in the constructor maps each offset to a
 * curve parameter spaced evenly by arc length, so samples sit about equally far apart. Radius
 * tapering is inherited unchanged.
 */
package com.syletro.gianttree.Growth;

import net.minecraft.core.BlockPos;

/**
 * 沿对数曲线弯曲的树枝，方块按弧长等距采样。
 *
 * 使用归一化对数进程 f(t)=log(1+at)/log(1+a)（凹，f(0)=0,f(1)=1）：
 *   out(t) = reach · f(t)              ——水平前进集中在前段
 *   up(t)  = rise · (1 − f(1−t))       ——上升集中在末段
 *
 * startRadius/endRadius 沿用 BranchNode 的半径渐变。
 */
public class CurvedBranchNode extends BranchNode {
    /** 默认曲率常数 a */
    public static final float DEFAULT_CURVE_A = 6.0f;

    /**
     * Samples about 0.7 apart along the curve change each coordinate by under a block between
     * neighbours, so rounded positions stay touching.
     */
    private static final double SAMPLE_SPACING = 0.7;
    private static final int ARC_TABLE_MIN_STEPS = 256;

    private final int startX, startY, startZ;
    private final double dirX, dirZ;
    private final double reach;
    private final double rise;
    private final float curveA;
    /** offset → 曲线参数 t 的查找表（按弧长等距） */
    private final double[] tTable;

    public CurvedBranchNode(BlockPos startPos, double horizontalAngle, double reach, double rise,
                            float curveA, float startRadius, float endRadius, int level) {
        // The end block is rounded the way positionAtT rounds t = 1, so the stored end lies on the
        // curve. Example: reach 10 with rise 0 gives an arc of 10, and ceil(10 / 0.7) + 1 = 16
        // samples.
        super(startPos, computeEnd(startPos, horizontalAngle, reach, rise), startRadius, endRadius,
                level, estimateBlockCount(reach, rise, curveA));
        this.startX = startPos.getX();
        this.startY = startPos.getY();
        this.startZ = startPos.getZ();
        this.dirX = Math.cos(horizontalAngle);
        this.dirZ = Math.sin(horizontalAngle);
        this.reach = reach;
        this.rise = rise;
        this.curveA = curveA;
        this.tTable = buildTTable(getBlockCount(), reach, rise, curveA);
    }

    /** 归一化对数进程：f(0)=0, f(1)=1 */
    private static double logCurve(double t, double a) {
        double denominator = Math.log(1.0 + a);
        if (denominator <= 0.0) return t; // a ≤ 0 退化为线性
        // Example: with a = 6, t = 0.5 gives ln 4 / ln 7 ≈ 0.71, so half the parameter already
        // covers 71% of the progress.
        return Math.log(1.0 + a * t) / denominator;
    }

    private static BlockPos computeEnd(BlockPos start, double horizontalAngle,
                                       double reach, double rise) {
        int dx = (int) Math.round(Math.cos(horizontalAngle) * reach);
        int dz = (int) Math.round(Math.sin(horizontalAngle) * reach);
        int dy = (int) Math.round(rise);
        return start.offset(dx, dy, dz);
    }

    /** 按弧长 / SAMPLE_SPACING 向上取整算段数，至少 2 */
    private static int estimateBlockCount(double reach, double rise, double a) {
        return Math.max(2, (int) Math.ceil(arcLength(reach, rise, a) / SAMPLE_SPACING) + 1);
    }

    private static double arcLength(double reach, double rise, double a) {
        // The arc is approximated as the summed length of 256 straight chords.
        int samples = ARC_TABLE_MIN_STEPS;
        double arc = 0.0;
        double prevOut = 0.0, prevUp = 0.0;
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            double out = reach * logCurve(t, a);
            double up = rise * (1.0 - logCurve(1.0 - t, a));
            arc += Math.sqrt((out - prevOut) * (out - prevOut)
                    + (up - prevUp) * (up - prevUp));
            prevOut = out;
            prevUp = up;
        }
        return arc;
    }

    /** 构建 offset → t 的查找表：按弧长等距采样的逆映射 t(s) */
    private static double[] buildTTable(int count, double reach, double rise, double a) {
        double[] table = new double[count];
        if (count <= 1) {
            table[0] = 0.0;
            return table;
        }
        // At least four steps per sample keep the linear interpolation between cumulative arc
        // points fine-grained.
        int steps = Math.max(ARC_TABLE_MIN_STEPS, count * 4);
        double[] arcAt = new double[steps + 1];
        double prevOut = 0.0, prevUp = 0.0;
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double out = reach * logCurve(t, a);
            double up = rise * (1.0 - logCurve(1.0 - t, a));
            arcAt[i] = arcAt[i - 1] + Math.sqrt((out - prevOut) * (out - prevOut)
                    + (up - prevUp) * (up - prevUp));
            prevOut = out;
            prevUp = up;
        }
        double total = arcAt[steps];
        table[0] = 0.0;
        table[count - 1] = 1.0;
        if (total <= 0.0) { // 弧长为 0 时退化为线性
            for (int i = 1; i < count - 1; i++) {
                table[i] = (double) i / (count - 1);
            }
            return table;
        }
        int j = 1;
        for (int i = 1; i < count - 1; i++) {
            double target = total * i / (count - 1);
            while (j < steps && arcAt[j] < target) j++;
            double lo = arcAt[j - 1], hi = arcAt[j];
            double frac = hi > lo ? (target - lo) / (hi - lo) : 0.0;
            table[i] = ((j - 1) + frac) / steps;
        }
        return table;
    }

    private BlockPos positionAtT(double t) {
        double out = reach * logCurve(t, curveA);
        double up = rise * (1.0 - logCurve(1.0 - t, curveA));
        return new BlockPos(startX + (int) Math.round(dirX * out),
                startY + (int) Math.round(up),
                startZ + (int) Math.round(dirZ * out));
    }

    @Override
    public BlockPos getPositionAtOffset(int offset) {
        int count = getBlockCount();
        // Offsets at or past either end return the stored endpoints, and only interior offsets
        // read the table.
        if (offset <= 0) return getStartPos();
        if (offset >= count - 1) return getEndPos();
        return positionAtT(tTable[offset]);
    }
}

/*
 * Tests the geometry of straight and curved branches: how many blocks they span, where each offset
 * lands and how the radius shrinks along them. assertSteps walks consecutive offsets and requires
 * every axis to change by at most one. That means each block touches the previous one at a face,
 * edge or corner, and the branch has no gaps.
 */
package com.syletro.gianttree.Growth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class BranchNodeTest {
    private static final BlockPos START = new BlockPos(10, 64, -5);

    private static void assertSteps(BranchNode branch) {
        for (int i = 1; i < branch.getBlockCount(); i++) {
            BlockPos a = branch.getPositionAtOffset(i - 1), b = branch.getPositionAtOffset(i);
            assertTrue(Math.abs(a.getX() - b.getX()) <= 1 && Math.abs(a.getY() - b.getY()) <= 1
                    && Math.abs(a.getZ() - b.getZ()) <= 1, a + " to " + b);
        }
    }

    @Test
    void blockCountIsTheChebyshevDistancePlusOne() {
        // For delta (3, 5, 1) the largest axis is 5, so the count is 5 + 1 = 6. A negative delta
        // gives the same count, and a zero-length branch still spans 1 block.
        assertEquals(6, new BranchNode(START, START.offset(3, 5, 1), 1, 1, 1).getBlockCount());
        assertEquals(6, new BranchNode(START, START.offset(-3, -5, 1), 1, 1, 1).getBlockCount());
        assertEquals(1, new BranchNode(START, START, 1, 1, 1).getBlockCount());
    }

    @Test
    void straightBranchesReachTheirEndInEveryDirection() {
        for (BlockPos delta : List.of(new BlockPos(3, 0, 0), new BlockPos(-3, 0, 0), new BlockPos(0, 4, 0),
                new BlockPos(0, -4, 0), new BlockPos(0, 0, 5), new BlockPos(0, 0, -5),
                new BlockPos(4, -2, -1), new BlockPos(-7, 3, 2))) {
            BlockPos end = START.offset(delta.getX(), delta.getY(), delta.getZ());
            BranchNode branch = new BranchNode(START, end, 2, 1, 1);
            assertEquals(START, branch.getPositionAtOffset(0));
            assertEquals(end, branch.getPositionAtOffset(branch.getBlockCount() - 1), "towards " + delta);
            // An offset past the last block is expected to stay at the end position instead of
            // running on.
            assertEquals(end, branch.getPositionAtOffset(branch.getBlockCount() + 3));
            assertSteps(branch);
        }
    }

    @Test
    void radiusTapersQuicklyAndNeverDropsBelowHalfABlock() {
        // The radius goes from 4 at offset 0 to 1 at offset 8. At the midpoint it is expected to
        // be 1 + 3/7, about 1.43. A straight line would give 2.5 there, so the taper is
        // front-loaded.
        BranchNode branch = new BranchNode(START, START.above(8), 4, 1, 0);
        assertEquals(4f, branch.getRadiusAtOffset(0));
        assertEquals(1f + 3f / 7f, branch.getRadiusAtOffset(4), 1e-5);
        assertEquals(1f, branch.getRadiusAtOffset(8));
        for (int i = 1; i <= 8; i++) {
            assertTrue(branch.getRadiusAtOffset(i) < branch.getRadiusAtOffset(i - 1));
        }

        // A requested radius of 0.1 is expected to be raised to the 0.5 floor all along the
        // branch.
        BranchNode thin = new BranchNode(START, START.above(4), 0.1f, 0f, 1);
        assertEquals(0.5f, thin.getRadiusAtOffset(0));
        assertEquals(0.5f, thin.getRadiusAtOffset(2));
    }

    @Test
    void curvedBranchesEndAtTheRoundedCurveEndOneBlockAtATime() {
        // Tries nine angles, 0, 0.7, and so on up to 5.6, all below 2π.
        for (double angle = 0; angle < 2 * Math.PI; angle += 0.7) {
            CurvedBranchNode branch = new CurvedBranchNode(START, angle, 9.0, 6.0,
                    CurvedBranchNode.DEFAULT_CURVE_A, 2, 0.5f, 1);
            // The expected end rounds each horizontal part on its own. For angle 0.7, cos gives
            // 6.88 and rounds to 7, sin gives 5.80 and rounds to 6, so the offset is (7, 6, 6).
            BlockPos end = START.offset((int) Math.round(Math.cos(angle) * 9.0), 6, (int) Math.round(Math.sin(angle) * 9.0));
            assertEquals(START, branch.getPositionAtOffset(0));
            assertEquals(end, branch.getEndPos());
            assertEquals(end, branch.getPositionAtOffset(branch.getBlockCount() - 1));
            assertSteps(branch);
        }
    }
}

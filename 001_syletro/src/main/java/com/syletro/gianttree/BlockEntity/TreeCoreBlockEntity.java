/*
 * Holds the persistent growth state of a tree core block and round-trips it through the block's
 * saved data under fixed string keys. After construction and after every load, rebuildGrowther
 * asks GrowtherFactory for a Growther built from this entity and most of its fields. The setters
 * only store the value and call setChanged; they never rebuild the Growther, which keeps the
 * values passed at its last rebuild along with a reference to this entity.
 */
package com.syletro.gianttree.BlockEntity;

import com.syletro.gianttree.Growth.Growther;
import com.syletro.gianttree.Growth.GrowtherFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class TreeCoreBlockEntity extends BlockEntity {

    /**
     * Each initial value here matches the fallback used in loadAdditional, so a key missing from
     * saved data gives the same state as a freshly placed block.
     */
    private int saplingCount = 1;
    private long randomSeed = 0;
    private long growthStage = 0;
    private String saplingId = "minecraft:oak_sapling";
    private String leafId = "";
    private String phase = "BRANCH";
    /**
     * Starts as an empty array rather than null, and the loader keeps that rule when the key is
     * absent.
     */
    private int[] branchPath = new int[0];
    private int blockOffset = 0;
    private int sliceRow = 0;

    private Growther growther;

    /**
     * Builds a Growther at once from the default field values; loadAdditional replaces it when
     * saved data is read.
     */
    public TreeCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TREE_HEART, pos, state);
        rebuildGrowther();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Reads each key with its fallback, for example sapling_count absent gives 1 and phase
        // absent gives BRANCH.
        saplingCount = input.getIntOr("sapling_count", 1);
        randomSeed = input.getLongOr("random_seed", 0);
        growthStage = input.getLongOr("growth_stage", 0);
        saplingId = input.getStringOr("sapling_id", "minecraft:oak_sapling");
        leafId = input.getStringOr("leaf_id", "");
        phase = input.getStringOr("phase", "BRANCH");
        // getIntArray yields an Optional, so a missing array becomes an empty one instead of null.
        branchPath = input.getIntArray("branch_path").orElse(new int[0]);
        blockOffset = input.getIntOr("block_offset", 0);
        sliceRow = input.getIntOr("slice_row", 0);
        // Required because the Growther made in the constructor saw only the defaults, not the
        // values just loaded.
        rebuildGrowther();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("sapling_count", saplingCount);
        output.putLong("random_seed", randomSeed);
        output.putLong("growth_stage", growthStage);
        output.putString("sapling_id", saplingId);
        output.putString("leaf_id", leafId);
        output.putString("phase", phase);
        output.putIntArray("branch_path", branchPath);
        output.putInt("block_offset", blockOffset);
        output.putInt("slice_row", sliceRow);
    }

    /**
     * Passes this entity plus the sapling id, count, seed, stage, phase, branch path and block
     * offset; leafId and sliceRow are not among the arguments.
     */
    public void rebuildGrowther() {
        this.growther = GrowtherFactory.create(this, saplingId, saplingCount, randomSeed, growthStage, phase, branchPath, blockOffset);
    }

    public Growther getGrowther() {
        return this.growther;
    }

    public int getSaplingCount() {
        return saplingCount;
    }

    /**
     * setChanged marks the entity so its data gets saved; the Growther is not rebuilt here.
     */
    public void setSaplingCount(int count) {
        this.saplingCount = count;
        this.setChanged();
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    public void setRandomSeed(long seed) {
        this.randomSeed = seed;
        this.setChanged();
    }

    public long getGrowthStage() {
        return growthStage;
    }

    public void setGrowthStage(long stage) {
        this.growthStage = stage;
        this.setChanged();
    }

    public String getSaplingId() {
        return saplingId;
    }

    public void setSaplingId(String id) {
        this.saplingId = id;
        this.setChanged();
    }

    public String getLeafId() { return leafId; }
    public void setLeafId(String id) { this.leafId = id; this.setChanged(); }

    public String getPhase() { return phase; }
    public void setPhase(String phase) { this.phase = phase; this.setChanged(); }

    /**
     * Returns the stored array itself, and setBranchPath stores the given array without copying,
     * so writes into it change this entity without calling setChanged.
     */
    public int[] getBranchPath() { return branchPath; }
    public void setBranchPath(int[] path) { this.branchPath = path; this.setChanged(); }

    public int getBlockOffset() { return blockOffset; }
    public void setBlockOffset(int offset) { this.blockOffset = offset; this.setChanged(); }

    public int getSliceRow() { return sliceRow; }
    public void setSliceRow(int row) { this.sliceRow = row; this.setChanged(); }
}

/*
 * Keeps one tree core's growth state (sapling id and count, seed, stage, phase name, branch path
 * and offsets), saves and loads it with the block entity, and builds a Growther from it through
 * GrowtherFactory. The Growther is rebuilt in the constructor, after loading and on an explicit
 * rebuildGrowther call; setters only store the value and mark the entity changed.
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
     * Each default here equals the fallback used in loadAdditional, so a missing key restores the
     * same value a fresh entity has.
     */
    private int saplingCount = 1;
    private long randomSeed = 0L;
    private long growthStage = 0L;
    private String saplingId = "minecraft:oak_sapling";
    private String leafId = "";
    private String phase = "BRANCH";
    private int[] branchPath = new int[0];
    /**
     * blockOffset is passed to the factory, but sliceRow and leafId are only stored, saved and
     * loaded.
     */
    private int blockOffset = 0;
    private int sliceRow = 0;
    private Growther growther;

    public TreeCoreBlockEntity(BlockPos worldPosition, BlockState blockState) {
        // TREE_HEART.get() needs block entity types to be registered; the Growther built here uses
        // the defaults and is replaced when saved data is loaded.
        super(ModBlockEntities.TREE_HEART.get(), worldPosition, blockState);
        rebuildGrowther();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        saplingCount = input.getIntOr("sapling_count", 1);
        randomSeed = input.getLongOr("random_seed", 0L);
        growthStage = input.getLongOr("growth_stage", 0L);
        saplingId = input.getStringOr("sapling_id", "minecraft:oak_sapling");
        leafId = input.getStringOr("leaf_id", "");
        phase = input.getStringOr("phase", "BRANCH");
        // A missing "branch_path" gives a new empty array rather than null.
        branchPath = input.getIntArray("branch_path").orElse(new int[0]);
        blockOffset = input.getIntOr("block_offset", 0);
        sliceRow = input.getIntOr("slice_row", 0);
        // Rebuilding comes after every field is read, so the factory receives the loaded values
        // instead of the constructor defaults.
        rebuildGrowther();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // These keys must match the ones read in loadAdditional or the value falls back to its
        // default on reload.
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

    public void rebuildGrowther() {
        // Passes the current field values; a setter change reaches a new Growther only after this
        // is called again.
        growther = GrowtherFactory.create(this, saplingId, saplingCount, randomSeed, growthStage, phase, branchPath, blockOffset);
    }

    public Growther getGrowther() {
        return growther;
    }

    public int getSaplingCount() {
        return saplingCount;
    }

    /**
     * Every setter calls setChanged so the block entity's new state is saved with the chunk.
     */
    public void setSaplingCount(int count) {
        this.saplingCount = count;
        setChanged();
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    public void setRandomSeed(long seed) {
        this.randomSeed = seed;
        setChanged();
    }

    public long getGrowthStage() {
        return growthStage;
    }

    public void setGrowthStage(long stage) {
        this.growthStage = stage;
        setChanged();
    }

    public String getSaplingId() {
        return saplingId;
    }

    public void setSaplingId(String id) {
        this.saplingId = id;
        setChanged();
    }

    public String getLeafId() {
        return leafId;
    }

    public void setLeafId(String id) {
        this.leafId = id;
        setChanged();
    }

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
        setChanged();
    }

    public int[] getBranchPath() {
        // Returns the stored array itself, so changing its elements does not call setChanged.
        return branchPath;
    }

    public void setBranchPath(int[] path) {
        this.branchPath = path;
        setChanged();
    }

    public int getBlockOffset() {
        return blockOffset;
    }

    public void setBlockOffset(int offset) {
        this.blockOffset = offset;
        setChanged();
    }

    public int getSliceRow() {
        return sliceRow;
    }

    public void setSliceRow(int row) {
        this.sliceRow = row;
        setChanged();
    }
}

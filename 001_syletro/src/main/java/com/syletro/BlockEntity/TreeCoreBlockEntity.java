/*
 * Holds one tree core's growth state and saves it under fixed keys in saveAdditional, then reads
 * it back in loadAdditional. A Growther is built from that state by GrowtherFactory when the
 * entity is constructed and again after each load. The setters mark the entity changed so the new
 * values are saved, but they do not rebuild the growther, so callers must call rebuildGrowther for
 * a change to reach it.
 */
package com.syletro.BlockEntity;

import com.syletro.Growth.Growther;
import com.syletro.Growth.GrowtherFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class TreeCoreBlockEntity extends BlockEntity {
    private int saplingCount = 1;
    private long randomSeed = 0;
    private long growthStage = 0;
    private String saplingId = "minecraft:oak_sapling";
    private String phase = "BRANCH";
    private int[] branchPath = new int[0];
    private int blockOffset = 0;

    private Growther growther;

    public TreeCoreBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.TREE_HEART, worldPosition, blockState);
        // Built from the field initialisers, so an entity that is never loaded still gets whatever
        // the factory returns for the default oak sapling state.
        rebuildGrowther();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Each fallback equals the matching field initialiser, so a missing key leaves the same
        // value a new entity has.
        this.saplingCount = input.getIntOr("sapling_count", 1);
        this.randomSeed = input.getLongOr("random_seed", 0);
        this.growthStage = input.getLongOr("growth_stage", 0);
        this.saplingId = input.getStringOr("sapling_id", "minecraft:oak_sapling");
        this.phase = input.getStringOr("phase", "BRANCH");
        // A missing array becomes an empty one, so branchPath is never null after a load.
        this.branchPath = input.getIntArray("branch_path").orElse(new int[0]);
        this.blockOffset = input.getIntOr("block_offset", 0);
        // This runs after every field is read, so the factory sees the loaded values rather than
        // the constructor defaults.
        rebuildGrowther();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("sapling_count", saplingCount);
        output.putLong("random_seed", randomSeed);
        output.putLong("growth_stage", growthStage);
        output.putString("sapling_id", saplingId);
        output.putString("phase", phase);
        output.putIntArray("branch_path", branchPath);
        // These keys must match the ones read in loadAdditional, or the value resets to its
        // default on the next load.
        output.putInt("block_offset", blockOffset);
    }

    /**
     * Replaces any earlier growther, and passes this entity together with the current field
     * values.
     */
    public void rebuildGrowther() {
        this.growther = GrowtherFactory.create(this, saplingId, saplingCount, randomSeed, growthStage,
                phase, branchPath, blockOffset);
    }

    public Growther getGrowther() {
        return growther;
    }

    public int getSaplingCount() { return saplingCount; }
    /**
     * setChanged only marks the entity for saving. The growther keeps its old count until
     * rebuildGrowther is called.
     */
    public void setSaplingCount(int count) { this.saplingCount = count; setChanged(); }

    public long getRandomSeed() { return randomSeed; }
    public void setRandomSeed(long seed) { this.randomSeed = seed; setChanged(); }

    public long getGrowthStage() { return growthStage; }
    public void setGrowthStage(long stage) { this.growthStage = stage; setChanged(); }

    public String getSaplingId() { return saplingId; }
    public void setSaplingId(String id) { this.saplingId = id; setChanged(); }

    public String getPhase() { return phase; }
    public void setPhase(String phase) { this.phase = phase; setChanged(); }

    public int[] getBranchPath() { return branchPath; }
    /**
     * The stored array is the caller's own array, and getBranchPath returns it uncopied, so later
     * edits made through either reference bypass setChanged.
     */
    public void setBranchPath(int[] path) { this.branchPath = path; setChanged(); }

    public int getBlockOffset() { return blockOffset; }
    public void setBlockOffset(int offset) { this.blockOffset = offset; setChanged(); }
}

// Stand-in for Minecraft: what cave vines and their plant share.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public interface CaveVines {
    Property<Boolean> BERRIES = new Property<>("berries");
}

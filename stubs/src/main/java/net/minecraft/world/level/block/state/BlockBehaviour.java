// Stand-in for Minecraft: what blocks share, and the properties a block is made with.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Whether the block is solid, so that a vine can cling to it. */
    public boolean hasCollision() {
        return properties.hasCollision;
    }

    public static class Properties {
        float strength;
        boolean canOcclude = true;
        boolean hasCollision = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float strength) {
            this.strength = strength;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }
    }
}

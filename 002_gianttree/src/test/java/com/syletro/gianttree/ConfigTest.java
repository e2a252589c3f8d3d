/*
 * Tests how the mod reads, merges and writes back its JSON config, and how the result steers
 * growth. Each test writes the file through TreeWorld.useConfig, which deletes the file, writes
 * the given text and calls Config.reload. It then checks the settings in memory and, through
 * savedSaplings, what the mod wrote back to disk. The @AfterEach hook deletes the file again, so
 * each test starts from the defaults. The static block adds the othermod blocks to the block
 * registry before any test runs, so ids such as red_log can resolve.
 */
package com.syletro.gianttree;

import static com.syletro.gianttree.TreeWorld.CORE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.syletro.gianttree.Config.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    static {
        // Blocks another mod would add.
        for (String name : List.of("red_log", "red_leaves", "blue_log")) {
            // This runs once, when the class loads. Registering the same id twice throws
            // IllegalStateException in Registry.register, so this must not move into a per-test
            // method.
            BuiltInRegistries.BLOCK.register(Identifier.fromNamespaceAndPath("othermod", name),
                    new Block(BlockBehaviour.Properties.of()));
        }
    }

    /**
     * Keeps the list order, because the assertions compare whole ordered lists and not sets.
     */
    private static List<String> saplings(List<Config.TreeBlocks> trees) {
        return trees.stream().map(tree -> tree.saplingId).toList();
    }

    /**
     * Reads the file from disk rather than from Config, so the test sees what the mod actually
     * wrote. Gson throws if treeBlocks or a saplingId is missing.
     */
    private static List<String> savedSaplings() throws IOException {
        List<String> saplings = new ArrayList<>();
        for (JsonElement tree : JsonParser.parseString(Files.readString(TreeWorld.CONFIG_FILE))
                .getAsJsonObject().getAsJsonArray("treeBlocks")) {
            saplings.add(tree.getAsJsonObject().get("saplingId").getAsString());
        }
        return saplings;
    }

    @AfterEach
    void backToTheDefaults() {
        TreeWorld.useConfig(null);
    }

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws IOException {
        // With no file present, the reload is expected to create it from the defaults, which the
        // next lines check.
        TreeWorld.useConfig(null);

        List<String> defaults = saplings(Config.getDefaultConfig().getTreeBlocks());
        assertEquals(12, defaults.size());
        assertEquals(defaults, savedSaplings());
        assertEquals(defaults, saplings(Config.getInstance().getTreeBlocks()));
    }

    @Test
    void aUsersFileIsReadLenientlyAndGetsTheMissingDefaults() throws IOException {
        // The user's file is irregular on purpose: one leaveId is a plain string, another is an
        // array holding a null, and red_log has no namespace.
        TreeWorld.useConfig("""
                {"treeBlocks": [
                  {"saplingId": "minecraft:oak_sapling", "logId": "minecraft:birch_log", "leaveId": "minecraft:birch_leaves"},
                  {"saplingId": "othermod:red_sapling", "logId": "red_log", "leaveId": [null, "red_leaves"],
                   "growtherId": "jungle_growther"}
                ], "maxSaplingCount": 50}
                """);
        Config config = Config.getInstance();
        Config.TreeBlocks oak = config.getTreeBlocks().get(0);
        Config.TreeBlocks red = config.getTreeBlocks().get(1);

        // A single leaveId string is expected to become a one-element list.
        assertEquals(List.of("minecraft:birch_leaves"), oak.leaveId);
        // An entry without growtherId is expected to get simple_growther.
        assertEquals("simple_growther", oak.growtherId);
        // The null in the leaveId array is expected to be dropped.
        assertEquals(List.of("red_leaves"), red.leaveId);
        assertEquals("jungle_growther", config.findGrowtherId("othermod:red_sapling"));
        assertEquals(50, config.getMaxSaplingCount());

        List<String> expected = new ArrayList<>(List.of("minecraft:oak_sapling", "othermod:red_sapling"));
        // Expected: the two user entries, then defaults 1 through 11, 13 ids in all. The user's
        // oak entry takes the place of default 0.
        expected.addAll(saplings(Config.getDefaultConfig().getTreeBlocks()).subList(1, 12));
        assertEquals(expected, saplings(config.getTreeBlocks()));
        // The merged list is also expected to be written back to the file.
        assertEquals(expected, savedSaplings());

        // Trees follow the file: oak saplings now grow birch.
        assertEquals("minecraft:birch_log", TreeWorld.planted("minecraft:oak_sapling", 1, 0).grow(0).idAt(CORE));
    }

    @Test
    void aFileWithASyntaxErrorFallsBackToTheDefaults() {
        // The trailing comma after logId makes this invalid JSON. So oak should still grow oak
        // logs, not the birch the file names.
        TreeWorld.useConfig("""
                {"treeBlocks": [{"saplingId": "minecraft:oak_sapling", "logId": "minecraft:birch_log",}]}
                """);

        assertEquals(saplings(Config.getDefaultConfig().getTreeBlocks()), saplings(Config.getInstance().getTreeBlocks()));
        assertEquals("minecraft:oak_log", TreeWorld.planted("minecraft:oak_sapling", 1, 0).grow(0).idAt(CORE));
    }

    @Test
    void blockIdsResolveInTheSaplingsNamespaceAndFallBackToOak() {
        // red_log has no namespace, so it should resolve in the sapling's namespace and become
        // othermod:red_log. The ghost entry names a log that is not registered and minecraft:air
        // as leaves, and both should fall back to oak.
        TreeWorld.useConfig("""
                {"treeBlocks": [
                  {"saplingId": "othermod:red_sapling", "logId": "red_log", "leaveId": "red_leaves"},
                  {"saplingId": "othermod:ghost_sapling", "logId": "othermod:no_such_log", "leaveId": "minecraft:air"}
                ]}
                """);

        TreeWorld red = TreeWorld.planted("othermod:red_sapling", 1, 0).grow(0);
        assertEquals("othermod:red_log", red.idAt(CORE));
        assertTrue(red.count("othermod:red_leaves") > 0);

        TreeWorld ghost = TreeWorld.planted("othermod:ghost_sapling", 1, 0).grow(0);
        assertEquals("minecraft:oak_log", ghost.idAt(CORE));
        assertTrue(ghost.count("minecraft:oak_leaves") > 0);

        // Unlisted saplings: the log named after the sapling, else oak.
        TreeWorld blue = TreeWorld.planted("othermod:blue_sapling", 1, 0).grow(0);
        // blue_sapling is not listed, but othermod:blue_log was registered in the static block.
        // Shrub has no matching log, so it gets oak.
        assertEquals("othermod:blue_log", blue.idAt(CORE));
        assertTrue(blue.count("minecraft:oak_leaves") > 0);
        assertEquals("minecraft:oak_log", TreeWorld.planted("othermod:shrub", 1, 0).grow(0).idAt(CORE));
    }
}

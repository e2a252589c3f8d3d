/*
 * Manages the sapling-to-blocks table in giant-tree.json in the loader's config directory, cached
 * as one lazily created instance. load reads the file with Gson. If the file is missing, empty or
 * unparsable, it uses the built-in defaults. Otherwise it appends any default entry whose
 * saplingId is absent. In both cases it writes the result back. findGrowtherId and hasSapling look
 * up entries by saplingId, and a sapling with no entry gets "simple_growther".
 */
package com.syletro.Config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syletro.GiantTree;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class Config {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is resolved once, when the class loads.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("giant-tree.json");

    private List<TreeBlocks> treeBlocks = new ArrayList<>();
    /**
     * Gson builds Config through its no-argument constructor, so these initialisers survive for
     * any key the JSON omits. For example, a file without maxSaplingCount still yields 10000.
     */
    private int maxSaplingCount = 10000;

    private static Config instance;

    /**
     * The first call reads the file and also writes it. Later calls return the cached object until
     * reload replaces it.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static Config load() {
        Config config;
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                Type type = new TypeToken<Config>() {}.getType();
                // Gson returns null when the reader is already at its end, so an empty file takes
                // the same default path as a missing one.
                config = GSON.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                GiantTree.LOGGER.error("Failed to load config", e);
                // A read or parse failure is only logged and then treated as "no file", so the
                // save below overwrites the broken file with the defaults.
                config = null;
            }
        } else {
            config = null;
        }

        if (config == null) {
            config = getDefaultConfig();
        } else {
            mergeMissingEntries(config);
        }

        // Saving runs on every load, which rewrites the file in pretty-printed form. When merging
        // added entries, the file is written twice.
        save(config);
        return config;
    }

    /**
     * Entries are matched only by saplingId, so a user entry keeps its own logId, leaveId and
     * growtherId. Default entries that the user deleted come back. For example, a file listing
     * only oak gets the other 10 defaults appended after it, in default order.
     */
    private static void mergeMissingEntries(Config config) {
        Config defaults = getDefaultConfig();
        boolean changed = false;

        for (TreeBlocks defaultTree : defaults.treeBlocks) {
            boolean found = false;
            for (TreeBlocks existingTree : config.treeBlocks) {
                // The call is made on the default's id, which is never null, so a user entry with
                // a missing saplingId simply fails to match.
                if (defaultTree.saplingId.equals(existingTree.saplingId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                config.treeBlocks.add(defaultTree);
                changed = true;
                GiantTree.LOGGER.info("Added missing config entry for sapling: {}", defaultTree.saplingId);
            }
        }

        if (changed) {
            save(config);
        }
    }

    /**
     * The parent directory is created first, so a fresh config folder works. IO errors are logged
     * and not thrown, so the caller cannot tell that the save failed.
     */
    public static void save(Config config) {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException e) {
            GiantTree.LOGGER.error("Failed to save config", e);
        }
    }

    public static void reload() {
        // Code that kept the old instance goes on reading stale values, because only later
        // getInstance calls see the new object.
        instance = load();
    }

    /**
     * Builds 11 entries. Only jungle, azalea and flowering azalea name a growther, so every other
     * entry keeps the "simple_growther" field default. Both azalea entries use oak_log as their
     * log.
     */
    public static Config getDefaultConfig() {
        Config config = new Config();

        TreeBlocks oak = new TreeBlocks();
        oak.saplingId = "minecraft:oak_sapling";
        oak.logId = "minecraft:oak_log";
        oak.leaveId = "minecraft:oak_leaves";
        config.treeBlocks.add(oak);

        TreeBlocks spruce = new TreeBlocks();
        spruce.saplingId = "minecraft:spruce_sapling";
        spruce.logId = "minecraft:spruce_log";
        spruce.leaveId = "minecraft:spruce_leaves";
        config.treeBlocks.add(spruce);

        TreeBlocks birch = new TreeBlocks();
        birch.saplingId = "minecraft:birch_sapling";
        birch.logId = "minecraft:birch_log";
        birch.leaveId = "minecraft:birch_leaves";
        config.treeBlocks.add(birch);

        TreeBlocks jungle = new TreeBlocks();
        jungle.saplingId = "minecraft:jungle_sapling";
        jungle.logId = "minecraft:jungle_log";
        jungle.leaveId = "minecraft:jungle_leaves";
        jungle.growtherId = "jungle_growther";
        config.treeBlocks.add(jungle);

        TreeBlocks acacia = new TreeBlocks();
        acacia.saplingId = "minecraft:acacia_sapling";
        acacia.logId = "minecraft:acacia_log";
        acacia.leaveId = "minecraft:acacia_leaves";
        config.treeBlocks.add(acacia);

        TreeBlocks cherry = new TreeBlocks();
        cherry.saplingId = "minecraft:cherry_sapling";
        cherry.logId = "minecraft:cherry_log";
        cherry.leaveId = "minecraft:cherry_leaves";
        config.treeBlocks.add(cherry);

        TreeBlocks darkOak = new TreeBlocks();
        darkOak.saplingId = "minecraft:dark_oak_sapling";
        darkOak.logId = "minecraft:dark_oak_log";
        darkOak.leaveId = "minecraft:dark_oak_leaves";
        config.treeBlocks.add(darkOak);

        TreeBlocks paleOak = new TreeBlocks();
        paleOak.saplingId = "minecraft:pale_oak_sapling";
        paleOak.logId = "minecraft:pale_oak_log";
        paleOak.leaveId = "minecraft:pale_oak_leaves";
        config.treeBlocks.add(paleOak);

        TreeBlocks azalea = new TreeBlocks();
        azalea.saplingId = "minecraft:azalea";
        azalea.logId = "minecraft:oak_log";
        azalea.leaveId = "minecraft:azalea_leaves";
        azalea.growtherId = "azalea_growther";
        config.treeBlocks.add(azalea);

        TreeBlocks floweringAzalea = new TreeBlocks();
        floweringAzalea.saplingId = "minecraft:flowering_azalea";
        floweringAzalea.logId = "minecraft:oak_log";
        floweringAzalea.leaveId = "minecraft:flowering_azalea_leaves";
        floweringAzalea.growtherId = "azalea_growther";
        config.treeBlocks.add(floweringAzalea);

        TreeBlocks mangrove = new TreeBlocks();
        mangrove.saplingId = "minecraft:mangrove_propagule";
        mangrove.logId = "minecraft:mangrove_log";
        mangrove.leaveId = "minecraft:mangrove_leaves";
        config.treeBlocks.add(mangrove);

        return config;
    }

    public List<TreeBlocks> getTreeBlocks() { return treeBlocks; }
    public int getMaxSaplingCount() { return maxSaplingCount; }

    /**
     * Returns the growtherId of the first entry whose saplingId matches. A null argument throws a
     * NullPointerException, because equals is called on it.
     */
    public String findGrowtherId(String saplingId) {
        for (TreeBlocks tree : treeBlocks) {
            if (saplingId.equals(tree.saplingId)) {
                return tree.growtherId;
            }
        }
        // This matches the TreeBlocks field default, so an unlisted sapling behaves like a listed
        // one that names no growther.
        return "simple_growther";
    }

    /**
     * Uses the same first-match rule as findGrowtherId. A sapling is known only if it has an
     * entry, even when that entry names no growther.
     */
    public boolean hasSapling(String saplingId) {
        for (TreeBlocks tree : treeBlocks) {
            if (saplingId.equals(tree.saplingId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gson maps these public fields to JSON keys of the same names, so renaming a field orphans
     * that key in existing files.
     */
    public static class TreeBlocks {
        public String saplingId;
        public String logId;
        public String leaveId;
        public String growtherId = "simple_growther";
    }
}

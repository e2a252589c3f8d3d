/*
 * Reads, completes and writes the mod's gianttree.json in the config directory, which maps sapling
 * ids to log, leaf and growther ids and holds a sapling count limit. getInstance loads once and
 * caches the result; reload replaces the cache. load parses the file with Gson, using a custom
 * reader for each TreeBlocks entry, falls back to built-in defaults when the file is absent or
 * fails to parse, appends default entries whose sapling id is missing, and then writes the result
 * back. Lookups by sapling id scan the list in order and use the first match.
 */
package com.syletro.gianttree.Config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syletro.gianttree.GiantTree;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.jspecify.annotations.Nullable;

public class Config {
    /**
     * The adapter only controls reading; entries are written with Gson's default field-by-field
     * form.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(TreeBlocks.class, new TreeBlocksDeserializer())
            .create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("gianttree.json");
    /**
     * Shared cache filled by getInstance and replaced by reload.
     */
    private static Config instance;

    private List<TreeBlocks> treeBlocks = new ArrayList<>();
    /**
     * Gson builds Config through this no-argument form, so a file without this key keeps 10000.
     */
    private int maxSaplingCount = 10000;

    public static Config getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static Config load() {
        Config config = null;

        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                Type type = new TypeToken<Config>() {}.getType();
                // An empty file parses to null and is then treated like a missing one.
                config = GSON.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                // After a read or parse error config stays null, so defaults are used and the save
                // below overwrites the file.
                GiantTree.LOGGER.error("Failed to load config", e);
            }
        }

        if (config == null) {
            config = getDefaultConfig();
        } else {
            // Merge: add any default blocks that are missing from existing config
            mergeMissingEntries(config);
        }

        // Always writing back means the first launch creates the file and merged entries appear in
        // it.
        save(config);
        return config;
    }

    /**
     * Entries are matched by saplingId alone, so an existing entry keeps its own log, leaf and
     * growther ids. Example: a file listing only the oak sapling gets the other 11 default entries
     * appended.
     */
    private static void mergeMissingEntries(Config config) {
        Config defaultConfig = getDefaultConfig();
        boolean changed = false;

        for (TreeBlocks defaultTree : defaultConfig.treeBlocks) {
            // Check if this sapling already exists in config
            boolean found = false;
            for (TreeBlocks existingTree : config.treeBlocks) {
                // The default id is never null, so a file entry with a null saplingId simply fails
                // to match.
                if (defaultTree.saplingId.equals(existingTree.saplingId)) {
                    found = true;
                    break;
                }
            }
            // If not found, add it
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
     * Parent directories are created first; the writer replaces any existing content, and failures
     * are logged, not thrown.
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
        instance = load();
    }

    /**
     * Builds a new instance on each call, so entries appended during a merge are not shared with
     * later defaults. Entries without a growtherId keep "simple_growther", and the leaf lists made
     * with List.of cannot be changed afterwards.
     */
    public static Config getDefaultConfig() {
        Config config = new Config();

        TreeBlocks oak = new TreeBlocks();
        oak.saplingId = "minecraft:oak_sapling";
        oak.logId = "minecraft:oak_log";
        oak.leaveId = List.of("minecraft:oak_leaves");
        config.treeBlocks.add(oak);

        TreeBlocks spruce = new TreeBlocks();
        spruce.saplingId = "minecraft:spruce_sapling";
        spruce.logId = "minecraft:spruce_log";
        spruce.leaveId = List.of("minecraft:spruce_leaves");
        config.treeBlocks.add(spruce);

        TreeBlocks birch = new TreeBlocks();
        birch.saplingId = "minecraft:birch_sapling";
        birch.logId = "minecraft:birch_log";
        birch.leaveId = List.of("minecraft:birch_leaves");
        config.treeBlocks.add(birch);

        TreeBlocks jungle = new TreeBlocks();
        jungle.saplingId = "minecraft:jungle_sapling";
        jungle.logId = "minecraft:jungle_log";
        jungle.leaveId = List.of("minecraft:jungle_leaves");
        jungle.growtherId = "jungle_growther";
        config.treeBlocks.add(jungle);

        TreeBlocks acacia = new TreeBlocks();
        acacia.saplingId = "minecraft:acacia_sapling";
        acacia.logId = "minecraft:acacia_log";
        acacia.leaveId = List.of("minecraft:acacia_leaves");
        config.treeBlocks.add(acacia);

        TreeBlocks cherry = new TreeBlocks();
        cherry.saplingId = "minecraft:cherry_sapling";
        cherry.logId = "minecraft:cherry_log";
        cherry.leaveId = List.of("minecraft:cherry_leaves");
        config.treeBlocks.add(cherry);

        TreeBlocks darkOak = new TreeBlocks();
        darkOak.saplingId = "minecraft:dark_oak_sapling";
        darkOak.logId = "minecraft:dark_oak_log";
        darkOak.leaveId = List.of("minecraft:dark_oak_leaves");
        config.treeBlocks.add(darkOak);

        TreeBlocks paleOak = new TreeBlocks();
        paleOak.saplingId = "minecraft:pale_oak_sapling";
        paleOak.logId = "minecraft:pale_oak_log";
        paleOak.leaveId = List.of("minecraft:pale_oak_leaves");
        config.treeBlocks.add(paleOak);

        TreeBlocks poplar = new TreeBlocks();
        poplar.saplingId = "minecraft:poplar_sapling";
        poplar.logId = "minecraft:poplar_log";
        // One sapling may list several leaf ids.
        poplar.leaveId = List.of("minecraft:red_poplar_leaves", "minecraft:orange_poplar_leaves", "minecraft:yellow_poplar_leaves");
        poplar.growtherId = "poplar_growther";
        config.treeBlocks.add(poplar);

        TreeBlocks azalea = new TreeBlocks();
        azalea.saplingId = "minecraft:azalea";
        // Both azalea entries use the oak log.
        azalea.logId = "minecraft:oak_log";
        azalea.leaveId = List.of("minecraft:azalea_leaves");
        azalea.growtherId = "azalea_growther";
        config.treeBlocks.add(azalea);

        TreeBlocks floweringAzalea = new TreeBlocks();
        floweringAzalea.saplingId = "minecraft:flowering_azalea";
        floweringAzalea.logId = "minecraft:oak_log";
        floweringAzalea.leaveId = List.of("minecraft:flowering_azalea_leaves");
        floweringAzalea.growtherId = "azalea_growther";
        config.treeBlocks.add(floweringAzalea);

        TreeBlocks mangrove = new TreeBlocks();
        mangrove.saplingId = "minecraft:mangrove_propagule";
        mangrove.logId = "minecraft:mangrove_log";
        mangrove.leaveId = List.of("minecraft:mangrove_leaves");
        config.treeBlocks.add(mangrove);

        return config;
    }

    public List<TreeBlocks> getTreeBlocks() {
        return treeBlocks;
    }

    public int getMaxSaplingCount() {
        return maxSaplingCount;
    }

    /**
     * Returns the first matching entry's growtherId, or "simple_growther" when none matches; for
     * example "minecraft:jungle_sapling" gives "jungle_growther". saplingId must not be null
     * because equals is called on it.
     */
    public String findGrowtherId(String saplingId) {
        for (TreeBlocks tb : treeBlocks) {
            if (saplingId.equals(tb.saplingId)) {
                return tb.growtherId;
            }
        }
        return "simple_growther";
    }

    /**
     * Uses the same first-match scan as findGrowtherId; saplingId must not be null.
     */
    public boolean hasSapling(String saplingId) {
        for (TreeBlocks tb : treeBlocks) {
            if (saplingId.equals(tb.saplingId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field names are the JSON keys, and leaveId may hold several leaf ids.
     */
    public static class TreeBlocks {
        public String saplingId;
        public String logId;
        public List<String> leaveId = new ArrayList<>();
        public String growtherId = "simple_growther";
    }

    private static class TreeBlocksDeserializer implements JsonDeserializer<TreeBlocks> {
        @Override
        public TreeBlocks deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Each entry must be a JSON object for getAsJsonObject to succeed.
            var obj = json.getAsJsonObject();
            var tree = new TreeBlocks();
            tree.saplingId = readString(obj, "saplingId", null);
            tree.logId = readString(obj, "logId", null);
            // A missing or null growtherId falls back to "simple_growther", the same value a new
            // entry gets.
            tree.growtherId = readString(obj, "growtherId", "simple_growther");

            var leave = obj.get("leaveId");
            if (leave != null && !leave.isJsonNull()) {
                if (leave.isJsonArray()) {
                    for (var el : leave.getAsJsonArray()) {
                        // Null array elements are skipped, so ["a", null] yields one leaf id.
                        if (el != null && !el.isJsonNull()) {
                            tree.leaveId.add(el.getAsString());
                        }
                    }
                } else {
                    // A single string is accepted too, so "leaveId": "minecraft:oak_leaves"
                    // becomes a one-element list.
                    tree.leaveId.add(leave.getAsString());
                }
            }
            return tree;
        }

        private static @Nullable String readString(
                JsonObject obj,
                String key,
                @Nullable String fallback
        ) {
            var element = obj.get(key);
            // Missing and JSON null both give the fallback; a number is returned as its text, for
            // example 5 becomes "5".
            return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
        }
    }
}

/*
 * Loads, repairs and saves the mod's JSON settings file in the loader's config directory, and
 * answers lookups by sapling id. getInstance lazily loads one shared Config. load reads the file
 * with Gson, falls back to the built-in defaults when the file is missing or unreadable, otherwise
 * appends any default sapling entries the file lacks, and then writes the result back. Each
 * TreeBlocks entry ties a sapling id to a log id, a list of leaf ids and a growther id, and a
 * custom deserializer lets the leaf ids be one string or an array.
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

import org.jspecify.annotations.Nullable;

public class Config {

    /**
     * The adapter is only a JsonDeserializer, so it affects reading alone; writing uses Gson's
     * reflective form, which always emits leaveId as an array.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(TreeBlocks.class, new TreeBlocksDeserializer())
            .create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("giant-tree.json");

    /**
     * Set on the first getInstance call and replaced by reload.
     */
    private static Config instance;

    private List<TreeBlocks> treeBlocks = new ArrayList<>();
    /**
     * Gson starts from the public no-argument constructor, so a file without this key keeps 10000
     * and one without treeBlocks keeps an empty list.
     */
    private int maxSaplingCount = 10000;

    public Config() {
    }

    /**
     * The first call performs a full load, which also writes the file back to disk.
     */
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
                // Gson returns null for an empty document, so an empty file ends in the defaults,
                // the same as a missing one.
                config = GSON.fromJson(reader, type);
            } catch (IOException | JsonParseException e) {
                // The error is logged and loading continues with defaults; the unreadable file is
                // then overwritten by the save below.
                GiantTree.LOGGER.error("Failed to load config", e);
            }
        }
        if (config == null) {
            config = getDefaultConfig();
        } else {
            // Entries the user already has are kept as written; only absent sapling ids are added.
            mergeMissingEntries(config);
        }
        // Runs on every load, so the file is always rewritten in pretty-printed form, and when
        // entries were merged it is written twice.
        save(config);
        return config;
    }

    /**
     * Matches on saplingId only, so an existing entry with a different log or growther is left
     * alone. For example, a file listing only the oak sapling gets the other 11 default entries
     * appended. The default id is the receiver of equals, so an entry whose saplingId is null
     * never matches and causes no error.
     */
    private static void mergeMissingEntries(Config config) {
        Config defaultConfig = getDefaultConfig();
        boolean changed = false;
        for (TreeBlocks defaultTree : defaultConfig.treeBlocks) {
            boolean found = false;
            for (TreeBlocks existingTree : config.treeBlocks) {
                if (defaultTree.saplingId.equals(existingTree.saplingId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Appended at the end, in the order the defaults are declared.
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
     * I/O failures are logged, not thrown, so callers cannot tell whether the write succeeded.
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

    /**
     * Callers holding the previous Config keep its old values; only later getInstance calls see
     * the new one.
     */
    public static void reload() {
        instance = load();
    }

    /**
     * Builds a new object on each call with 12 entries; entries that do not set growtherId keep
     * simple_growther from the field initializer.
     */
    public static Config getDefaultConfig() {
        Config config = new Config();

        TreeBlocks oak = new TreeBlocks();
        oak.saplingId = "minecraft:oak_sapling";
        oak.logId = "minecraft:oak_log";
        // List.of lists are unmodifiable, so leaf lists of default entries cannot be added to,
        // unlike those built by the deserializer.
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
        poplar.leaveId = List.of("minecraft:red_poplar_leaves", "minecraft:orange_poplar_leaves", "minecraft:yellow_poplar_leaves");
        poplar.growtherId = "poplar_growther";
        config.treeBlocks.add(poplar);

        TreeBlocks azalea = new TreeBlocks();
        // Both azalea entries use the oak log and share azalea_growther.
        azalea.saplingId = "minecraft:azalea";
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
     * Returns the growther of the first entry whose sapling id matches, or simple_growther when
     * none does; saplingId must be non-null because it is the receiver of equals.
     */
    public String findGrowtherId(String saplingId) {
        for (TreeBlocks tree : treeBlocks) {
            if (saplingId.equals(tree.saplingId)) {
                return tree.growtherId;
            }
        }
        return "simple_growther";
    }

    /**
     * Uses the same linear scan and matching rule as findGrowtherId.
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
     * Public fields map directly to JSON keys of the same names when the file is written.
     */
    public static class TreeBlocks {
        public String saplingId;
        public String logId;
        public List<String> leaveId = new ArrayList<>();
        public String growtherId = "simple_growther";

        public TreeBlocks() {
        }
    }

    private static class TreeBlocksDeserializer implements JsonDeserializer<TreeBlocks> {
        @Override
        public TreeBlocks deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            TreeBlocks tree = new TreeBlocks();
            // A missing or JSON-null saplingId or logId stays null, while growtherId falls back to
            // simple_growther.
            tree.saplingId = readString(obj, "saplingId", null);
            tree.logId = readString(obj, "logId", null);
            tree.growtherId = readString(obj, "growtherId", "simple_growther");

            // Accepts a single string or an array: "minecraft:oak_leaves" gives a one-element
            // list, and ["a", null, "b"] gives [a, b] because null elements are skipped.
            JsonElement leave = obj.get("leaveId");
            if (leave != null && !leave.isJsonNull()) {
                if (leave.isJsonArray()) {
                    for (JsonElement element : leave.getAsJsonArray()) {
                        if (element != null && !element.isJsonNull()) {
                            tree.leaveId.add(element.getAsString());
                        }
                    }
                } else {
                    tree.leaveId.add(leave.getAsString());
                }
            }

            return tree;
        }

        /**
         * Returns the fallback when the key is absent or holds JSON null; otherwise the element's
         * string form.
         */
        private static @Nullable String readString(JsonObject obj, String key, @Nullable String fallback) {
            JsonElement element = obj.get(key);
            return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
        }
    }
}

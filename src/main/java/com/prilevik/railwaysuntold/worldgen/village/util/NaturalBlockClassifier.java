/*
 * Decides whether a block state counts as "natural" by running a fixed cascade of checks and
 * returning true on the first one that matches. The checks run in this order: an exact set of
 * vanilla blocks, any non-empty fluid, the mod's own track, girder and facade blocks, a fixed
 * vanilla tag list, a scan of every tag name for ore, log and stone patterns, and finally rules
 * based on the block's registry id. The id rules first look for the whole words "ore" or "log",
 * then hand off to a table for the id's namespace. All lookup tables are static, built once at
 * class load and only read afterwards, so the class keeps no per-call state.
 */
package com.prilevik.railwaysuntold.worldgen.village.util;

import com.prilevik.railwaysuntold.worldgen.backend.TrackBackends;
import com.prilevik.railwaysuntold.worldgen.integration.create.util.CreateTrackUtil;
import com.prilevik.railwaysuntold.worldgen.placement.support.SupportConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared classifier for determining if a block is a "natural" terrain block.
 */
public final class NaturalBlockClassifier {
    /**
     * The private constructor stops instantiation; every member is static and is reached through
     * isNaturalBlock.
     */
    private NaturalBlockClassifier() {}

    // ========================================================================
    // Vanilla Minecraft Natural Blocks
    // ========================================================================

    private static final Set<Block> NATURAL_BLOCKS = new HashSet<>();
    static {
        // Filled once by this static initializer and never written to after that, so concurrent
        // reads after class load see a fixed set. Membership means "natural" whatever the block
        // is, and the set includes placed blocks such as chests, torches and cobwebs, not only
        // terrain.
        NATURAL_BLOCKS.add(Blocks.AIR);
        NATURAL_BLOCKS.add(Blocks.CAVE_AIR);
        NATURAL_BLOCKS.add(Blocks.VOID_AIR);
        // Water and lava are listed here even though any fluid is also accepted later; the set
        // lookup simply answers first.
        NATURAL_BLOCKS.add(Blocks.WATER);
        NATURAL_BLOCKS.add(Blocks.LAVA);
        NATURAL_BLOCKS.add(Blocks.BUBBLE_COLUMN);
        NATURAL_BLOCKS.add(Blocks.MAGMA_BLOCK);
        NATURAL_BLOCKS.add(Blocks.OBSIDIAN);
        NATURAL_BLOCKS.add(Blocks.NETHERRACK);
        NATURAL_BLOCKS.add(Blocks.CRYING_OBSIDIAN);
        NATURAL_BLOCKS.add(Blocks.BLACKSTONE);
        NATURAL_BLOCKS.add(Blocks.BASALT);
        NATURAL_BLOCKS.add(Blocks.SOUL_SAND);
        NATURAL_BLOCKS.add(Blocks.SOUL_SOIL);
        NATURAL_BLOCKS.add(Blocks.GRASS_BLOCK);
        NATURAL_BLOCKS.add(Blocks.DIRT);
        NATURAL_BLOCKS.add(Blocks.COARSE_DIRT);
        NATURAL_BLOCKS.add(Blocks.ROOTED_DIRT);
        NATURAL_BLOCKS.add(Blocks.DIRT_PATH);
        NATURAL_BLOCKS.add(Blocks.PODZOL);
        NATURAL_BLOCKS.add(Blocks.MYCELIUM);
        NATURAL_BLOCKS.add(Blocks.STONE);
        NATURAL_BLOCKS.add(Blocks.INFESTED_STONE);
        NATURAL_BLOCKS.add(Blocks.DEEPSLATE);
        NATURAL_BLOCKS.add(Blocks.GRANITE);
        NATURAL_BLOCKS.add(Blocks.DIORITE);
        NATURAL_BLOCKS.add(Blocks.ANDESITE);
        NATURAL_BLOCKS.add(Blocks.TUFF);
        NATURAL_BLOCKS.add(Blocks.CALCITE);
        NATURAL_BLOCKS.add(Blocks.BEDROCK);
        NATURAL_BLOCKS.add(Blocks.SAND);
        NATURAL_BLOCKS.add(Blocks.RED_SAND);
        NATURAL_BLOCKS.add(Blocks.GRAVEL);
        NATURAL_BLOCKS.add(Blocks.CLAY);
        NATURAL_BLOCKS.add(Blocks.MUD);
        NATURAL_BLOCKS.add(Blocks.PACKED_MUD);
        NATURAL_BLOCKS.add(Blocks.MANGROVE_ROOTS);
        NATURAL_BLOCKS.add(Blocks.MUDDY_MANGROVE_ROOTS);
        NATURAL_BLOCKS.add(Blocks.MANGROVE_PROPAGULE);
        NATURAL_BLOCKS.add(Blocks.LILY_PAD);
        NATURAL_BLOCKS.add(Blocks.FARMLAND);
        NATURAL_BLOCKS.add(Blocks.SANDSTONE);
        NATURAL_BLOCKS.add(Blocks.RED_SANDSTONE);
        NATURAL_BLOCKS.add(Blocks.TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.WHITE_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.ORANGE_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.MAGENTA_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.LIGHT_BLUE_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.YELLOW_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.LIME_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.PINK_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.GRAY_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.LIGHT_GRAY_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.CYAN_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.PURPLE_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.BLUE_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.BROWN_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.GREEN_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.RED_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.BLACK_TERRACOTTA);
        NATURAL_BLOCKS.add(Blocks.SNOW);
        NATURAL_BLOCKS.add(Blocks.SNOW_BLOCK);
        NATURAL_BLOCKS.add(Blocks.POWDER_SNOW);
        NATURAL_BLOCKS.add(Blocks.ICE);
        NATURAL_BLOCKS.add(Blocks.PACKED_ICE);
        NATURAL_BLOCKS.add(Blocks.BLUE_ICE);
        NATURAL_BLOCKS.add(Blocks.FROSTED_ICE);
        // Mossy cobblestone and mossy stone bricks count as natural, so ruins built from them are
        // treated like terrain.
        NATURAL_BLOCKS.add(Blocks.MOSSY_COBBLESTONE);
        NATURAL_BLOCKS.add(Blocks.MOSSY_STONE_BRICKS);
        NATURAL_BLOCKS.add(Blocks.GRASS);
        NATURAL_BLOCKS.add(Blocks.TALL_GRASS);
        NATURAL_BLOCKS.add(Blocks.FERN);
        NATURAL_BLOCKS.add(Blocks.LARGE_FERN);
        NATURAL_BLOCKS.add(Blocks.DEAD_BUSH);
        NATURAL_BLOCKS.add(Blocks.SEAGRASS);
        NATURAL_BLOCKS.add(Blocks.TALL_SEAGRASS);
        NATURAL_BLOCKS.add(Blocks.KELP);
        NATURAL_BLOCKS.add(Blocks.KELP_PLANT);
        NATURAL_BLOCKS.add(Blocks.DANDELION);
        NATURAL_BLOCKS.add(Blocks.POPPY);
        NATURAL_BLOCKS.add(Blocks.BLUE_ORCHID);
        NATURAL_BLOCKS.add(Blocks.ALLIUM);
        NATURAL_BLOCKS.add(Blocks.AZURE_BLUET);
        NATURAL_BLOCKS.add(Blocks.RED_TULIP);
        NATURAL_BLOCKS.add(Blocks.ORANGE_TULIP);
        NATURAL_BLOCKS.add(Blocks.WHITE_TULIP);
        NATURAL_BLOCKS.add(Blocks.PINK_TULIP);
        NATURAL_BLOCKS.add(Blocks.OXEYE_DAISY);
        NATURAL_BLOCKS.add(Blocks.CORNFLOWER);
        NATURAL_BLOCKS.add(Blocks.LILY_OF_THE_VALLEY);
        NATURAL_BLOCKS.add(Blocks.SUNFLOWER);
        NATURAL_BLOCKS.add(Blocks.LILAC);
        NATURAL_BLOCKS.add(Blocks.ROSE_BUSH);
        NATURAL_BLOCKS.add(Blocks.PEONY);
        NATURAL_BLOCKS.add(Blocks.CACTUS);
        NATURAL_BLOCKS.add(Blocks.SUGAR_CANE);
        NATURAL_BLOCKS.add(Blocks.PUMPKIN);
        NATURAL_BLOCKS.add(Blocks.MELON);
        NATURAL_BLOCKS.add(Blocks.ATTACHED_PUMPKIN_STEM);
        NATURAL_BLOCKS.add(Blocks.ATTACHED_MELON_STEM);
        NATURAL_BLOCKS.add(Blocks.PUMPKIN_STEM);
        NATURAL_BLOCKS.add(Blocks.MELON_STEM);
        NATURAL_BLOCKS.add(Blocks.SWEET_BERRY_BUSH);
        NATURAL_BLOCKS.add(Blocks.SEA_PICKLE);
        NATURAL_BLOCKS.add(Blocks.BAMBOO);
        NATURAL_BLOCKS.add(Blocks.BAMBOO_SAPLING);
        NATURAL_BLOCKS.add(Blocks.VINE);
        NATURAL_BLOCKS.add(Blocks.WEEPING_VINES);
        NATURAL_BLOCKS.add(Blocks.WEEPING_VINES_PLANT);
        NATURAL_BLOCKS.add(Blocks.TWISTING_VINES);
        NATURAL_BLOCKS.add(Blocks.TWISTING_VINES_PLANT);
        NATURAL_BLOCKS.add(Blocks.BROWN_MUSHROOM);
        NATURAL_BLOCKS.add(Blocks.RED_MUSHROOM);
        NATURAL_BLOCKS.add(Blocks.MUSHROOM_STEM);
        NATURAL_BLOCKS.add(Blocks.RED_MUSHROOM_BLOCK);
        NATURAL_BLOCKS.add(Blocks.BROWN_MUSHROOM_BLOCK);
        NATURAL_BLOCKS.add(Blocks.DRIPSTONE_BLOCK);
        NATURAL_BLOCKS.add(Blocks.POINTED_DRIPSTONE);
        NATURAL_BLOCKS.add(Blocks.AMETHYST_BLOCK);
        NATURAL_BLOCKS.add(Blocks.BUDDING_AMETHYST);
        NATURAL_BLOCKS.add(Blocks.AMETHYST_CLUSTER);
        NATURAL_BLOCKS.add(Blocks.LARGE_AMETHYST_BUD);
        NATURAL_BLOCKS.add(Blocks.MEDIUM_AMETHYST_BUD);
        NATURAL_BLOCKS.add(Blocks.SMALL_AMETHYST_BUD);
        NATURAL_BLOCKS.add(Blocks.MOSS_BLOCK);
        NATURAL_BLOCKS.add(Blocks.MOSS_CARPET);
        NATURAL_BLOCKS.add(Blocks.GLOW_LICHEN);
        NATURAL_BLOCKS.add(Blocks.CAVE_VINES);
        NATURAL_BLOCKS.add(Blocks.CAVE_VINES_PLANT);
        NATURAL_BLOCKS.add(Blocks.SPORE_BLOSSOM);
        NATURAL_BLOCKS.add(Blocks.AZALEA);
        NATURAL_BLOCKS.add(Blocks.FLOWERING_AZALEA);
        NATURAL_BLOCKS.add(Blocks.AZALEA_LEAVES);
        NATURAL_BLOCKS.add(Blocks.FLOWERING_AZALEA_LEAVES);
        NATURAL_BLOCKS.add(Blocks.HANGING_ROOTS);
        NATURAL_BLOCKS.add(Blocks.SMALL_DRIPLEAF);
        NATURAL_BLOCKS.add(Blocks.BIG_DRIPLEAF);
        NATURAL_BLOCKS.add(Blocks.BIG_DRIPLEAF_STEM);
        NATURAL_BLOCKS.add(Blocks.SCULK);
        NATURAL_BLOCKS.add(Blocks.SCULK_VEIN);
        NATURAL_BLOCKS.add(Blocks.SCULK_CATALYST);
        NATURAL_BLOCKS.add(Blocks.SCULK_SENSOR);
        NATURAL_BLOCKS.add(Blocks.SCULK_SHRIEKER);
        // Chests, ender chests, torches and cobwebs are classed with terrain, so every caller of
        // isNaturalBlock treats them as natural too.
        NATURAL_BLOCKS.add(Blocks.CHEST);
        NATURAL_BLOCKS.add(Blocks.TRAPPED_CHEST);
        NATURAL_BLOCKS.add(Blocks.ENDER_CHEST);
        NATURAL_BLOCKS.add(Blocks.TORCH);
        NATURAL_BLOCKS.add(Blocks.WALL_TORCH);
        NATURAL_BLOCKS.add(Blocks.SOUL_TORCH);
        NATURAL_BLOCKS.add(Blocks.SOUL_WALL_TORCH);
        NATURAL_BLOCKS.add(Blocks.COBWEB);
    }

    /**
     * Checked in order by matchesAnyTag, and the first hit wins. Some entries are broad, such as
     * PLANKS, FENCES, SLABS and REPLACEABLE_BY_TREES, so any slab or fence (a stone slab, for
     * example) counts as natural through this list alone.
     */
    private static final List<TagKey<Block>> NATURAL_BLOCK_TAGS = List.of(
            BlockTags.LEAVES,
            BlockTags.LOGS,
            BlockTags.PLANKS,
            BlockTags.WOODEN_FENCES,
            BlockTags.FENCES,
            BlockTags.WOODEN_SLABS,
            BlockTags.SLABS,
            BlockTags.CORALS,
            BlockTags.CORAL_BLOCKS,
            BlockTags.WALL_CORALS,
            BlockTags.DIRT,
            BlockTags.CROPS,
            BlockTags.FLOWERS,
            BlockTags.ICE,
            BlockTags.SAND,
            BlockTags.SAPLINGS,
            BlockTags.SMALL_FLOWERS,
            BlockTags.SNOW,
            BlockTags.TALL_FLOWERS,
            BlockTags.REPLACEABLE_BY_TREES,
            BlockTags.NYLIUM,
            BlockTags.WART_BLOCKS
    );

    /**
     * Check if a block is a natural terrain block.
     * Checks against vanilla blocks, vanilla tags, ore/log/stone tags, and per-mod name patterns.
     *
     * @param state The block state
     * @param block The block from the state
     * @return true if this is a natural block
     */
    public static boolean isNaturalBlock(BlockState state, Block block) {
        // The cheap hash lookup comes first. Blocks that pass here never reach the costlier tag
        // streaming or the registry lookup further down.
        if (NATURAL_BLOCKS.contains(block)) return true;
        // A waterlogged block reports a non-empty fluid state, so a waterlogged stair or fence is
        // accepted here even though it is not in any list.
        if (!state.getFluidState().isEmpty()) return true; // Any fluid (water, lava, etc.) is terrain

        // The mod's own rails and supports count as natural. A scan looking for non-natural blocks
        // therefore passes over track that is already placed.
        if (isRailwaysUntoldBlock(state)) return true;
        // The fixed tag list is checked before the open-ended tag scan below, because it tests a
        // few known tags instead of streaming every tag on the state.
        if (matchesAnyTag(state)) return true;
        // This streams every tag bound to the state, which is why it runs only after the cheaper
        // checks have failed.
        if (hasOreOrLogTag(state)) return true;

        // The last resort uses the registry id alone, so blocks with no useful tags can still
        // match by name.
        return checkModdedBlock(block);
    }

    /**
     * True for a track block from the Create utilities or from the active track backend, for a
     * Create girder, or for any facade block known to SupportConstants. The four checks are ORed
     * and short-circuit left to right.
     */
    private static boolean isRailwaysUntoldBlock(BlockState state) {
        return CreateTrackUtil.isTrackBlock(state) ||
               TrackBackends.isTrackBlock(state) || // the active backend's rails (IR's)
               CreateTrackUtil.isGirderBlock(state) ||
               SupportConstants.isAnyFacadeBlock(state.getBlock());
    }

    /**
     * Returns true on the first tag the state carries. If the list were empty this would always
     * return false.
     */
    private static boolean matchesAnyTag(BlockState state) {
        for (TagKey<Block> tag : NATURAL_BLOCK_TAGS) {
            if (state.is(tag)) return true;
        }
        return false;
    }

    /**
     * Example: tag "minecraft:iron_ores" has the path "iron_ores", which contains "_ores", so it
     * matches in any namespace. A bare path "ores" has no leading underscore and does not match
     * that rule. "forge:stone" matches through the namespace branch, while "minecraft:stone" does
     * not, because the stone names are only accepted in the two common namespaces.
     */
    private static boolean hasOreOrLogTag(BlockState state) {
        return state.getTags().anyMatch(tag -> {
            String path = tag.location().getPath();
            if (path.contains("_ores") || path.contains("_logs")) return true;
            String ns = tag.location().getNamespace();
            // Only the "forge" and "c" tag namespaces are checked for these exact stone, end stone
            // and netherrack paths. Partial names such as "stone_bricks" fail the equality tests.
            if ("forge".equals(ns) || "c".equals(ns)) {
                return "stone".equals(path) || "stones".equals(path) ||
                       "end_stones".equals(path) || "netherrack".equals(path) ||
                       "netherracks".equals(path);
            }
            return false;
        });
    }

    /** Checks if a block name contains a word at word boundaries. */
    private static boolean nameContainsWord(String name, String word) {
        // Word boundaries here are underscores only. For example, "ore" matches "iron_ore"
        // (suffix), "ore_block" (prefix) and "deepslate_ore_vein" (middle), but not "core_block".
        // Likewise "log" matches "stripped_oak_log" but not "logistics_block" or "catalog".
        if (name.equals(word)) return true;
        if (name.startsWith(word + "_")) return true;
        if (name.endsWith("_" + word)) return true;
        return name.contains("_" + word + "_");
    }

    private static boolean checkModdedBlock(Block block) {
        // Only the namespace and path of the id are used below. Per-mod tables compare against the
        // path alone, and the namespace only chooses which table to use.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
        String namespace = blockId.getNamespace();
        String blockName = blockId.getPath();

        // This word check runs for every namespace, vanilla included, before the namespace switch.
        // A block named "x_log" from an unlisted mod still counts as natural.
        if (nameContainsWord(blockName, "ore") || nameContainsWord(blockName, "log")) return true;

        // Each case reads only the table for its own namespace. A path that is listed for one mod
        // is not natural under another namespace, and any namespace not listed here falls to
        // false.
        return switch (namespace) {
            case "create" -> CREATE_NATURAL_BLOCKS.contains(blockName);
            case "biomesoplenty" -> isBopNaturalBlock(blockName);
            case "byg" -> isBygNaturalBlock(blockName);
            case "bigglobe" -> isBigGlobeNaturalBlock(blockName);
            case "tfmg" -> isTfmgNaturalBlock(blockName);
            case "betterarcheology" -> isBetterArcheologyNaturalBlock(blockName);
            case "molten_vents" -> isMoltenVentsNaturalBlock(blockName);
            case "create_ironworks" -> isCreateIronworksNaturalBlock(blockName);
            case "nomansland" -> isNoMansLandNaturalBlock(blockName);
            case "vital_herbs" -> isVitalHerbsNaturalBlock(blockName);
            case "immersive_weathering" -> isImmersiveWeatheringNaturalBlock(blockName);
            case "farmersdelight" -> isFarmersDelightNaturalBlock(blockName);
            case "oritech" -> isOritechNaturalBlock(blockName);
            case "ars_nouveau" -> isArsNouveauNaturalBlock(blockName);
            case "ars_elemental" -> isArsElementalNaturalBlock(blockName);
            // Mekanism has a single natural block, so it is compared inline instead of through a
            // set.
            case "mekanism" -> "block_salt".equals(blockName);
            case "ae2" -> isAe2NaturalBlock(blockName);
            case "cobblemon" -> isCobblemonNaturalBlock(blockName);
            case "northstar" -> isNorthstarNaturalBlock(blockName);
            case "jurassicrevived" -> isJurassicRevivedNaturalBlock(blockName);
            case "regions_unexplored" -> isRegionsUnexploredNaturalBlock(blockName);
            case "tfc" -> isTfcNaturalBlock(blockName);
            case "firmalife" -> isFirmaLifeNaturalBlock(blockName);
            default -> false;
        };
    }

    // ========================================================================
    // Create Natural Blocks
    // ========================================================================

    private static final Set<String> CREATE_NATURAL_BLOCKS = Set.of(
            "crimsite", "limestone", "ochrum", "scorchia", "veridium", "asurine", "scoria"
    );

    // ========================================================================
    // Biomes O' Plenty Natural Blocks
    // ========================================================================

    private static final Set<String> BOP_EXACT_MATCHES = Set.of(
            "dried_salt", "null_block", "null_plant", "anomaly",
            "huge_clover", "barley", "sea_oats", "tiny_cactus", "huge_lily_pad",
            "cattail", "toadstool", "glowshroom", "spider_egg", "flesh",
            "porous_flesh", "eyebulb", "pus_bubble", "dead_branch", "flower_stem",
            "wispjelly", "flower_bud"
    );

    /**
     * These are substring tests, so a pattern also matches derived blocks. For example,
     * "_sandstone" matches "white_sandstone" and also "white_sandstone_stairs".
     */
    private static final List<String> BOP_CONTAINS_PATTERNS = List.of(
            "_sandstone", "thermal_calcite", "rose_quartz", "brimstone",
            "blackstone_spines", "blackstone_bulb", "end_stone", "bramble",
            "lumaloop", "toadstool_block", "glowshroom_block", "glowing_moss",
            "glowworm_silk", "cobweb", "flesh_tendons", "flower_petal"
    );

    /**
     * The exact names are tried first as one hash lookup. The substring patterns are then scanned
     * in list order until one matches.
     */
    private static boolean isBopNaturalBlock(String blockName) {
        if (BOP_EXACT_MATCHES.contains(blockName)) return true;
        for (String pattern : BOP_CONTAINS_PATTERNS) {
            if (blockName.contains(pattern)) return true;
        }
        return false;
    }

    // ========================================================================
    // Oh The Biomes You'll Go Natural Blocks
    // ========================================================================

    private static final Set<String> BYG_EXACT_MATCHES = Set.of(
            "clover_patch", "flower_patch", "leaf_pile", "pollen_block",
            "oddity_bush", "water_silk", "death_cap", "nether_bristle",
            "magmatic_stone", "cryptic_fire", "hypogeal_imperium", "frost_magma",
            "ender_lily", "cryptic_bramble",
            "shelf_fungi",
            "ether_bulbs_block",
            "purple_shroomlight"
    );

    /**
     * Many entries are short fragments tested with contains, such as "crimson_", "hanging_",
     * "_spike" and "_grass". Any path holding one of them anywhere is accepted, including stairs,
     * slabs or walls built from those materials.
     */
    private static final List<String> BYG_CONTAINS_PATTERNS = List.of(
            "_sandstone", "dacite", "red_rock", "travertine", "scoria", "soapstone",
            "_phylium", "phycelium", "_grass", "beach_grass", "_bush", "_shrub",
            "cattail", "weeping_roots", "_vine",
            "puffball", "milkcap", "blewit", "green_mushroom", "soul_shroom",
            "bulbis", "shulkren", "imparius", "fungal",
            "mushroom_stem", "mushroom_block",
            "crimson_", "wailing_", "warped_", "sythian_", "embur_", "lament_",
            "scorched_", "nether_brick", "boric_", "subzero_", "ivis_",
            "nightshade", "ether_",
            "cryptic_vent", "vermilion_sculk",
            "therium", "subzero_crystal",
            "ametrine",
            "quartz_crystal", "quartz_spike", "quartz_column",
            "_branch", "witch_hazel", "arisian_bloom",
            "_fruit_block", "apple_fruit", "baobab_fruit", "joshua_fruit",
            "hanging_", "_foliage", "cherry_foliage",
            "_spike", "bulbis_shell", "moss_blanket"
    );

    /**
     * Tested with startsWith, so "overgrown_" only matches at the start of the path, unlike the
     * contains patterns.
     */
    private static final List<String> BYG_PREFIX_PATTERNS = List.of(
            "overgrown_"
    );

    /**
     * The order is exact set, then prefixes, then substrings, and the first hit returns true. For
     * example, "overgrown_stone" passes the prefix test, and "red_rock_bricks" passes through the
     * "red_rock" substring.
     */
    private static boolean isBygNaturalBlock(String blockName) {
        if (BYG_EXACT_MATCHES.contains(blockName)) return true;
        for (String prefix : BYG_PREFIX_PATTERNS) {
            if (blockName.startsWith(prefix)) return true;
        }
        for (String pattern : BYG_CONTAINS_PATTERNS) {
            if (blockName.contains(pattern)) return true;
        }
        return false;
    }

    // ========================================================================
    // BigGlobe Natural Blocks
    // ========================================================================

    private static final Set<String> BIGGLOBE_NATURAL_BLOCKS = Set.of(
            "overgrown_podzol", "short_grass", "mushroom_spores",
            "stick", "flint",
            "rock",
            "river_water",
            "soul_lava", "hidden_lava",
            "cloud", "pale_netherrack",
            "soul_magma", "sulfur_block",
            "wart_weed", "charred_grass", "soul_silverpetal",
            "rough_quartz", "budding_quartz", "quartz_cluster",
            "crystalline_prismarine",
            "delayed_generation"
    );

    /**
     * The exact set is checked first. The remaining tests are prefix or substring matches for
     * block families whose names follow a pattern.
     */
    private static boolean isBigGlobeNaturalBlock(String blockName) {
        if (BIGGLOBE_NATURAL_BLOCKS.contains(blockName)) return true;
        // Any path beginning with "molten_rock_" is accepted, whatever suffix follows it.
        if (blockName.startsWith("molten_rock_")) return true;
        // Cloud variants not already in the exact set.
        if (blockName.contains("_cloud") || blockName.contains("void_cloud")) return true;
        // Quartz bud stages.
        if (blockName.contains("_quartz_bud")) return true;
        // A substring test, so a path with "chorus_spores" anywhere in it is accepted.
        if (blockName.contains("chorus_spores")) return true;
        // A substring test, like the one above; any path containing "slated_prismarine" passes.
        if (blockName.contains("slated_prismarine")) return true;
        return false;
    }

    // ========================================================================
    // TFMG Natural Blocks
    // ========================================================================

    private static final Set<String> TFMG_NATURAL_BLOCKS = Set.of(
            "oil_deposit", "fossilstone", "crude_oil", "bauxite", "galena",
            "lignite", "fireclay", "sulfur"
    );

    /**
     * Exact match only. Variants such as "sulfur_block" are not covered by this table, although
     * names with "ore" as a whole word are already accepted earlier.
     */
    private static boolean isTfmgNaturalBlock(String blockName) {
        return TFMG_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Better Archeology Natural Blocks
    // ========================================================================

    private static final Set<String> BETTER_ARCHEOLOGY_NATURAL_BLOCKS = Set.of(
            "suspicious_dirt", "suspicious_red_sand", "cracked_mud_bricks"
    );

    /**
     * Exact match only; a path must equal one of the three listed names.
     */
    private static boolean isBetterArcheologyNaturalBlock(String blockName) {
        return BETTER_ARCHEOLOGY_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Molten Vents Natural Blocks
    // ========================================================================

    private static final Set<String> MOLTEN_VENTS_NATURAL_BLOCKS = Set.of(
            "dormant_molten_asurine", "dormant_molten_veridium", "dormant_molten_crimsite",
            "dormant_molten_ochrum", "dormant_molten_scorchia", "dormant_molten_scoria"
    );

    /**
     * Exact match against the dormant molten variants only. Other names from this namespace fall
     * through to false.
     */
    private static boolean isMoltenVentsNaturalBlock(String blockName) {
        return MOLTEN_VENTS_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Create Ironworks Natural Blocks
    // ========================================================================

    private static final Set<String> CREATE_IRONWORKS_NATURAL_BLOCKS = Set.of(
            "raw_tin_block"
    );

    /**
     * A one-entry set, so only "raw_tin_block" passes for this namespace.
     */
    private static boolean isCreateIronworksNaturalBlock(String blockName) {
        return CREATE_IRONWORKS_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // No Man's Land Natural Blocks
    // ========================================================================

    private static final Set<String> NML_EXACT_MATCHES = Set.of(
            "quartzite", "budding_quartzite", "quartzite_cluster",
            "small_quartzite_bud", "medium_quartzite_bud", "large_quartzite_bud",
            "icicles", "cave_weeds", "shelf_mushroom", "rose_vines",
            "apple", "pear",
            "field_mushroom", "field_mushroom_block", "field_mushroom_colony",
            "cattail", "reeds", "water_mosaic", "seashells",
            "barrel_cactus", "succulent"
    );

    /**
     * Exact match only. For example, "quartzite_bricks" would not pass, while "quartzite" would.
     */
    private static boolean isNoMansLandNaturalBlock(String blockName) {
        return NML_EXACT_MATCHES.contains(blockName);
    }

    // ========================================================================
    // Vital Herbs Natural Blocks
    // ========================================================================

    private static boolean isVitalHerbsNaturalBlock(String blockName) {
        // Only the single path "green_slate" counts as natural in this namespace.
        return "green_slate".equals(blockName);
    }

    // ========================================================================
    // Immersive Weathering Natural Blocks
    // ========================================================================

    private static final Set<String> IMMERSIVE_WEATHERING_NATURAL_BLOCKS = Set.of(
            "dune_grass", "ivy", "moss", "icicle", "frost"
    );

    /**
     * Exact match only. A path such as "ivy_block" would not pass, even though "ivy" does.
     */
    private static boolean isImmersiveWeatheringNaturalBlock(String blockName) {
        return IMMERSIVE_WEATHERING_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Farmers Delight Natural Blocks
    // ========================================================================

    private static final Set<String> FARMERS_DELIGHT_NATURAL_BLOCKS = Set.of(
            "brown_mushroom_colony", "red_mushroom_colony"
    );

    /**
     * Only the two mushroom colony blocks are accepted for this namespace.
     */
    private static boolean isFarmersDelightNaturalBlock(String blockName) {
        return FARMERS_DELIGHT_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Oritech Natural Blocks
    // ========================================================================

    private static final Set<String> ORITECH_NATURAL_BLOCKS = Set.of(
            "uranium_crystal",
            "still_oil_block", "still_fuel_block",
            "resource_node_copper", "resource_node_iron", "resource_node_nickel",
            "resource_node_gold", "resource_node_redstone", "resource_node_lapis",
            "resource_node_emerald", "resource_node_diamond", "resource_node_coal",
            "resource_node_platinum", "resource_node_dark"
    );

    /**
     * Exact match only, so each resource node variant has to be listed separately to be accepted.
     */
    private static boolean isOritechNaturalBlock(String blockName) {
        return ORITECH_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Ars Nouveau Natural Blocks
    // ========================================================================

    private static final Set<String> ARS_NOUVEAU_NATURAL_BLOCKS = Set.of(
            "sourceberry_bush", "frostaya_pod", "mendosteen_pod",
            "bastion_pod", "bombegranate_pod",
            "sourcestone", "sourcestone_alternating",
            "light_block"
    );

    /**
     * Exact match only; blocks built from sourcestone other than the two listed names are not
     * natural.
     */
    private static boolean isArsNouveauNaturalBlock(String blockName) {
        return ARS_NOUVEAU_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Ars Elemental Natural Blocks
    // ========================================================================

    private static final Set<String> ARS_ELEMENTAL_NATURAL_BLOCKS = Set.of(
            "flashpine_pod",
            "sparkflower",
            "spore_blossom_up",
            "source_vines", "source_vines_plant"
    );

    /**
     * Exact match only, against the five listed names.
     */
    private static boolean isArsElementalNaturalBlock(String blockName) {
        return ARS_ELEMENTAL_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Applied Energistics 2 Natural Blocks
    // ========================================================================

    private static final Set<String> AE2_NATURAL_BLOCKS = Set.of(
            "sky_stone_block",
            "quartz_block",
            "flawless_budding_quartz", "flawed_budding_quartz",
            "chipped_budding_quartz", "damaged_budding_quartz",
            "small_quartz_bud", "medium_quartz_bud", "large_quartz_bud",
            "quartz_cluster"
    );

    /**
     * Exact match only. "quartz_block" here is the path under this namespace, so it does not
     * affect the vanilla block with the same path.
     */
    private static boolean isAe2NaturalBlock(String blockName) {
        return AE2_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Cobblemon Natural Blocks
    // ========================================================================

    private static final Set<String> COBBLEMON_EXACT_MATCHES = Set.of(
            "revival_herb", "medicinal_leek", "big_root", "hearty_grains",
            "galarica_nut_bush"
    );

    /**
     * After the exact set, any path ending in "_berry", "_mint" or "_apricorn" passes. For
     * example, "oran_berry" is accepted, while a bare "berry" is not, because the underscore is
     * required.
     */
    private static boolean isCobblemonNaturalBlock(String blockName) {
        if (COBBLEMON_EXACT_MATCHES.contains(blockName)) return true;
        // Berries, mints and apricorns (suffix match)
        return blockName.endsWith("_berry") || blockName.endsWith("_mint")
                || blockName.endsWith("_apricorn");
    }

    // ========================================================================
    // Northstar Natural Blocks
    // ========================================================================

    private static final Set<String> NORTHSTAR_EXACT_MATCHES = Set.of(
            "mars_sand", "mars_stone", "mars_cobblestone", "mars_ice",
            "venus_stone", "venus_cobblestone",
            "moon_stone", "moon_cobblestone", "moon_sand", "moon_ice",
            "mercury_stone", "mercury_cobblestone",
            "glacio_stone", "glacio_cobblestone"
    );

    /**
     * Substring patterns. For example, "_sapling" accepts any path containing it, such as
     * "x_sapling" or "potted_x_sapling".
     */
    private static final List<String> NORTHSTAR_CONTAINS_PATTERNS = List.of(
            "moon_geode", "martian_geode",
            "venus_fungus", "venus_vine", "venus_roots",
            "_sapling"
    );

    /**
     * The exact set is tried first, then each substring in list order.
     */
    private static boolean isNorthstarNaturalBlock(String blockName) {
        if (NORTHSTAR_EXACT_MATCHES.contains(blockName)) return true;
        for (String pattern : NORTHSTAR_CONTAINS_PATTERNS) {
            if (blockName.contains(pattern)) return true;
        }
        return false;
    }

    // ========================================================================
    // Jurassic Revived Natural Blocks
    // ========================================================================

    private static final Set<String> JURASSIC_REVIVED_NATURAL_BLOCKS = Set.of(
            "deepslate_fossil", "stone_fossil", "gypsum_stone"
    );

    private static boolean isJurassicRevivedNaturalBlock(String blockName) {
        return JURASSIC_REVIVED_NATURAL_BLOCKS.contains(blockName);
    }

    // ========================================================================
    // Regions Unexplored Natural Blocks
    // ========================================================================

    private static final Set<String> RU_EXACT_MATCHES = Set.of(
            "ash", "volcanic_ash", "ash_vent", "raw_redstone_block",
            "prismarite_cluster", "large_prismarite_cluster", "hanging_prismarite",
            "prismoss_sprout", "pointed_redstone", "redstone_bud", "redstone_bulb",
            "icicle", "glistering_wart", "cobalt_obsidian",
            "saguaro_cactus",
            "cave_hyssop", "dusktrap", "dropleaf", "dropleaf_plant",
            "hyacinth_bloom", "tall_hyacinth_stock",
            "flowering_lily_pad", "giant_lily_pad",
            "salmonberry_bush",
            "duskmelon", "hanging_earlight", "hanging_earlight_plant",
            "glistering_ivy", "glistering_ivy_plant",
            "blackstone_cluster", "dorcel"
    );

    /**
     * Broad substrings: any path containing "_grass" or "_shrub" anywhere is accepted, in addition
     * to the exact names.
     */
    private static final List<String> RU_CONTAINS_PATTERNS = List.of(
            "_grass", "_shrub",
            "leaf_litter",
            "bioshroom_block"
    );

    /**
     * The exact set is checked before the substring list, and the first hit returns true.
     */
    private static boolean isRegionsUnexploredNaturalBlock(String blockName) {
        if (RU_EXACT_MATCHES.contains(blockName)) return true;
        for (String pattern : RU_CONTAINS_PATTERNS) {
            if (blockName.contains(pattern)) return true;
        }
        return false;
    }

    // ========================================================================
    // TFC Natural Blocks
    // ========================================================================

    private static final List<String> TFC_PREFIX_PATTERNS = List.of(
            "rock/", "ore/", "dirt/", "grass/",
            "clay/", "sand/", "gravel/", "mud/", "peat/", "kaolin/",
            "soil/", "smooth/", "cobble/",
            "plant/", "crop/", "berry_bush/", "dead_berry_bush/",
            "wild_crop/", "wood/", "groundcover/"
    );

    /**
     * These are whole paths without a slash, checked before the folder-style prefixes below.
     */
    private static final Set<String> TFC_EXACT_MATCHES = Set.of(
            "sea_ice", "icicle", "calcite", "thatch",
            "aggregate", "peat", "charcoal_pile", "magma_block"
    );

    /**
     * Paths in this namespace use slash-separated groups. Any path that starts with a listed
     * group, such as "rock/..." or "wood/...", is natural whatever follows the slash. For example,
     * "calcite" passes through the exact set, while "rock/..." passes through the prefix test.
     */
    private static boolean isTfcNaturalBlock(String blockName) {
        if (TFC_EXACT_MATCHES.contains(blockName)) return true;
        for (String prefix : TFC_PREFIX_PATTERNS) {
            if (blockName.startsWith(prefix)) return true;
        }
        return false;
    }

    // ========================================================================
    // FirmaLife Natural Blocks
    // ========================================================================

    private static final List<String> FIRMALIFE_PREFIX_PATTERNS = List.of(
            "plant/", "crop/", "food/"
    );

    /**
     * There is no exact set for this namespace; only the three folder prefixes are tested, and any
     * other path returns false.
     */
    private static boolean isFirmaLifeNaturalBlock(String blockName) {
        for (String prefix : FIRMALIFE_PREFIX_PATTERNS) {
            if (blockName.startsWith(prefix)) return true;
        }
        return false;
    }
}

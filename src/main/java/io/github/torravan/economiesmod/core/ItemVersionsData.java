/*
 * Holds three static tables of game item ids keyed by release version, with no logic of its own.
 * VERSIONS lists 33 releases in order, and ADDED is parallel to it by index: entry 3 pairs "1.18"
 * with "music_disc_otherside". Releases that added no ids still keep an entry, so the two arrays
 * stay aligned. RENAMED holds 8 triples of old id, the VERSIONS string the new id starts at, and
 * new id. A new id from a rename appears only in RENAMED, never in ADDED: "dirt_path" is in no
 * ADDED entry, while "grass_path" stays in entry 0.
 */
package io.github.torravan.economiesmod.core;

/** Generated from minecraft-data pc item lists: release versions, bare ids first present at each, renames. */
public final class ItemVersionsData {
    /**
     * Private and empty, so the class is never instantiated; callers read the public static arrays
     * directly.
     */
    private ItemVersionsData() {
    }

    /** Release versions from 1.16.5 on, in release order. */
    public static final String[] VERSIONS = {
        "1.16.5", "1.17", "1.17.1", "1.18", "1.18.1", "1.18.2", "1.19", "1.19.1", "1.19.2", "1.19.3",
        "1.19.4", "1.20", "1.20.1", "1.20.2", "1.20.3", "1.20.4", "1.20.5", "1.20.6", "1.21", "1.21.1",
        "1.21.2", "1.21.3", "1.21.4", "1.21.5", "1.21.6", "1.21.7", "1.21.8", "1.21.9", "1.21.10", "1.21.11",
        "26.1", "26.1.1", "26.1.2"
    };

    /**
     * Per version index: the space-separated bare ids first present at that version (index 0: all of
     * 1.16.5's items).
     */
    public static final String[] ADDED = {
        // 0: 1.16.5
        "acacia_boat acacia_button acacia_door acacia_fence acacia_fence_gate acacia_leaves acacia_log " +
        "acacia_planks acacia_pressure_plate acacia_sapling acacia_sign acacia_slab acacia_stairs " +
        "acacia_trapdoor acacia_wood activator_rail allium ancient_debris andesite andesite_slab " +
        "andesite_stairs andesite_wall anvil apple armor_stand arrow azure_bluet baked_potato bamboo " +
        "barrel barrier basalt bat_spawn_egg beacon bedrock bee_nest bee_spawn_egg beef beehive beetroot " +
        "beetroot_seeds beetroot_soup bell birch_boat birch_button birch_door birch_fence birch_fence_gate " +
        "birch_leaves birch_log birch_planks birch_pressure_plate birch_sapling birch_sign birch_slab " +
        "birch_stairs birch_trapdoor birch_wood black_banner black_bed black_carpet black_concrete " +
        "black_concrete_powder black_dye black_glazed_terracotta black_shulker_box black_stained_glass " +
        "black_stained_glass_pane black_terracotta black_wool blackstone blackstone_slab blackstone_stairs " +
        "blackstone_wall blast_furnace blaze_powder blaze_rod blaze_spawn_egg blue_banner blue_bed " +
        "blue_carpet blue_concrete blue_concrete_powder blue_dye blue_glazed_terracotta blue_ice " +
        "blue_orchid blue_shulker_box blue_stained_glass blue_stained_glass_pane blue_terracotta blue_wool " +
        "bone bone_block bone_meal book bookshelf bow bowl brain_coral brain_coral_block brain_coral_fan " +
        "bread brewing_stand brick brick_slab brick_stairs brick_wall bricks brown_banner brown_bed " +
        "brown_carpet brown_concrete brown_concrete_powder brown_dye brown_glazed_terracotta " +
        "brown_mushroom brown_mushroom_block brown_shulker_box brown_stained_glass " +
        "brown_stained_glass_pane brown_terracotta brown_wool bubble_coral bubble_coral_block " +
        "bubble_coral_fan bucket cactus cake campfire carrot carrot_on_a_stick cartography_table " +
        "carved_pumpkin cat_spawn_egg cauldron cave_spider_spawn_egg chain chain_command_block " +
        "chainmail_boots chainmail_chestplate chainmail_helmet chainmail_leggings charcoal chest " +
        "chest_minecart chicken chicken_spawn_egg chipped_anvil chiseled_nether_bricks " +
        "chiseled_polished_blackstone chiseled_quartz_block chiseled_red_sandstone chiseled_sandstone " +
        "chiseled_stone_bricks chorus_flower chorus_fruit chorus_plant clay clay_ball clock coal " +
        "coal_block coal_ore coarse_dirt cobblestone cobblestone_slab cobblestone_stairs cobblestone_wall " +
        "cobweb cocoa_beans cod cod_bucket cod_spawn_egg command_block command_block_minecart comparator " +
        "compass composter conduit cooked_beef cooked_chicken cooked_cod cooked_mutton cooked_porkchop " +
        "cooked_rabbit cooked_salmon cookie cornflower cow_spawn_egg cracked_nether_bricks " +
        "cracked_polished_blackstone_bricks cracked_stone_bricks crafting_table creeper_banner_pattern " +
        "creeper_head creeper_spawn_egg crimson_button crimson_door crimson_fence crimson_fence_gate " +
        "crimson_fungus crimson_hyphae crimson_nylium crimson_planks crimson_pressure_plate crimson_roots " +
        "crimson_sign crimson_slab crimson_stairs crimson_stem crimson_trapdoor crossbow crying_obsidian " +
        "cut_red_sandstone cut_red_sandstone_slab cut_sandstone cut_sandstone_slab cyan_banner cyan_bed " +
        "cyan_carpet cyan_concrete cyan_concrete_powder cyan_dye cyan_glazed_terracotta cyan_shulker_box " +
        "cyan_stained_glass cyan_stained_glass_pane cyan_terracotta cyan_wool damaged_anvil dandelion " +
        "dark_oak_boat dark_oak_button dark_oak_door dark_oak_fence dark_oak_fence_gate dark_oak_leaves " +
        "dark_oak_log dark_oak_planks dark_oak_pressure_plate dark_oak_sapling dark_oak_sign dark_oak_slab " +
        "dark_oak_stairs dark_oak_trapdoor dark_oak_wood dark_prismarine dark_prismarine_slab " +
        "dark_prismarine_stairs daylight_detector dead_brain_coral dead_brain_coral_block " +
        "dead_brain_coral_fan dead_bubble_coral dead_bubble_coral_block dead_bubble_coral_fan dead_bush " +
        "dead_fire_coral dead_fire_coral_block dead_fire_coral_fan dead_horn_coral dead_horn_coral_block " +
        "dead_horn_coral_fan dead_tube_coral dead_tube_coral_block dead_tube_coral_fan debug_stick " +
        "detector_rail diamond diamond_axe diamond_block diamond_boots diamond_chestplate diamond_helmet " +
        "diamond_hoe diamond_horse_armor diamond_leggings diamond_ore diamond_pickaxe diamond_shovel " +
        "diamond_sword diorite diorite_slab diorite_stairs diorite_wall dirt dispenser dolphin_spawn_egg " +
        "donkey_spawn_egg dragon_breath dragon_egg dragon_head dried_kelp dried_kelp_block dropper " +
        "drowned_spawn_egg egg elder_guardian_spawn_egg elytra emerald emerald_block emerald_ore " +
        "enchanted_book enchanted_golden_apple enchanting_table end_crystal end_portal_frame end_rod " +
        "end_stone end_stone_brick_slab end_stone_brick_stairs end_stone_brick_wall end_stone_bricks " +
        "ender_chest ender_eye ender_pearl enderman_spawn_egg endermite_spawn_egg evoker_spawn_egg " +
        "experience_bottle farmland feather fermented_spider_eye fern filled_map fire_charge fire_coral " +
        "fire_coral_block fire_coral_fan firework_rocket firework_star fishing_rod fletching_table flint " +
        "flint_and_steel flower_banner_pattern flower_pot fox_spawn_egg furnace furnace_minecart " +
        "ghast_spawn_egg ghast_tear gilded_blackstone glass glass_bottle glass_pane glistering_melon_slice " +
        "globe_banner_pattern glowstone glowstone_dust gold_block gold_ingot gold_nugget gold_ore " +
        "golden_apple golden_axe golden_boots golden_carrot golden_chestplate golden_helmet golden_hoe " +
        "golden_horse_armor golden_leggings golden_pickaxe golden_shovel golden_sword granite granite_slab " +
        "granite_stairs granite_wall grass grass_block grass_path gravel gray_banner gray_bed gray_carpet " +
        "gray_concrete gray_concrete_powder gray_dye gray_glazed_terracotta gray_shulker_box " +
        "gray_stained_glass gray_stained_glass_pane gray_terracotta gray_wool green_banner green_bed " +
        "green_carpet green_concrete green_concrete_powder green_dye green_glazed_terracotta " +
        "green_shulker_box green_stained_glass green_stained_glass_pane green_terracotta green_wool " +
        "grindstone guardian_spawn_egg gunpowder hay_block heart_of_the_sea heavy_weighted_pressure_plate " +
        "hoglin_spawn_egg honey_block honey_bottle honeycomb honeycomb_block hopper hopper_minecart " +
        "horn_coral horn_coral_block horn_coral_fan horse_spawn_egg husk_spawn_egg ice " +
        "infested_chiseled_stone_bricks infested_cobblestone infested_cracked_stone_bricks " +
        "infested_mossy_stone_bricks infested_stone infested_stone_bricks ink_sac iron_axe iron_bars " +
        "iron_block iron_boots iron_chestplate iron_door iron_helmet iron_hoe iron_horse_armor iron_ingot " +
        "iron_leggings iron_nugget iron_ore iron_pickaxe iron_shovel iron_sword iron_trapdoor item_frame " +
        "jack_o_lantern jigsaw jukebox jungle_boat jungle_button jungle_door jungle_fence " +
        "jungle_fence_gate jungle_leaves jungle_log jungle_planks jungle_pressure_plate jungle_sapling " +
        "jungle_sign jungle_slab jungle_stairs jungle_trapdoor jungle_wood kelp knowledge_book ladder " +
        "lantern lapis_block lapis_lazuli lapis_ore large_fern lava_bucket lead leather leather_boots " +
        "leather_chestplate leather_helmet leather_horse_armor leather_leggings lectern lever " +
        "light_blue_banner light_blue_bed light_blue_carpet light_blue_concrete light_blue_concrete_powder " +
        "light_blue_dye light_blue_glazed_terracotta light_blue_shulker_box light_blue_stained_glass " +
        "light_blue_stained_glass_pane light_blue_terracotta light_blue_wool light_gray_banner " +
        "light_gray_bed light_gray_carpet light_gray_concrete light_gray_concrete_powder light_gray_dye " +
        "light_gray_glazed_terracotta light_gray_shulker_box light_gray_stained_glass " +
        "light_gray_stained_glass_pane light_gray_terracotta light_gray_wool light_weighted_pressure_plate " +
        "lilac lily_of_the_valley lily_pad lime_banner lime_bed lime_carpet lime_concrete " +
        "lime_concrete_powder lime_dye lime_glazed_terracotta lime_shulker_box lime_stained_glass " +
        "lime_stained_glass_pane lime_terracotta lime_wool lingering_potion llama_spawn_egg lodestone loom " +
        "magenta_banner magenta_bed magenta_carpet magenta_concrete magenta_concrete_powder magenta_dye " +
        "magenta_glazed_terracotta magenta_shulker_box magenta_stained_glass magenta_stained_glass_pane " +
        "magenta_terracotta magenta_wool magma_block magma_cream magma_cube_spawn_egg map melon " +
        "melon_seeds melon_slice milk_bucket minecart mojang_banner_pattern mooshroom_spawn_egg " +
        "mossy_cobblestone mossy_cobblestone_slab mossy_cobblestone_stairs mossy_cobblestone_wall " +
        "mossy_stone_brick_slab mossy_stone_brick_stairs mossy_stone_brick_wall mossy_stone_bricks " +
        "mule_spawn_egg mushroom_stem mushroom_stew music_disc_11 music_disc_13 music_disc_blocks " +
        "music_disc_cat music_disc_chirp music_disc_far music_disc_mall music_disc_mellohi " +
        "music_disc_pigstep music_disc_stal music_disc_strad music_disc_wait music_disc_ward mutton " +
        "mycelium name_tag nautilus_shell nether_brick nether_brick_fence nether_brick_slab " +
        "nether_brick_stairs nether_brick_wall nether_bricks nether_gold_ore nether_quartz_ore " +
        "nether_sprouts nether_star nether_wart nether_wart_block netherite_axe netherite_block " +
        "netherite_boots netherite_chestplate netherite_helmet netherite_hoe netherite_ingot " +
        "netherite_leggings netherite_pickaxe netherite_scrap netherite_shovel netherite_sword netherrack " +
        "note_block oak_boat oak_button oak_door oak_fence oak_fence_gate oak_leaves oak_log oak_planks " +
        "oak_pressure_plate oak_sapling oak_sign oak_slab oak_stairs oak_trapdoor oak_wood observer " +
        "obsidian ocelot_spawn_egg orange_banner orange_bed orange_carpet orange_concrete " +
        "orange_concrete_powder orange_dye orange_glazed_terracotta orange_shulker_box " +
        "orange_stained_glass orange_stained_glass_pane orange_terracotta orange_tulip orange_wool " +
        "oxeye_daisy packed_ice painting panda_spawn_egg paper parrot_spawn_egg peony petrified_oak_slab " +
        "phantom_membrane phantom_spawn_egg pig_spawn_egg piglin_banner_pattern piglin_brute_spawn_egg " +
        "piglin_spawn_egg pillager_spawn_egg pink_banner pink_bed pink_carpet pink_concrete " +
        "pink_concrete_powder pink_dye pink_glazed_terracotta pink_shulker_box pink_stained_glass " +
        "pink_stained_glass_pane pink_terracotta pink_tulip pink_wool piston player_head podzol " +
        "poisonous_potato polar_bear_spawn_egg polished_andesite polished_andesite_slab " +
        "polished_andesite_stairs polished_basalt polished_blackstone polished_blackstone_brick_slab " +
        "polished_blackstone_brick_stairs polished_blackstone_brick_wall polished_blackstone_bricks " +
        "polished_blackstone_button polished_blackstone_pressure_plate polished_blackstone_slab " +
        "polished_blackstone_stairs polished_blackstone_wall polished_diorite polished_diorite_slab " +
        "polished_diorite_stairs polished_granite polished_granite_slab polished_granite_stairs " +
        "popped_chorus_fruit poppy porkchop potato potion powered_rail prismarine prismarine_brick_slab " +
        "prismarine_brick_stairs prismarine_bricks prismarine_crystals prismarine_shard prismarine_slab " +
        "prismarine_stairs prismarine_wall pufferfish pufferfish_bucket pufferfish_spawn_egg pumpkin " +
        "pumpkin_pie pumpkin_seeds purple_banner purple_bed purple_carpet purple_concrete " +
        "purple_concrete_powder purple_dye purple_glazed_terracotta purple_shulker_box " +
        "purple_stained_glass purple_stained_glass_pane purple_terracotta purple_wool purpur_block " +
        "purpur_pillar purpur_slab purpur_stairs quartz quartz_block quartz_bricks quartz_pillar " +
        "quartz_slab quartz_stairs rabbit rabbit_foot rabbit_hide rabbit_spawn_egg rabbit_stew rail " +
        "ravager_spawn_egg red_banner red_bed red_carpet red_concrete red_concrete_powder red_dye " +
        "red_glazed_terracotta red_mushroom red_mushroom_block red_nether_brick_slab " +
        "red_nether_brick_stairs red_nether_brick_wall red_nether_bricks red_sand red_sandstone " +
        "red_sandstone_slab red_sandstone_stairs red_sandstone_wall red_shulker_box red_stained_glass " +
        "red_stained_glass_pane red_terracotta red_tulip red_wool redstone redstone_block redstone_lamp " +
        "redstone_ore redstone_torch repeater repeating_command_block respawn_anchor rose_bush " +
        "rotten_flesh saddle salmon salmon_bucket salmon_spawn_egg sand sandstone sandstone_slab " +
        "sandstone_stairs sandstone_wall scaffolding scute sea_lantern sea_pickle seagrass shears " +
        "sheep_spawn_egg shield shroomlight shulker_box shulker_shell shulker_spawn_egg " +
        "silverfish_spawn_egg skeleton_horse_spawn_egg skeleton_skull skeleton_spawn_egg " +
        "skull_banner_pattern slime_ball slime_block slime_spawn_egg smithing_table smoker smooth_quartz " +
        "smooth_quartz_slab smooth_quartz_stairs smooth_red_sandstone smooth_red_sandstone_slab " +
        "smooth_red_sandstone_stairs smooth_sandstone smooth_sandstone_slab smooth_sandstone_stairs " +
        "smooth_stone smooth_stone_slab snow snow_block snowball soul_campfire soul_lantern soul_sand " +
        "soul_soil soul_torch spawner spectral_arrow spider_eye spider_spawn_egg splash_potion sponge " +
        "spruce_boat spruce_button spruce_door spruce_fence spruce_fence_gate spruce_leaves spruce_log " +
        "spruce_planks spruce_pressure_plate spruce_sapling spruce_sign spruce_slab spruce_stairs " +
        "spruce_trapdoor spruce_wood squid_spawn_egg stick sticky_piston stone stone_axe stone_brick_slab " +
        "stone_brick_stairs stone_brick_wall stone_bricks stone_button stone_hoe stone_pickaxe " +
        "stone_pressure_plate stone_shovel stone_slab stone_stairs stone_sword stonecutter stray_spawn_egg " +
        "strider_spawn_egg string stripped_acacia_log stripped_acacia_wood stripped_birch_log " +
        "stripped_birch_wood stripped_crimson_hyphae stripped_crimson_stem stripped_dark_oak_log " +
        "stripped_dark_oak_wood stripped_jungle_log stripped_jungle_wood stripped_oak_log " +
        "stripped_oak_wood stripped_spruce_log stripped_spruce_wood stripped_warped_hyphae " +
        "stripped_warped_stem structure_block structure_void sugar sugar_cane sunflower suspicious_stew " +
        "sweet_berries tall_grass target terracotta tipped_arrow tnt tnt_minecart torch totem_of_undying " +
        "trader_llama_spawn_egg trapped_chest trident tripwire_hook tropical_fish tropical_fish_bucket " +
        "tropical_fish_spawn_egg tube_coral tube_coral_block tube_coral_fan turtle_egg turtle_helmet " +
        "turtle_spawn_egg twisting_vines vex_spawn_egg villager_spawn_egg vindicator_spawn_egg vine " +
        "wandering_trader_spawn_egg warped_button warped_door warped_fence warped_fence_gate warped_fungus " +
        "warped_fungus_on_a_stick warped_hyphae warped_nylium warped_planks warped_pressure_plate " +
        "warped_roots warped_sign warped_slab warped_stairs warped_stem warped_trapdoor warped_wart_block " +
        "water_bucket weeping_vines wet_sponge wheat wheat_seeds white_banner white_bed white_carpet " +
        "white_concrete white_concrete_powder white_dye white_glazed_terracotta white_shulker_box " +
        "white_stained_glass white_stained_glass_pane white_terracotta white_tulip white_wool " +
        "witch_spawn_egg wither_rose wither_skeleton_skull wither_skeleton_spawn_egg wolf_spawn_egg " +
        "wooden_axe wooden_hoe wooden_pickaxe wooden_shovel wooden_sword writable_book written_book " +
        "yellow_banner yellow_bed yellow_carpet yellow_concrete yellow_concrete_powder yellow_dye " +
        "yellow_glazed_terracotta yellow_shulker_box yellow_stained_glass yellow_stained_glass_pane " +
        "yellow_terracotta yellow_wool zoglin_spawn_egg zombie_head zombie_horse_spawn_egg " +
        "zombie_spawn_egg zombie_villager_spawn_egg zombified_piglin_spawn_egg",
        // 1: 1.17
        "amethyst_block amethyst_cluster amethyst_shard axolotl_bucket axolotl_spawn_egg azalea " +
        "azalea_leaves big_dripleaf black_candle blue_candle brown_candle budding_amethyst bundle calcite " +
        "candle chiseled_deepslate cobbled_deepslate cobbled_deepslate_slab cobbled_deepslate_stairs " +
        "cobbled_deepslate_wall copper_block copper_ingot copper_ore cracked_deepslate_bricks " +
        "cracked_deepslate_tiles cut_copper cut_copper_slab cut_copper_stairs cyan_candle deepslate " +
        "deepslate_brick_slab deepslate_brick_stairs deepslate_brick_wall deepslate_bricks " +
        "deepslate_coal_ore deepslate_copper_ore deepslate_diamond_ore deepslate_emerald_ore " +
        "deepslate_gold_ore deepslate_iron_ore deepslate_lapis_ore deepslate_redstone_ore " +
        "deepslate_tile_slab deepslate_tile_stairs deepslate_tile_wall deepslate_tiles dripstone_block " +
        "exposed_copper exposed_cut_copper exposed_cut_copper_slab exposed_cut_copper_stairs " +
        "flowering_azalea flowering_azalea_leaves glow_berries glow_ink_sac glow_item_frame glow_lichen " +
        "glow_squid_spawn_egg goat_spawn_egg gray_candle green_candle hanging_roots infested_deepslate " +
        "large_amethyst_bud light light_blue_candle light_gray_candle lightning_rod lime_candle " +
        "magenta_candle medium_amethyst_bud moss_block moss_carpet orange_candle oxidized_copper " +
        "oxidized_cut_copper oxidized_cut_copper_slab oxidized_cut_copper_stairs pink_candle " +
        "pointed_dripstone polished_deepslate polished_deepslate_slab polished_deepslate_stairs " +
        "polished_deepslate_wall powder_snow_bucket purple_candle raw_copper raw_copper_block raw_gold " +
        "raw_gold_block raw_iron raw_iron_block red_candle rooted_dirt sculk_sensor small_amethyst_bud " +
        "small_dripleaf smooth_basalt spore_blossom spyglass tinted_glass tuff waxed_copper_block " +
        "waxed_cut_copper waxed_cut_copper_slab waxed_cut_copper_stairs waxed_exposed_copper " +
        "waxed_exposed_cut_copper waxed_exposed_cut_copper_slab waxed_exposed_cut_copper_stairs " +
        "waxed_oxidized_copper waxed_oxidized_cut_copper waxed_oxidized_cut_copper_slab " +
        "waxed_oxidized_cut_copper_stairs waxed_weathered_copper waxed_weathered_cut_copper " +
        "waxed_weathered_cut_copper_slab waxed_weathered_cut_copper_stairs weathered_copper " +
        "weathered_cut_copper weathered_cut_copper_slab weathered_cut_copper_stairs white_candle " +
        "yellow_candle",
        // 2: 1.17.1
        "",
        // 3: 1.18
        "music_disc_otherside",
        // 4: 1.18.1
        "",
        // 5: 1.18.2
        "",
        // 6: 1.19
        "acacia_chest_boat air allay_spawn_egg birch_chest_boat dark_oak_chest_boat disc_fragment_5 " +
        "echo_shard frog_spawn_egg frogspawn goat_horn jungle_chest_boat mangrove_boat mangrove_button " +
        "mangrove_chest_boat mangrove_door mangrove_fence mangrove_fence_gate mangrove_leaves mangrove_log " +
        "mangrove_planks mangrove_pressure_plate mangrove_propagule mangrove_roots mangrove_sign " +
        "mangrove_slab mangrove_stairs mangrove_trapdoor mangrove_wood mud mud_brick_slab mud_brick_stairs " +
        "mud_brick_wall mud_bricks muddy_mangrove_roots music_disc_5 oak_chest_boat ochre_froglight " +
        "packed_mud pearlescent_froglight recovery_compass reinforced_deepslate sculk sculk_catalyst " +
        "sculk_shrieker sculk_vein spruce_chest_boat stripped_mangrove_log stripped_mangrove_wood " +
        "tadpole_bucket tadpole_spawn_egg verdant_froglight warden_spawn_egg",
        // 7: 1.19.1
        "",
        // 8: 1.19.2
        "",
        // 9: 1.19.3
        "acacia_hanging_sign bamboo_block bamboo_button bamboo_chest_raft bamboo_door bamboo_fence " +
        "bamboo_fence_gate bamboo_hanging_sign bamboo_mosaic bamboo_mosaic_slab bamboo_mosaic_stairs " +
        "bamboo_planks bamboo_pressure_plate bamboo_raft bamboo_sign bamboo_slab bamboo_stairs " +
        "bamboo_trapdoor birch_hanging_sign camel_spawn_egg chiseled_bookshelf crimson_hanging_sign " +
        "dark_oak_hanging_sign ender_dragon_spawn_egg iron_golem_spawn_egg jungle_hanging_sign " +
        "mangrove_hanging_sign oak_hanging_sign piglin_head snow_golem_spawn_egg spruce_hanging_sign " +
        "stripped_bamboo_block warped_hanging_sign wither_spawn_egg",
        // 10: 1.19.4
        "brush cherry_boat cherry_button cherry_chest_boat cherry_door cherry_fence cherry_fence_gate " +
        "cherry_hanging_sign cherry_leaves cherry_log cherry_planks cherry_pressure_plate cherry_sapling " +
        "cherry_sign cherry_slab cherry_stairs cherry_trapdoor cherry_wood " +
        "coast_armor_trim_smithing_template decorated_pot dune_armor_trim_smithing_template " +
        "eye_armor_trim_smithing_template netherite_upgrade_smithing_template pink_petals " +
        "pottery_shard_archer pottery_shard_arms_up pottery_shard_prize pottery_shard_skull " +
        "rib_armor_trim_smithing_template sentry_armor_trim_smithing_template sniffer_spawn_egg " +
        "snout_armor_trim_smithing_template spire_armor_trim_smithing_template stripped_cherry_log " +
        "stripped_cherry_wood suspicious_sand tide_armor_trim_smithing_template torchflower " +
        "torchflower_seeds vex_armor_trim_smithing_template ward_armor_trim_smithing_template " +
        "wild_armor_trim_smithing_template",
        // 11: 1.20
        "angler_pottery_sherd blade_pottery_sherd brewer_pottery_sherd burn_pottery_sherd " +
        "calibrated_sculk_sensor danger_pottery_sherd explorer_pottery_sherd friend_pottery_sherd " +
        "heart_pottery_sherd heartbreak_pottery_sherd host_armor_trim_smithing_template howl_pottery_sherd " +
        "miner_pottery_sherd mourner_pottery_sherd music_disc_relic pitcher_plant pitcher_pod " +
        "plenty_pottery_sherd raiser_armor_trim_smithing_template shaper_armor_trim_smithing_template " +
        "sheaf_pottery_sherd shelter_pottery_sherd silence_armor_trim_smithing_template sniffer_egg " +
        "snort_pottery_sherd suspicious_gravel wayfinder_armor_trim_smithing_template",
        // 12: 1.20.1
        "",
        // 13: 1.20.2
        "",
        // 14: 1.20.3
        "breeze_spawn_egg chiseled_copper chiseled_tuff chiseled_tuff_bricks copper_bulb copper_door " +
        "copper_grate copper_trapdoor crafter exposed_chiseled_copper exposed_copper_bulb " +
        "exposed_copper_door exposed_copper_grate exposed_copper_trapdoor oxidized_chiseled_copper " +
        "oxidized_copper_bulb oxidized_copper_door oxidized_copper_grate oxidized_copper_trapdoor " +
        "polished_tuff polished_tuff_slab polished_tuff_stairs polished_tuff_wall trial_key trial_spawner " +
        "tuff_brick_slab tuff_brick_stairs tuff_brick_wall tuff_bricks tuff_slab tuff_stairs tuff_wall " +
        "waxed_chiseled_copper waxed_copper_bulb waxed_copper_door waxed_copper_grate " +
        "waxed_copper_trapdoor waxed_exposed_chiseled_copper waxed_exposed_copper_bulb " +
        "waxed_exposed_copper_door waxed_exposed_copper_grate waxed_exposed_copper_trapdoor " +
        "waxed_oxidized_chiseled_copper waxed_oxidized_copper_bulb waxed_oxidized_copper_door " +
        "waxed_oxidized_copper_grate waxed_oxidized_copper_trapdoor waxed_weathered_chiseled_copper " +
        "waxed_weathered_copper_bulb waxed_weathered_copper_door waxed_weathered_copper_grate " +
        "waxed_weathered_copper_trapdoor weathered_chiseled_copper weathered_copper_bulb " +
        "weathered_copper_door weathered_copper_grate weathered_copper_trapdoor",
        // 15: 1.20.4
        "",
        // 16: 1.20.5
        "armadillo_scute armadillo_spawn_egg bogged_spawn_egg bolt_armor_trim_smithing_template breeze_rod " +
        "flow_armor_trim_smithing_template flow_banner_pattern flow_pottery_sherd guster_banner_pattern " +
        "guster_pottery_sherd heavy_core mace ominous_bottle ominous_trial_key scrape_pottery_sherd vault " +
        "wind_charge wolf_armor",
        // 17: 1.20.6
        "",
        // 18: 1.21
        "music_disc_creator music_disc_creator_music_box music_disc_precipice",
        // 19: 1.21.1
        "",
        // 20: 1.21.2
        "black_bundle blue_bundle bordure_indented_banner_pattern brown_bundle creaking_heart " +
        "creaking_spawn_egg cyan_bundle field_masoned_banner_pattern gray_bundle green_bundle " +
        "light_blue_bundle light_gray_bundle lime_bundle magenta_bundle orange_bundle pale_hanging_moss " +
        "pale_moss_block pale_moss_carpet pale_oak_boat pale_oak_button pale_oak_chest_boat pale_oak_door " +
        "pale_oak_fence pale_oak_fence_gate pale_oak_hanging_sign pale_oak_leaves pale_oak_log " +
        "pale_oak_planks pale_oak_pressure_plate pale_oak_sapling pale_oak_sign pale_oak_slab " +
        "pale_oak_stairs pale_oak_trapdoor pale_oak_wood pink_bundle purple_bundle red_bundle " +
        "stripped_pale_oak_log stripped_pale_oak_wood white_bundle yellow_bundle",
        // 21: 1.21.3
        "",
        // 22: 1.21.4
        "chiseled_resin_bricks closed_eyeblossom open_eyeblossom resin_block resin_brick resin_brick_slab " +
        "resin_brick_stairs resin_brick_wall resin_bricks resin_clump",
        // 23: 1.21.5
        "blue_egg brown_egg bush cactus_flower firefly_bush leaf_litter short_dry_grass tall_dry_grass " +
        "test_block test_instance_block wildflowers",
        // 24: 1.21.6
        "black_harness blue_harness brown_harness cyan_harness dried_ghast gray_harness green_harness " +
        "happy_ghast_spawn_egg light_blue_harness light_gray_harness lime_harness magenta_harness " +
        "music_disc_tears orange_harness pink_harness purple_harness red_harness white_harness " +
        "yellow_harness",
        // 25: 1.21.7
        "music_disc_lava_chicken",
        // 26: 1.21.8
        "",
        // 27: 1.21.9
        "acacia_shelf bamboo_shelf birch_shelf cherry_shelf copper_axe copper_bars copper_boots " +
        "copper_chain copper_chest copper_chestplate copper_golem_spawn_egg copper_golem_statue " +
        "copper_helmet copper_hoe copper_horse_armor copper_lantern copper_leggings copper_nugget " +
        "copper_pickaxe copper_shovel copper_sword copper_torch crimson_shelf dark_oak_shelf " +
        "exposed_copper_bars exposed_copper_chain exposed_copper_chest exposed_copper_golem_statue " +
        "exposed_copper_lantern exposed_lightning_rod jungle_shelf mangrove_shelf oak_shelf " +
        "oxidized_copper_bars oxidized_copper_chain oxidized_copper_chest oxidized_copper_golem_statue " +
        "oxidized_copper_lantern oxidized_lightning_rod pale_oak_shelf spruce_shelf warped_shelf " +
        "waxed_copper_bars waxed_copper_chain waxed_copper_chest waxed_copper_golem_statue " +
        "waxed_copper_lantern waxed_exposed_copper_bars waxed_exposed_copper_chain " +
        "waxed_exposed_copper_chest waxed_exposed_copper_golem_statue waxed_exposed_copper_lantern " +
        "waxed_exposed_lightning_rod waxed_lightning_rod waxed_oxidized_copper_bars " +
        "waxed_oxidized_copper_chain waxed_oxidized_copper_chest waxed_oxidized_copper_golem_statue " +
        "waxed_oxidized_copper_lantern waxed_oxidized_lightning_rod waxed_weathered_copper_bars " +
        "waxed_weathered_copper_chain waxed_weathered_copper_chest waxed_weathered_copper_golem_statue " +
        "waxed_weathered_copper_lantern waxed_weathered_lightning_rod weathered_copper_bars " +
        "weathered_copper_chain weathered_copper_chest weathered_copper_golem_statue " +
        "weathered_copper_lantern weathered_lightning_rod",
        // 28: 1.21.10
        "",
        // 29: 1.21.11
        "camel_husk_spawn_egg copper_nautilus_armor copper_spear diamond_nautilus_armor diamond_spear " +
        "golden_nautilus_armor golden_spear iron_nautilus_armor iron_spear nautilus_spawn_egg " +
        "netherite_horse_armor netherite_nautilus_armor netherite_spear parched_spawn_egg stone_spear " +
        "wooden_spear zombie_nautilus_spawn_egg",
        // 30: 26.1
        "golden_dandelion",
        // 31: 26.1.1
        "",
        // 32: 26.1.2
        ""
    };

    /** {old bare id, version the new id starts at, new bare id}. */
    public static final String[][] RENAMED = {
        {"grass_path", "1.17", "dirt_path"},
        {"pottery_shard_archer", "1.20", "archer_pottery_sherd"},
        {"pottery_shard_arms_up", "1.20", "arms_up_pottery_sherd"},
        {"pottery_shard_prize", "1.20", "prize_pottery_sherd"},
        {"pottery_shard_skull", "1.20", "skull_pottery_sherd"},
        {"grass", "1.20.3", "short_grass"},
        {"scute", "1.20.5", "turtle_scute"},
        {"chain", "1.21.9", "iron_chain"}
    };
}

package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.eltavan.mmoskilltree.config.defaults.SkillDefaults;
import com.eltavan.mmoskilltree.config.defaults.SkillTreeDefaults;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * Stores skill tree definitions.
 * Loads defaults from skill definitions, then applies sparse overrides from skill-tree.json.
 */
public class SkillTreeConfig {

	private static final Gson GSON = new GsonBuilder()
		.setPrettyPrinting()
		.create();

	private static SkillTreeConfig instance;
	private Path configPath;

	// Current config schema version (override-based)
	public static final int SCHEMA_VERSION = 5;

	// Legacy versions that require full-config migration
	public static final int LEGACY_CONFIG_VERSION = 4;

	// Skill trees by skill ID
	private final Map<String, List<SkillTreeNode>> skillTrees = new HashMap<>();

	// Overrides from config file (only stored, not defaults)
	// Map: skillId -> Map: tier index -> override node
	private final Map<String, Map<Integer, SkillTreeNode>> skillTreeOverrides = new HashMap<>();

	// Default milestone levels for unconfigured skills
	private List<Integer> defaultMilestones = List.of(5, 10, 15, 20, 30, 40, 50, 65, 80, 100);

	// Per-skill milestone overrides (only populated when a skill deviates from defaults)
	private final Map<String, List<Integer>> skillMilestones = new HashMap<>();

	// Combo windows (ms) — separate from milestones
	private final Map<String, Long> skillComboWindowMs = new HashMap<>();

	// Combo finisher hit counts (separate from milestones)
	private final Map<String, Integer> skillComboFinisherHitCount = new HashMap<>();

	// Default choices required per level
	private int defaultChoicesRequired = 1;

	// Generation counter — increments on every tree/override change for cache invalidation
	private final AtomicInteger generation = new AtomicInteger();

	private SkillTreeConfig() {
		// Initialize maps
		for (String skill : SkillRegistry.BUILTIN_SKILL_NAMES) {
			skillTrees.put(skill, new ArrayList<>());
			skillTreeOverrides.put(skill, new TreeMap<>());
		}
		loadDefaults();
	}

	public static SkillTreeConfig getInstance() {
		if (instance == null) {
			instance = new SkillTreeConfig();
		}
		return instance;
	}

	/**
	 * Load default skill trees from skill definitions.
	 * Covers built-in skills and the built-in custom skill IDs (via SkillTreeDefaults).
	 */
	private void loadDefaults() {
		// Built-in skills
		for (String skill : SkillRegistry.BUILTIN_SKILL_NAMES) {
			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(skill, getMilestonesForSkillByName(skill));
			if (!defaults.isEmpty()) {
				skillTrees.put(skill, new ArrayList<>(defaults));
			}
		}

		// Built-in custom skills (use the default milestones)
		for (String customSkill : SkillDefaults.getBuiltinCustomSkillIds()) {
			String id = customSkill.toUpperCase(Locale.ROOT);
			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(customSkill, defaultMilestones);
			if (!defaults.isEmpty()) {
				skillTrees.put(id, new ArrayList<>(defaults));
			}
		}

	}


	/**
	 * Set the config file path.
	 */
	public void setConfigPath(Path path) {
		this.configPath = path;
	}

	/**
	 * Load overrides from skill-tree.json.
	 * Automatically detects legacy V4 format and migrates to V5 overrides.
	 */
	public void load() {
		load(true);
	}

	public void load(boolean checkVersion) {
		try {
			loadFromDisk(checkVersion);
		} finally {
			treesChanged();
		}
	}

	private void loadFromDisk(boolean checkVersion) {
		clearAll();  // Also clears overrides (since effective trees mirror overrides)
		loadDefaults();  // Re-populate defaults

		if (configPath == null) {
			SafeLog.warn("SkillTree config path not set, using defaults only");
			return;
		}
		File configFile = configPath.toFile();
		if (!configFile.exists()) {
			SafeLog.info("SkillTree config file not found, using defaults (no overrides)");
			writeDefaultsReference();
			save();
			return;
		}

		// Check if legacy V4 migration is needed before trying to read as overrides
		if (checkVersion) {
			String fileContent = ConfigVersionUtil.readFileContent(configPath);
			int schemaVersion = ConfigVersionUtil.extractSchemaVersion(fileContent);
			int configVersion = ConfigVersionUtil.extractConfigVersion(fileContent);

			if (schemaVersion == 0 && configVersion > 0 && configVersion <= LEGACY_CONFIG_VERSION) {
				SafeLog.info("Detected legacy V4 skill-tree format, migrating to override-based...");
				migrateFromLegacyV4(configFile);
				writeDefaultsReference();
				// Tree structure changed (overrides replaced indices)
				SkillService.setSkillTreeConfigChanged(true);
				return;
			}
		}

		try (Reader reader = new FileReader(configFile)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

			// Load milestone/combo configuration (before overrides, so defaults merge correctly)
			skillMilestones.clear();
			if (root.has("skillMilestones") && root.get("skillMilestones").isJsonObject()) {
				JsonObject milestonesObj = root.getAsJsonObject("skillMilestones");
				for (Map.Entry<String, JsonElement> entry : milestonesObj.entrySet()) {
					String key = entry.getKey().toUpperCase(Locale.ROOT);
					if (!SkillRegistry.isBuiltinSkill(key)) continue;
					if (entry.getValue().isJsonArray()) {
						List<Integer> levels = new ArrayList<>();
						for (JsonElement el : entry.getValue().getAsJsonArray()) {
							levels.add(el.getAsInt());
						}
						if (!levels.isEmpty()) {
							skillMilestones.put(key, levels);
						}
					}
				}
				// Re-merge defaults with per-skill overrides so milestone positions are correct
				// before applying tier overrides (which are keyed by array index)
				if (!skillMilestones.isEmpty()) {
					for (String skill : SkillRegistry.BUILTIN_SKILL_NAMES) {
						List<SkillTreeNode> tree = skillTrees.get(skill);
						if (tree != null) tree.clear();
					}
					loadDefaults();
				}
			}

			skillComboWindowMs.clear();
			if (root.has("skillComboWindowMs") && root.get("skillComboWindowMs").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("skillComboWindowMs").entrySet()) {
					String key = entry.getKey().toUpperCase(Locale.ROOT);
					if (!SkillRegistry.getInstance().isKnownSkill(key)) continue;
					skillComboWindowMs.put(key, entry.getValue().getAsLong());
				}
			}

			skillComboFinisherHitCount.clear();
			if (root.has("skillComboFinisherHitCount") && root.get("skillComboFinisherHitCount").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("skillComboFinisherHitCount").entrySet()) {
					String key = entry.getKey().toUpperCase(Locale.ROOT);
					if (!SkillRegistry.getInstance().isKnownSkill(key)) continue;
					skillComboFinisherHitCount.put(key, entry.getValue().getAsInt());
				}
			}

			clearOverrides();

			if (root.has("overrides") && root.get("overrides").isJsonObject()) {
				JsonObject overridesObj = root.getAsJsonObject("overrides");
				for (Map.Entry<String, JsonElement> skillEntry : overridesObj.entrySet()) {
					String skillId = skillEntry.getKey().toUpperCase(Locale.ROOT);
					if (!SkillRegistry.getInstance().isKnownSkill(skillId)) continue;

					JsonElement skillElement = skillEntry.getValue();
					// Handle two formats:
					// 1. Map format: {"5": {...}, "10": {...}} (tier -> node)
					// 2. Array format: [{...}, {...}]
					if (skillElement.isJsonObject()) {
						// Map format: tier keys map to overrides
						Map<String, NodeData> tierMap = GSON.fromJson(skillElement,
							new TypeToken<Map<String, NodeData>>() {}.getType());
						if (tierMap != null) {
							applyOverrides(skillId, tierMap);
						}
					} else if (skillElement.isJsonArray()) {
						// Array format: convert to tier map
						Map<String, NodeData> tierMap = new TreeMap<>();
						JsonArray arr = skillElement.getAsJsonArray();
						for (int i = 0; i < arr.size(); i++) {
							NodeData node = GSON.fromJson(arr.get(i), NodeData.class);
							if (node != null) {
								// Use node's tier field if present, otherwise use index
								int tier = arr.get(i).isJsonObject() && arr.get(i).getAsJsonObject().has("tier")
									&& node.tier >= 0 ? node.tier : i;
								tierMap.put(String.valueOf(tier), node);
							}
						}
						if (!tierMap.isEmpty()) {
							applyOverrides(skillId, tierMap);
						}
					}
				}
			}

			int overrideCount = countTotalOverrides();
			SafeLog.info("SkillTree loaded: defaults + " + overrideCount + " tier override(s)");
		} catch (Exception e) {
			SafeLog.severe("Failed to load SkillTree config: " + e.getMessage());
		}

		// Always regenerate the defaults reference (after milestone application)
		writeDefaultsReference();
	}

	/**
	 * Apply tier overrides for a skill. Updates both the override map and effective tree.
	 */
	private void applyOverrides(String skillId, Map<String, NodeData> tierMap) {
		List<SkillTreeNode> effectiveNodes = skillTrees.computeIfAbsent(skillId, k -> new ArrayList<>());
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.computeIfAbsent(skillId, k -> new TreeMap<>());

		for (Map.Entry<String, NodeData> tierEntry : tierMap.entrySet()) {
			try {
				int tier = Integer.parseInt(tierEntry.getKey());
				NodeData nodeData = tierEntry.getValue();
				SkillTreeNode overrideNode = nodeData.toNode(defaultChoicesRequired, skillId, tier);

				// Store override
				overrides.put(tier, overrideNode);

				// Update effective tree
				while (effectiveNodes.size() <= tier) {
					effectiveNodes.add(null);
				}
				effectiveNodes.set(tier, overrideNode);
			} catch (NumberFormatException e) {
				SafeLog.warn("Invalid tier key in SkillTree config for " + skillId + ": " + tierEntry.getKey());
			}
		}
	}

	/**
	 * Migrate from legacy V4 format (full-config) to V5 (override-based).
	 */
	private void migrateFromLegacyV4(File configFile) {
		// Backup the old file
		try {
			Path backupPath = configPath.resolveSibling("skill-tree.v4.backup.json");
			java.nio.file.Files.copy(configPath, backupPath);
			SafeLog.info("Backed up legacy config to: " + backupPath.getFileName());
		} catch (java.io.IOException e) {
			SafeLog.warn("Could not backup legacy config: " + e.getMessage());
		}

		// Load legacy format
		try (Reader reader = new FileReader(configFile)) {
			LegacyConfigData legacyData = GSON.fromJson(reader, LegacyConfigData.class);
			if (legacyData != null) {
				if (legacyData.defaultChoicesRequired > 0) {
					defaultChoicesRequired = legacyData.defaultChoicesRequired;
				}

				// Convert full trees to overrides by comparing with defaults
				if (legacyData.skillTrees != null) {
					for (Map.Entry<String, List<NodeData>> entry : legacyData.skillTrees.entrySet()) {
						String skillId = entry.getKey().toUpperCase(Locale.ROOT);
						if (!SkillRegistry.isBuiltinSkill(skillId)) continue;
						if (entry.getValue() == null) continue;

						List<SkillTreeNode> defaultNodes = SkillTreeDefaults.getDefaults(skillId, getMilestonesForSkillByName(skillId));
						List<NodeData> storedNodes = entry.getValue();

						for (int i = 0; i < storedNodes.size(); i++) {
							NodeData storedData = storedNodes.get(i);
							SkillTreeNode storedNode = storedData.toNode(defaultChoicesRequired, skillId);

							// Only store as override if different from default
							if (i < defaultNodes.size()) {
								SkillTreeNode defaultNode = defaultNodes.get(i);
								if (!nodesMatch(storedNode, defaultNode)) {
									skillTreeOverrides.computeIfAbsent(skillId, k -> new TreeMap<>()).put(i, storedNode);
									// Update effective tree
									List<SkillTreeNode> effective = skillTrees.get(skillId);
									if (effective != null && i < effective.size()) {
										effective.set(i, storedNode);
									}
								}
							} else {
								// Node doesn't exist in defaults - always an override
								skillTreeOverrides.computeIfAbsent(skillId, k -> new TreeMap<>()).put(i, storedNode);
							}
						}
					}
				}
			}

			int migrated = countTotalOverrides();
			SafeLog.info("Migration complete: " + migrated + " tier override(s) detected. Saving new format...");

			// Save in new format
			save();

		} catch (Exception e) {
			SafeLog.severe("Failed to migrate legacy config: " + e.getMessage());
		}
	}

	/**
	 * Check if two nodes are equivalent (same required level, choices required and choices).
	 */
	private boolean nodesMatch(SkillTreeNode a, SkillTreeNode b) {
		if (a.getLevelRequired() != b.getLevelRequired()) return false;
		if (a.getChoicesRequired() != b.getChoicesRequired()) return false;
		if (a.getChoices().size() != b.getChoices().size()) return false;
		for (int i = 0; i < a.getChoices().size(); i++) {
			SkillReward ra = a.getChoices().get(i);
			SkillReward rb = b.getChoices().get(i);
			if (!rewardsMatch(ra, rb)) return false;
		}
		return true;
	}

	/**
	 * Check if two rewards are equivalent (same id, type, value, displayName, description,
	 * combat target, custom combat target and ability filter).
	 */
	public static boolean rewardsMatch(SkillReward a, SkillReward b) {
		if (!a.getId().equals(b.getId())) return false;
		if (a.getType() != b.getType()) return false;
		if (Double.compare(a.getValue(), b.getValue()) != 0) return false;
		if (!strEquals(a.getDisplayName(), b.getDisplayName())) return false;
		if (!strEquals(a.getDescription(), b.getDescription())) return false;
		if (a.getCombatTarget() != b.getCombatTarget()) return false;
		if (!strEquals(a.getCustomCombatTargetId(), b.getCustomCombatTargetId())) return false;
		if (!strEquals(a.getAbilityIdFilter(), b.getAbilityIdFilter())) return false;
		return true;
	}

	private static boolean strEquals(String a, String b) {
		if (a == null && b == null) return true;
		if (a == null || b == null) return false;
		return a.equals(b);
	}

	/**
	 * Save overrides to skill-tree.json (V5 format).
	 */
	public void save() {
		treesChanged();
		
		if (configPath == null) {
			SafeLog.warn("SkillTree config path not set, cannot save");
			return;
		}

		try {
			Files.createDirectories(configPath.getParent());

			OverrideConfigData data = new OverrideConfigData();
			data.schemaVersion = SCHEMA_VERSION;

			// Save milestone configuration (only if non-default — null fields omitted by Gson)
			if (!skillMilestones.isEmpty()) {
				data.skillMilestones = new HashMap<>();
				for (Map.Entry<String, List<Integer>> entry : skillMilestones.entrySet()) {
					data.skillMilestones.put(entry.getKey(), new ArrayList<>(entry.getValue()));
				}
			}
			if (!skillComboWindowMs.isEmpty()) {
				data.skillComboWindowMs = new HashMap<>(skillComboWindowMs);
			}
			if (!skillComboFinisherHitCount.isEmpty()) {
				data.skillComboFinisherHitCount = new HashMap<>(skillComboFinisherHitCount);
			}

			data.overrides = new HashMap<>();

			// Save overrides (tier -> node mapping)
			for (Map.Entry<String, Map<Integer, SkillTreeNode>> entry : skillTreeOverrides.entrySet()) {
				Map<Integer, SkillTreeNode> overrides = entry.getValue();
				if (!overrides.isEmpty()) {
					Map<String, NodeData> tierMap = new TreeMap<>();  // TreeMap for sorted keys
					for (Map.Entry<Integer, SkillTreeNode> tierEntry : overrides.entrySet()) {
						tierMap.put(String.valueOf(tierEntry.getKey()), NodeData.fromNode(tierEntry.getValue()));
					}
					data.overrides.put(entry.getKey(), tierMap);
				}
			}

			try (Writer writer = new FileWriter(configPath.toFile())) {
				GSON.toJson(data, writer);
			}
			
			int overrideCount = countTotalOverrides();
			if (overrideCount > 0) {
				SafeLog.info("SkillTree saved: " + overrideCount + " tier override(s)");
			} else {
				SafeLog.info("SkillTree saved: no overrides (using all defaults)");
			}
		} catch (JsonIOException | IOException e) {
			SafeLog.severe("Failed to save SkillTree config: " + e.getMessage());
		}
	}

	private void writeDefaultsReference() {
		if (configPath == null) return;
		ReferenceFiles.write(
				ReferenceFiles.dirBeside(configPath), "defaults-skill-tree.json",
				w -> GSON.toJson(buildReferenceData(), w));
	}

	/**
	 * Build reference data: default trees plus milestone and combo configuration.
	 */
	private ReferenceData buildReferenceData() {
		ReferenceData data = new ReferenceData();
		data._notice = "AUTO-GENERATED - Do not edit. Shows all default skill tree nodes. Edit skill-tree.json to override specific tiers.";
		data.defaultMilestones = new ArrayList<>(defaultMilestones);
		if (!skillMilestones.isEmpty()) {
			data.skillMilestones = new HashMap<>();
			for (Map.Entry<String, List<Integer>> entry : skillMilestones.entrySet()) {
				data.skillMilestones.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
		}
		if (!skillComboWindowMs.isEmpty()) {
			data.skillComboWindowMs = new HashMap<>(skillComboWindowMs);
		}
		if (!skillComboFinisherHitCount.isEmpty()) {
			data.skillComboFinisherHitCount = new HashMap<>(skillComboFinisherHitCount);
		}
		data.defaultChoicesRequired = defaultChoicesRequired;
		data.skillTrees = new HashMap<>();

		// Built-in skills
		for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(skillName, getMilestonesForSkillByName(skillName));
			if (!defaults.isEmpty()) {
				List<NodeData> nodeDataList = new ArrayList<>();
				for (SkillTreeNode node : defaults) {
					nodeDataList.add(NodeData.fromNode(node));
				}
				data.skillTrees.put(skillName, nodeDataList);
			}
		}

		// Built-in custom skills
		for (String customSkill : SkillDefaults.getBuiltinCustomSkillIds()) {
			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(customSkill, defaultMilestones);
			if (!defaults.isEmpty()) {
				List<NodeData> nodeDataList = new ArrayList<>();
				for (SkillTreeNode node : defaults) {
					nodeDataList.add(NodeData.fromNode(node));
				}
				data.skillTrees.put(customSkill.toUpperCase(Locale.ROOT), nodeDataList);
			}
		}

		return data;
	}

	// ==================== Milestone getters/setters ====================

	public List<Integer> getDefaultMilestones() {
		return Collections.unmodifiableList(defaultMilestones);
	}

	public List<Integer> getMilestonesForSkillByName(String skillId) {
		List<Integer> perSkill = skillMilestones.get(skillId.toUpperCase(Locale.ROOT));
		return perSkill != null ? Collections.unmodifiableList(perSkill) : Collections.unmodifiableList(defaultMilestones);
	}

	public Map<String, List<Integer>> getSkillMilestones() {
		return Collections.unmodifiableMap(skillMilestones);
	}

	public long getComboWindowMsForSkill(@Nullable String skillId) {
		if (skillId != null) {
			Long v = skillComboWindowMs.get(skillId.toUpperCase(Locale.ROOT));
			if (v != null) return v;
			return SkillTreeDefaults.getComboWindowMsDefault(skillId);
		}
		return SkillTreeDefaults.getComboWindowMsDefault(null);
	}

	public int getComboFinisherHitCountForSkill(@Nullable String skillId) {
		if (skillId != null) {
			Integer v = skillComboFinisherHitCount.get(skillId.toUpperCase(Locale.ROOT));
			if (v != null) return v;
			return SkillTreeDefaults.getComboFinisherHitCountDefault(skillId);
		}
		return SkillTreeDefaults.getComboFinisherHitCountDefault(null);
	}

	public int getDefaultChoicesRequired() {
		return defaultChoicesRequired;
	}

	/** Current generation — increments whenever trees or overrides change. Lock-free read for caches. */
	public int generation() {
		return generation.get();
	}

	/** Bump generation due to tree/override changes. */
	private void treesChanged() {
		generation.incrementAndGet();
	}

	// ==================== Skill Tree Access ====================

	public List<SkillTreeNode> getSkillTreeByName(String skillId) {
		List<SkillTreeNode> nodes = skillTrees.get(skillId.toUpperCase(Locale.ROOT));
		return nodes != null ? Collections.unmodifiableList(nodes) : Collections.emptyList();
	}

	public int getNextUnclaimedTierByName(String skillId, int playerLevel, java.util.List<String> claimedRewards) {
		List<SkillTreeNode> nodes = getSkillTreeByName(skillId);
		if (nodes == null || nodes.isEmpty()) return -1;

		for (SkillTreeNode node : nodes) {
			if (node == null) continue;
			int tier = node.getTier();
			if (!node.isUnlocked(playerLevel)) continue;

			boolean claimed = claimedRewards != null && tier < claimedRewards.size()
				&& claimedRewards.get(tier) != null;

			if (!claimed) {
				return tier;
			}
		}

		return -1;
	}

	public List<Integer> getUnclaimedTiersByName(String skillId, int playerLevel, java.util.List<String> claimedRewards) {
		java.util.List<Integer> unclaimed = new java.util.ArrayList<>();
		List<SkillTreeNode> nodes = getSkillTreeByName(skillId);
		if (nodes == null || nodes.isEmpty()) return unclaimed;

		for (SkillTreeNode node : nodes) {
			if (node == null) continue;
			int tier = node.getTier();
			if (!node.isUnlocked(playerLevel)) continue;

			boolean claimed = claimedRewards != null && tier < claimedRewards.size()
				&& claimedRewards.get(tier) != null;

			if (!claimed) {
				unclaimed.add(tier);
			}
		}

		return unclaimed;
	}

	/**
	 * Get the override nodes for a skill (for editing).
	 */
	public Map<Integer, SkillTreeNode> getOverridesByName(String skillId) {
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.get(skillId.toUpperCase(Locale.ROOT));
		return overrides != null ? Collections.unmodifiableMap(overrides) : Collections.emptyMap();
	}

	/**
	 * Get a specific node by tier for a skill.
	 */
	public SkillTreeNode getNodeByName(String skillId, int tier) {
		List<SkillTreeNode> nodes = skillTrees.get(skillId.toUpperCase(Locale.ROOT));
		if (nodes == null) return null;
		for (SkillTreeNode node : nodes) {
			if (node != null && node.getTier() == tier) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Get the max tier for a skill.
	 */
	public int getMaxTierByName(String skillId) {
		List<SkillTreeNode> nodes = skillTrees.get(skillId.toUpperCase(Locale.ROOT));
		return nodes != null ? nodes.size() : 0;
	}

	/**
	 * Check if a tier uses its default (has no override).
	 */
	public boolean isDefaultByName(String skillId, int tier) {
		return !skillTreeOverrides.getOrDefault(skillId.toUpperCase(Locale.ROOT), Collections.emptyMap()).containsKey(tier);
	}

	/**
	 * Check if a tier is disabled (overridden with empty choices).
	 */
	public boolean isTierDisabledByName(String skillId, int tier) {
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.get(skillId.toUpperCase(Locale.ROOT));
		if (overrides == null) return false;
		SkillTreeNode node = overrides.get(tier);
		return node != null && node.getChoices().isEmpty();
	}

	/**
	 * Get the default node for a tier (for reset operation).
	 */
	public SkillTreeNode getDefaultNodeByName(String skillId, int tier) {
		List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(skillId, getMilestonesForSkillByName(skillId));
		if (tier >= 0 && tier < defaults.size()) {
			return defaults.get(tier);
		}
		return null;
	}

	// ==================== Override Modification Methods ====================

	/**
	 * Set a tier override for a skill.
	 * Only call this if the node actually differs from the default.
	 */
	public void setTierOverrideByName(String skillId, int tier, SkillTreeNode node) {
		String key = skillId.toUpperCase(Locale.ROOT);
		
		// Store in overrides map
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.computeIfAbsent(key, k -> new TreeMap<>());
		overrides.put(tier, node);

		// Update effective trees
		List<SkillTreeNode> effective = skillTrees.computeIfAbsent(key, k -> new ArrayList<>());
		while (effective.size() <= tier) {
			effective.add(null);
		}
		effective.set(tier, node);

		save();
		
		// Flag the skill tree change
		SkillService.setSkillTreeConfigChanged(true);
	}

	/**
	 * Disable a tier for a skill (set to empty choices at given level).
	 */
	public void disableTierByName(String skillId, int tier) {
		SkillTreeNode existing = getNodeByName(skillId, tier);
		int levelRequired = existing != null ? existing.getLevelRequired() : 0;
		int choicesRequired = existing != null ? existing.getChoicesRequired() : 1;
		SkillTreeNode disabledNode = new SkillTreeNode(tier, levelRequired, choicesRequired, new ArrayList<>());
		setTierOverrideByName(skillId, tier, disabledNode);
	}

	/**
	 * Remove a tier override (revert to default).
	 * For tiers that don't exist in defaults, removes the node from the array
	 * to keep trees fully compacted.
	 */
	public void removeTierOverrideByName(String skillId, int tier) {
		String key = skillId.toUpperCase(Locale.ROOT);
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.get(key);
		if (overrides != null) {
			overrides.remove(tier);
		}

		// Try to restore default, or remove the tier entirely
		SkillTreeNode defaultNode = getDefaultNodeByName(key, tier);
		List<SkillTreeNode> effective = skillTrees.get(key);
		
		if (defaultNode != null) {
			// Tier exists in defaults, restore it
			if (effective != null && tier < effective.size()) {
				effective.set(tier, defaultNode);
			}
		} else if (effective != null && tier >= 0 && tier < effective.size()) {
			// Tier doesn't exist in defaults - remove from array entirely
			effective.remove(tier);
			
			// Re-index remaining overrides that came after this tier
			if (overrides != null) {
				Map<Integer, SkillTreeNode> reindexed = new TreeMap<>();
				for (Map.Entry<Integer, SkillTreeNode> entry : overrides.entrySet()) {
					int t = entry.getKey();
					if (t > tier) {
						// Shift down by 1
						SkillTreeNode n = entry.getValue();
						SkillTreeNode shifted = new SkillTreeNode(t - 1, n.getLevelRequired(), n.getChoicesRequired(), n.getChoices());
						reindexed.put(t - 1, shifted);
						if (t - 1 < effective.size()) {
							effective.set(t - 1, shifted);
						}
					} else {
						reindexed.put(t, entry.getValue());
					}
				}
				overrides.clear();
				overrides.putAll(reindexed);
			}
		}
		
		save();
		
		// Flag the skill tree change
		SkillService.setSkillTreeConfigChanged(true);
	}

	/**
	 * Count total overrides across all skills.
	 */
	public int countTotalOverrides() {
		int count = 0;
		for (Map<Integer, SkillTreeNode> overrides : skillTreeOverrides.values()) {
			count += overrides.size();
		}
		return count;
	}

	// ==================== Milestone Setters ====================

	public void setDefaultMilestones(List<Integer> milestones) {
		this.defaultMilestones = new ArrayList<>(milestones);
		save();
	}

	public void setDefaultChoicesRequired(int choicesRequired) {
		this.defaultChoicesRequired = Math.max(1, choicesRequired);
		save();
	}

	public void setSkillMilestonesByName(String skillId, List<Integer> milestones) {
		String key = skillId.toUpperCase(Locale.ROOT);
		if (!SkillRegistry.isBuiltinSkill(key)) return;
		skillMilestones.put(key, new ArrayList<>(milestones));

		// Rebuild defaults with new milestone length, preserving any existing overrides
		List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(key, getMilestonesForSkillByName(key));
		if (!defaults.isEmpty()) {
			skillTrees.put(key, new ArrayList<>(defaults));
		}
		// Re-apply existing overrides onto new defaults (by tier index)
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.get(key);
		if (overrides != null) {
			List<SkillTreeNode> effective = skillTrees.get(key);
			for (Map.Entry<Integer, SkillTreeNode> entry : overrides.entrySet()) {
				int tier = entry.getKey();
				while (effective.size() <= tier) effective.add(null);
				effective.set(tier, entry.getValue());
			}
		}

		save();
		SkillService.setSkillTreeConfigChanged(true);
	}

	public void removeSkillMilestonesByName(String skillId) {
		String key = skillId.toUpperCase(Locale.ROOT);
		if (!SkillRegistry.isBuiltinSkill(key)) return;
		skillMilestones.remove(key);

		// Rebuild defaults with default milestones, preserving any existing overrides
		List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(key, getMilestonesForSkillByName(key));
		if (!defaults.isEmpty()) {
			skillTrees.put(key, new ArrayList<>(defaults));
		}
		Map<Integer, SkillTreeNode> overrides = skillTreeOverrides.get(key);
		if (overrides != null) {
			List<SkillTreeNode> effective = skillTrees.get(key);
			for (Map.Entry<Integer, SkillTreeNode> entry : overrides.entrySet()) {
				int tier = entry.getKey();
				while (effective.size() <= tier) effective.add(null);
				effective.set(tier, entry.getValue());
			}
		}

		save();
		SkillService.setSkillTreeConfigChanged(true);
	}

	// ==================== Legacy compatibility (full tree replacement) ====================

	/**
	 * Set a skill tree directly (replaces the effective tree; overrides are left as they are).
	 * Note: In V5, prefer setTierOverrideByName for single-tier changes.
	 */
	public void setSkillTreeByName(String skillId, List<SkillTreeNode> nodes) {
		skillTrees.put(skillId.toUpperCase(Locale.ROOT), new ArrayList<>(nodes));
		save();
	}

	private void clearOverrides() {
		for (Map<Integer, SkillTreeNode> overrides : skillTreeOverrides.values()) {
			overrides.clear();
		}
	}

	private void clearAll() {
		for (List<SkillTreeNode> nodes : skillTrees.values()) {
			nodes.clear();
		}
		for (Map<Integer, SkillTreeNode> overrides : skillTreeOverrides.values()) {
			overrides.clear();
		}
		skillComboWindowMs.clear();
		skillComboFinisherHitCount.clear();
		skillTrees.keySet().removeIf(key -> !SkillRegistry.isBuiltinSkill(key));
		skillTreeOverrides.keySet().removeIf(key -> !SkillRegistry.isBuiltinSkill(key));
	}

	/**
	 * Ensure default trees are loaded for skills that are missing them.
	 */
	public boolean ensureDefaults() {
		boolean addedDefaults = false;

		for (String skill : SkillRegistry.BUILTIN_SKILL_NAMES) {
			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(skill, getMilestonesForSkillByName(skill));
			List<SkillTreeNode> current = skillTrees.get(skill);
			if (!defaults.isEmpty() && (current == null || current.isEmpty())) {
				skillTrees.put(skill, new ArrayList<>(defaults));
				SafeLog.info("Loaded skill tree defaults for: " + skill);
				addedDefaults = true;
			}
		}

		if (addedDefaults) {
			save();
		}

		return addedDefaults;
	}

	/**
	 * Reload the config from disk.
	 */
	public void reload() {
		load(false);  // Skip migration check
		SafeLog.info("SkillTree config reloaded");
	}

	/**
	 * Reload skill tree defaults and replace any saved overrides.
	 * Per-skill milestone and combo settings are cleared.
	 */
	public void reloadDefaults() {
		clearAll();
		skillMilestones.clear();
		skillComboWindowMs.clear();
		skillComboFinisherHitCount.clear();
		loadDefaults();
		save();
		writeDefaultsReference();
		SafeLog.info("SkillTree defaults reloaded and saved to config");
	}

	// ==================== Redundant Override Trimming ====================

	/**
	 * Trim overrides that are identical to current defaults.
	 * Keeps only genuinely customized tiers (using nodesMatch comparison).
	 */
	public int trimRedundantOverrides() {
		int trimmed = 0;
		for (Map.Entry<String, Map<Integer, SkillTreeNode>> skillEntry : skillTreeOverrides.entrySet()) {
			String skillId = skillEntry.getKey();
			Map<Integer, SkillTreeNode> overrides = skillEntry.getValue();

			List<SkillTreeNode> defaults = SkillTreeDefaults.getDefaults(skillId, getMilestonesForSkillByName(skillId));

			List<Integer> toRemove = new ArrayList<>();
			for (Map.Entry<Integer, SkillTreeNode> entry : overrides.entrySet()) {
				int tier = entry.getKey();
				SkillTreeNode overrideNode = entry.getValue();
				if (tier < defaults.size() && nodesMatch(overrideNode, defaults.get(tier))) {
					toRemove.add(tier);
				}
			}

			for (int tier : toRemove) {
				overrides.remove(tier);
				// Also restore effective tree
				List<SkillTreeNode> effective = skillTrees.get(skillId);
				if (effective != null && tier < defaults.size() && tier < effective.size()) {
					effective.set(tier, defaults.get(tier));
				}
				trimmed++;
			}
		}

		if (trimmed > 0) {
			save();
			SafeLog.info("Trimmed " + trimmed + " redundant skill tree override(s)");
		}

		return trimmed;
	}

	// ==================== Data Classes for JSON ====================

	/**
	 * V5 override-based config format.
	 * Contains milestone config, combo config, and sparse overrides.
	 */
	private static class OverrideConfigData {
		int schemaVersion;
		Map<String, List<Integer>> skillMilestones;
		Map<String, Long> skillComboWindowMs;
		Map<String, Integer> skillComboFinisherHitCount;
		Map<String, Map<String, NodeData>> overrides;
	}

	/**
	 * Structure for the auto-generated defaults reference file (combined view).
	 */
	private static class ReferenceData {
		String _notice;
		List<Integer> defaultMilestones;
		Map<String, List<Integer>> skillMilestones;
		Map<String, Long> skillComboWindowMs;
		Map<String, Integer> skillComboFinisherHitCount;
		int defaultChoicesRequired;
		Map<String, List<NodeData>> skillTrees;
	}

	/**
	 * Legacy config format (V4 and earlier).
	 * Used for migration.
	 */
	private static class LegacyConfigData {
		int configVersion;  // V4 uses "configVersion" instead of "schemaVersion"
		List<Integer> defaultMilestones;
		int defaultChoicesRequired;
		Map<String, List<NodeData>> skillTrees;
	}

	/**
	 * Node data for JSON serialization.
	 * Compatible with both V4 and V5 formats.
	 */
	static class NodeData {
		int tier;
		int levelRequired;
		int choicesRequired;
		int requiredLevel;  // V4 compat
		int xpRequired;     // V4 compat
		List<RewardData> choices;
		List<RewardData> rewards;  // V4 compat field name

		static NodeData fromNode(SkillTreeNode node) {
			NodeData data = new NodeData();
			data.tier = node.getTier();
			data.levelRequired = node.getLevelRequired();
			data.choicesRequired = node.getChoicesRequired();
			data.choices = new ArrayList<>();
			for (SkillReward reward : node.getChoices()) {
				data.choices.add(RewardData.fromReward(reward));
			}
			return data;
		}

		SkillTreeNode toNode(int defaultChoicesRequired) {
			return toNode(defaultChoicesRequired, null);
		}

		SkillTreeNode toNode(int defaultChoicesRequired, String skillId) {
			return toNode(defaultChoicesRequired, skillId, tier);
		}

		SkillTreeNode toNode(int defaultChoicesRequired, String skillId, int forcedTier) {
			// Use choices if present, fall back to rewards (V4 compat)
			List<RewardData> rewardList = choices != null && !choices.isEmpty() ? choices : rewards;

			List<SkillReward> parsedRewards = new ArrayList<>();
			if (rewardList != null) {
				for (RewardData rd : rewardList) {
					parsedRewards.add(rd.toReward(skillId));
				}
			}

			// Use levelRequired if set, otherwise fall back to requiredLevel or xpRequired (V4 compat)
			int level = levelRequired;
			if (level == 0 && requiredLevel > 0) {
				level = requiredLevel;
			}
			if (level == 0 && xpRequired > 0 && xpRequired <= 100) {
				// Treat a small xpRequired value as the level
				level = xpRequired;
			}

			// Use choicesRequired if set, otherwise use default
			int required = choicesRequired > 0 ? choicesRequired : defaultChoicesRequired;

			return new SkillTreeNode(forcedTier, level, required, parsedRewards);
		}
	}

	/**
	 * Reward data for JSON serialization.
	 * Compatible with both V4 and V5 formats.
	 */
	static class RewardData {
		String id;
		String type;
		double value;
		String displayName;
		String description;
		String nameKey;
		String descriptionKey;
		String combatTarget;
		String abilityIdFilter;
		// Dual-target HP range fields — only serialized when non-default
		Double selfHpRangeMin;
		Double selfHpRangeMax;
		Double targetHpRangeMin;
		Double targetHpRangeMax;

		static RewardData fromReward(SkillReward reward) {
			RewardData data = new RewardData();
			data.id = reward.getId();
			data.type = reward.getType().name();
			data.value = reward.getValue();
			data.displayName = reward.getDisplayName();
			data.description = reward.getDescription();
			data.nameKey = reward.getNameKey();
			data.descriptionKey = reward.getDescriptionKey();
			// Use getTargetString() for persistence (works for both built-in and custom targets)
			data.combatTarget = reward.getTargetString();
			data.abilityIdFilter = reward.getAbilityIdFilter();
			// Only serialize non-default HP range values to keep config clean
			if (reward.getSelfHpRangeMin() > 0.0) data.selfHpRangeMin = reward.getSelfHpRangeMin();
			if (reward.getSelfHpRangeMax() < 1.0) data.selfHpRangeMax = reward.getSelfHpRangeMax();
			if (reward.getTargetHpRangeMin() > 0.0) data.targetHpRangeMin = reward.getTargetHpRangeMin();
			if (reward.getTargetHpRangeMax() < 1.0) data.targetHpRangeMax = reward.getTargetHpRangeMax();
			return data;
		}

		SkillReward toReward() {
			return toReward(null);
		}

		SkillReward toReward(String skillId) {
			SkillRewardType rewardType = SkillRewardType.fromString(type);
			if (rewardType == null) rewardType = SkillRewardType.BONUS_XP;

			// Parse HP range fields (null → full range 0.0..1.0)
			double selfMin = selfHpRangeMin != null ? selfHpRangeMin : 0.0;
			double selfMax = selfHpRangeMax != null ? selfHpRangeMax : 1.0;
			double targetMin = targetHpRangeMin != null ? targetHpRangeMin : 0.0;
			double targetMax = targetHpRangeMax != null ? targetHpRangeMax : 1.0;

			// Parse stored combat target — handles both built-in names and
			// custom IDs in persisted data.
			if (combatTarget != null && !combatTarget.isEmpty()) {
				CombatTarget builtIn = CombatTarget.fromString(combatTarget);
				if (builtIn != null) {
					return new SkillReward(id, rewardType, value, displayName, description,
						builtIn, null, abilityIdFilter, selfMin, selfMax, targetMin, targetMax).withDisplayKeys(nameKey, descriptionKey);
				}
				// Persisted custom skill ID: store upper-cased as custom target
				return new SkillReward(id, rewardType, value, displayName, description,
					CombatTarget.ALL,
					combatTarget.toUpperCase(java.util.Locale.ROOT),
					abilityIdFilter, selfMin, selfMax, targetMin, targetMax).withDisplayKeys(nameKey, descriptionKey);
			}
			// No stored target: fall back to the node's skillId.
			// Only targetable reward types get a combat filter; others keep ALL.
			if (skillId != null && isTargetableRewardType(rewardType)) {
				CombatTarget builtIn = CombatTarget.fromString(skillId);
				if (builtIn != null) {
					return new SkillReward(id, rewardType, value, displayName, description,
						builtIn, null, abilityIdFilter, selfMin, selfMax, targetMin, targetMax).withDisplayKeys(nameKey, descriptionKey);
				}
				// Custom skill: use the upper-cased skill ID as custom target
				return new SkillReward(id, rewardType, value, displayName, description,
					CombatTarget.ALL,
					skillId.toUpperCase(java.util.Locale.ROOT),
					abilityIdFilter, selfMin, selfMax, targetMin, targetMax).withDisplayKeys(nameKey, descriptionKey);
			}
			return new SkillReward(id, rewardType, value, displayName, description,
				CombatTarget.ALL, null, abilityIdFilter, selfMin, selfMax, targetMin, targetMax).withDisplayKeys(nameKey, descriptionKey);
		}

		private static boolean isTargetableRewardType(SkillRewardType type) {
			return type == SkillRewardType.BONUS_XP
				|| type == SkillRewardType.LUCK
				|| type == SkillRewardType.FORTUNE
				|| type == SkillRewardType.HASTE
				|| type == SkillRewardType.VEIN_MINER;
		}
	}
}

/*
 * Builds the default XP boost templates from a fixed list of boost permission nodes. Each node is
 * parsed by BoostPermission and turned into a template keyed by the node string. The list is
 * assembled fresh on every call. It holds fixed groups for all skills and for the gathering,
 * combat and crafting groups, each for self and for all targets, followed by two nodes for each
 * built-in skill and each built-in custom skill. Nodes the parser rejects are dropped without
 * error, and the returned map keeps the order in which the nodes were listed.
 */
package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.boost.BoostPermission;
import com.eltavan.mmoskilltree.boost.BoostTemplateDefinition;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides hardcoded default XP boost templates, keyed by their boost permission node.
 * Nodes that fail to parse are skipped.
 */
public class BoostTemplateDefaults {

    /**
     * Each call rebuilds both the list and the map, so callers get independent maps.
     */
    public static Map<String, BoostTemplateDefinition> getAllDefaults() {
        List<String> permNodes = buildDefaultPermissionNodes();
        // LinkedHashMap keeps list order; a repeated node would keep its first position and take
        // the later template.
        Map<String, BoostTemplateDefinition> defaults = new LinkedHashMap<>();
        for (String permNode : permNodes) {
            // A null result means the node could not be parsed. It is skipped, so one bad node
            // does not stop the others.
            BoostPermission bp = BoostPermission.parseFromPermission(permNode);
            if (bp != null) {
                defaults.put(permNode, BoostTemplateDefinition.fromPermission(bp));
            }
        }
        return defaults;
    }

    /**
     * Nodes follow mmoskilltree.xpboosts.<scope>.<target>.<three more segments>. The scope is all,
     * gathering, combat, crafting or a lowercase skill id, and the target is self or all. The last
     * three segments are left for BoostPermission to interpret. The fixed sections give 48 nodes,
     * and each skill adds 2 more.
     */
    private static List<String> buildDefaultPermissionNodes() {
        List<String> defaults = new ArrayList<>();

        // === Self, All Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.all.self.1_25.15.30");
        defaults.add("mmoskilltree.xpboosts.all.self.1_25.30.60");
        defaults.add("mmoskilltree.xpboosts.all.self.1_5.15.60");
        defaults.add("mmoskilltree.xpboosts.all.self.1_5.30.120");
        defaults.add("mmoskilltree.xpboosts.all.self.1_5.60.180");
        defaults.add("mmoskilltree.xpboosts.all.self.2_0.15.120");
        defaults.add("mmoskilltree.xpboosts.all.self.2_0.30.180");
        defaults.add("mmoskilltree.xpboosts.all.self.2_0.60.360");
        defaults.add("mmoskilltree.xpboosts.all.self.3_0.15.240");
        defaults.add("mmoskilltree.xpboosts.all.self.3_0.30.360");
        defaults.add("mmoskilltree.xpboosts.all.self.4_0.15.360");
        defaults.add("mmoskilltree.xpboosts.all.self.5_0.10.480");

        // === Self, Gathering Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.gathering.self.1_5.30.60");
        defaults.add("mmoskilltree.xpboosts.gathering.self.1_5.60.120");
        defaults.add("mmoskilltree.xpboosts.gathering.self.2_0.30.120");
        defaults.add("mmoskilltree.xpboosts.gathering.self.2_0.60.240");

        // === Self, Combat Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.combat.self.1_5.30.60");
        defaults.add("mmoskilltree.xpboosts.combat.self.1_5.60.120");
        defaults.add("mmoskilltree.xpboosts.combat.self.2_0.30.120");
        defaults.add("mmoskilltree.xpboosts.combat.self.2_0.60.240");

        // === Self, Crafting Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.crafting.self.1_5.30.60");
        defaults.add("mmoskilltree.xpboosts.crafting.self.1_5.60.120");
        defaults.add("mmoskilltree.xpboosts.crafting.self.2_0.30.120");
        defaults.add("mmoskilltree.xpboosts.crafting.self.2_0.60.240");

        // === All Targets, All Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.all.all.1_25.15.120");
        defaults.add("mmoskilltree.xpboosts.all.all.1_25.30.180");
        defaults.add("mmoskilltree.xpboosts.all.all.1_25.60.360");
        defaults.add("mmoskilltree.xpboosts.all.all.1_5.15.240");
        defaults.add("mmoskilltree.xpboosts.all.all.1_5.30.360");
        defaults.add("mmoskilltree.xpboosts.all.all.1_5.60.480");
        defaults.add("mmoskilltree.xpboosts.all.all.2_0.15.480");
        defaults.add("mmoskilltree.xpboosts.all.all.2_0.30.720");
        defaults.add("mmoskilltree.xpboosts.all.all.2_0.60.1440");
        defaults.add("mmoskilltree.xpboosts.all.all.3_0.15.720");
        defaults.add("mmoskilltree.xpboosts.all.all.3_0.30.1440");
        defaults.add("mmoskilltree.xpboosts.all.all.5_0.15.1440");

        // === All Targets, Gathering Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.gathering.all.1_5.30.240");
        defaults.add("mmoskilltree.xpboosts.gathering.all.1_5.60.480");
        defaults.add("mmoskilltree.xpboosts.gathering.all.2_0.30.480");
        defaults.add("mmoskilltree.xpboosts.gathering.all.2_0.60.720");

        // === All Targets, Combat Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.combat.all.1_5.30.240");
        defaults.add("mmoskilltree.xpboosts.combat.all.1_5.60.480");
        defaults.add("mmoskilltree.xpboosts.combat.all.2_0.30.480");
        defaults.add("mmoskilltree.xpboosts.combat.all.2_0.60.720");

        // === All Targets, Crafting Skills Templates ===
        defaults.add("mmoskilltree.xpboosts.crafting.all.1_5.30.240");
        defaults.add("mmoskilltree.xpboosts.crafting.all.1_5.60.480");
        defaults.add("mmoskilltree.xpboosts.crafting.all.2_0.30.480");
        defaults.add("mmoskilltree.xpboosts.crafting.all.2_0.60.720");

        // === All Targets, Individual Skill Templates (builtin skills, then built-in custom skills) ===
        for (String skillId : SkillRegistry.BUILTIN_SKILL_NAMES) {
            String skillName = skillId.toLowerCase(Locale.ROOT);
            defaults.add("mmoskilltree.xpboosts." + skillName + ".all.1_5.30.360");
            defaults.add("mmoskilltree.xpboosts." + skillName + ".all.2_0.30.720");
        }
        // Built-in custom skills get the same two nodes as built-in skills and are appended after
        // them. An id that appears in both lists yields duplicate nodes, which collapse into one
        // map key.
        for (String skillId : SkillDefaults.getBuiltinCustomSkillIds()) {
            String skillName = skillId.toLowerCase(Locale.ROOT);
            defaults.add("mmoskilltree.xpboosts." + skillName + ".all.1_5.30.360");
            defaults.add("mmoskilltree.xpboosts." + skillName + ".all.2_0.30.720");
        }

        // The order of this list becomes the order of the map that getAllDefaults returns.
        return defaults;
    }
}

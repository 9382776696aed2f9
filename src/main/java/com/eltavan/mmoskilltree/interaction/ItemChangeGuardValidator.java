package com.eltavan.mmoskilltree.interaction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.util.JarResources;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mechanically enforces the chain-lifecycle guard for item-asset interaction files: a held-input "hold"
 * node that holds the player's item over time then consumes that item (or fires a cast) downstream must AUTHOR
 * {@code OnItemChangeBehavior}, so a mid-hold hotbar swap cannot land the consume on whatever stack is
 * selected at the hold's end.
 *
 * <ul>
 *   <li>A {@code "Charging"} node's {@code OnItemChangeBehavior} of {@code Fail} or {@code Finish} is
 *       reported as a warning ({@code CHARGING_FAIL_FINISH_CLOBBERED}); only {@code Cancel} is accepted
 *       without a warning on a Charging node.</li>
 *   <li>Any node with a positive {@code RunTime} is also treated as a hold and checked the same way.</li>
 * </ul>
 *
 * <p>A hold node (a {@code Type == "Charging"} node, or any node carrying a positive {@code RunTime}) that
 * commits work downstream of itself — a consume ({@code ModifyInventory}) or a cast ({@code MmoCastAbility})
 * appearing anywhere in its branches or in the continuation after it in the same {@code Interactions}
 * array — AND authors no {@code OnItemChangeBehavior} is an error ({@code HOLD_NODE_UNGUARDED}). A hold whose
 * downstream does not commit is not flagged, and a node that authors an {@code OnItemChangeBehavior} of any
 * value is not reported as unguarded.
 *
 * <p>Scope: the item interaction chains, the root interactions and the item files themselves (including the
 * {@code DefaultValue} interaction chains nested in them). The decision ({@link #decide}) is a pure
 * {@code (fileLabel, rootNode)} function; the reader ({@link #validate}/{@link #scanShipped}) feeds the shipped
 * files through the same decision.
 */
public final class ItemChangeGuardValidator {
    /**
     * Static-only validator; the private constructor keeps it from being instantiated.
     */
    private ItemChangeGuardValidator() {}

    /**
     * Domain tag put on every Finding this validator emits.
     */
    static final String DOMAIN = "item_change_guard";

    /** Asset directories (JAR-relative) scanned for item interaction files: chains, root interactions and items. */
    private static final List<String> SCAN_DIRS = List.of(
        "/Server/Item/Interactions",
        "/Server/Item/RootInteractions",
        "/Server/Item/Items");

    /** Node Types that commit work against a held item: a consume, or a cast. */
    private static final Set<String> COMMIT_TYPES = Set.of("ModifyInventory", "MmoCastAbility");

    /** Child keys whose values are branches or nested sequences of a node. */
    private static final Set<String> BRANCH_KEYS = Set.of("Next", "Failed", "Interactions", "DefaultValue");

    /**
     * Decides the guard over ONE already-parsed root interaction node: every hold node that commits work
     * downstream without authoring {@code OnItemChangeBehavior} is an {@code HOLD_NODE_UNGUARDED} error, and a
     * {@code Fail}/{@code Finish} on a {@code Type == Charging} node ({@code CHARGING_FAIL_FINISH_CLOBBERED}) is a
     * warning. Self-contained: it never reads an asset.
     *
     * @param fileLabel a human-readable file identifier used to sign findings
     * @param root the parsed top-level interaction node of that file
     * @return the findings; empty when nothing needs changing
     */
    @Nonnull
    public static List<Finding> decide(@Nonnull String fileLabel, @Nonnull JsonElement root) {
        // Findings collect in walk order, so one file can yield several errors and warnings.
        List<Finding> out = new ArrayList<>();
        // The root starts with an empty continuation, since nothing follows the top-level node in
        // its file.
        scan(fileLabel, root, List.of(), out);
        return out;
    }

    /**
     * Walks one node, its sub-branches, and its {@code Interactions} sequence, deciding each node against the
     * commit work reachable DOWNSTREAM of it. {@code continuation} is the list of nodes that follow this node
     * in the enclosing sequences; commit work in those is downstream too.
     */
    private static void scan(@Nonnull String fileLabel, @Nullable JsonElement el,
                             @Nonnull List<JsonElement> continuation, @Nonnull List<Finding> out) {
        // A missing or null element ends this branch quietly instead of being reported.
        if (el == null || el.isJsonNull()) {
            return;
        }
        // A bare array is a sequence, so each element picks up its later siblings as continuation.
        if (el.isJsonArray()) {
            scanSequence(fileLabel, el.getAsJsonArray(), continuation, out);
            return;
        }
        // Primitives such as strings and numbers carry no nodes to check.
        if (!el.isJsonObject()) {
            return;
        }
        JsonObject node = el.getAsJsonObject();

        // Any OnItemChangeBehavior counts as a guard, whatever its value, and a hold with nothing
        // downstream to commit is not flagged.
        if (isHoldNode(node) && !node.has("OnItemChangeBehavior")
                && commitsDownstream(node, continuation)) {
            out.add(Finding.error(DOMAIN, "HOLD_NODE_UNGUARDED", unguardedMessage(fileLabel, node), fileLabel));
        }
        // Checked separately from the unguarded case, so a Charging node that authors Fail is
        // warned about but not reported as unguarded.
        String clobbered = clobberedChargingBehavior(node);
        if (clobbered != null) {
            out.add(Finding.warning(DOMAIN, "CHARGING_FAIL_FINISH_CLOBBERED",
                clobberedMessage(fileLabel, clobbered), fileLabel));
        }

        // Sequences and branch children of this node inherit the node's own outer continuation.
        List<JsonElement> nodeContinuation = continuation;
        // Members are walked in the JsonObject's own order, which decides the order of findings
        // within one node.
        for (Map.Entry<String, JsonElement> member : node.entrySet()) {
            String key = member.getKey();
            JsonElement value = member.getValue();
            // Only an array-valued Interactions is treated as a sequence; an object under this key
            // drops to the BRANCH_KEYS case below.
            if ("Interactions".equals(key) && value.isJsonArray()) {
                scanSequence(fileLabel, value.getAsJsonArray(), nodeContinuation, out);
            } else if ("DefaultValue".equals(key) && value.isJsonObject()
                    && value.getAsJsonObject().get("Interactions") instanceof JsonArray seq) {
                scanSequence(fileLabel, seq, nodeContinuation, out);
            } else if (BRANCH_KEYS.contains(key)) {
                for (JsonElement branch : branchNodes(value)) {
                    scan(fileLabel, branch, nodeContinuation, out);
                }
            } else if (value.isJsonObject() || value.isJsonArray()) {
                // Any other nested structure starts with no continuation.
                scan(fileLabel, value, List.of(), out);
            }
        }
    }

    /** Walks a sequence in order: a node's continuation is every node after it in the array plus the outer
     *  continuation. The LAST node carries the outer continuation unchanged. */
    private static void scanSequence(@Nonnull String fileLabel, @Nonnull JsonArray seq,
                                     @Nonnull List<JsonElement> continuation, @Nonnull List<Finding> out) {
        // Quadratic in sequence length, because every position builds its own tail list; e.g. a
        // 4-node sequence gives tails of 3, 2, 1 and 0 nodes, each with the outer continuation
        // appended.
        for (int i = 0; i < seq.size(); i++) {
            List<JsonElement> rest = new ArrayList<>();
            for (int j = i + 1; j < seq.size(); j++) {
                rest.add(seq.get(j));
            }
            // The outer continuation comes after the in-array tail, so the last node sees only the
            // outer continuation.
            rest.addAll(continuation);
            scan(fileLabel, seq.get(i), rest, out);
        }
    }

    /** The child node(s) hanging off a branch value: a node object, the values of a label/index map, or
     *  a nested sequence. */
    @Nonnull
    private static List<JsonElement> branchNodes(@Nonnull JsonElement branch) {
        List<JsonElement> out = new ArrayList<>();
        if (branch.isJsonObject()) {
            JsonObject obj = branch.getAsJsonObject();
            // An object with a Type is one node; without one it is read as a label/index map, and
            // each value is a child.
            if (obj.has("Type")) {
                out.add(obj);
            } else {
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    out.add(entry.getValue());
                }
            }
        } else if (branch.isJsonArray()) {
            // An array is passed whole, so scan() walks it as a sequence.
            out.add(branch);
        }
        return out;
    }

    /** A hold node: a {@code Type == "Charging"} node or any node carrying a positive numeric {@code RunTime}. */
    static boolean isHoldNode(@Nonnull JsonObject node) {
        // A Charging node counts as a hold whether or not it has a RunTime.
        if (isChargingNode(node)) {
            return true;
        }
        JsonElement runTime = node.get("RunTime");
        try {
            // RunTime of 0, a negative value or a missing one is not a hold; for example RunTime
            // 0.5 is.
            return runTime != null && runTime.isJsonPrimitive() && runTime.getAsDouble() > 0.0;
        } catch (RuntimeException notANumber) {
            // A non-numeric primitive such as "abc" makes getAsDouble throw, and that is read as
            // not a hold.
            return false;
        }
    }

    /** True when {@code node} is a {@code "Charging"} node. */
    static boolean isChargingNode(@Nonnull JsonObject node) {
        JsonElement type = node.get("Type");
        // The match is exact and case-sensitive; "charging" is not a Charging node.
        return type != null && type.isJsonPrimitive() && "Charging".equals(type.getAsString());
    }

    /**
     * Returns the authored {@code OnItemChangeBehavior} value when it is {@code Fail} or {@code Finish} on a
     * {@code Type == Charging} node, else {@code null}. {@code Cancel} (and an absent key) yields {@code null}.
     */
    @Nullable
    static String clobberedChargingBehavior(@Nonnull JsonObject node) {
        if (!isChargingNode(node)) {
            return null;
        }
        JsonElement behavior = node.get("OnItemChangeBehavior");
        // A non-primitive value, such as an object, is ignored rather than warned about.
        if (behavior == null || !behavior.isJsonPrimitive()) {
            return null;
        }
        String value = behavior.getAsString();
        // Cancel or any other string gives null, so only Fail and Finish are warned about.
        return ("Fail".equals(value) || "Finish".equals(value)) ? value : null;
    }

    /** True when commit work is reachable downstream of the hold: anywhere inside its branches, or in
     *  the continuation that follows it. */
    private static boolean commitsDownstream(@Nonnull JsonObject hold, @Nonnull List<JsonElement> continuation) {
        // Only BRANCH_KEYS members are searched; a commit under any other key of the hold itself
        // does not count.
        for (Map.Entry<String, JsonElement> member : hold.entrySet()) {
            if (BRANCH_KEYS.contains(member.getKey()) && containsCommit(member.getValue())) {
                return true;
            }
        }
        // Any commit in a following sibling or an enclosing tail counts, however deep it sits.
        for (JsonElement later : continuation) {
            if (containsCommit(later)) {
                return true;
            }
        }
        return false;
    }

    /** True when any object under {@code el} carries a commit {@code Type}; object members and array elements
     *  are walked by value. */
    static boolean containsCommit(@Nullable JsonElement el) {
        // A null or missing element holds no commit.
        if (el == null || el.isJsonNull()) {
            return false;
        }
        if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) {
                if (containsCommit(child)) {
                    return true;
                }
            }
            return false;
        }
        if (!el.isJsonObject()) {
            return false;
        }
        JsonObject obj = el.getAsJsonObject();
        JsonElement type = obj.get("Type");
        // A matching Type ends the search at once; the object's other members are not looked at.
        if (type != null && type.isJsonPrimitive() && COMMIT_TYPES.contains(type.getAsString())) {
            return true;
        }
        // The search goes into every member, not only the branch keys, so a commit nested anywhere
        // is found.
        for (Map.Entry<String, JsonElement> member : obj.entrySet()) {
            if (containsCommit(member.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static String unguardedMessage(@Nonnull String fileLabel, @Nonnull JsonObject node) {
        JsonElement type = node.get("Type");
        // A node with no string Type, such as a bare RunTime hold, is shown as "(untyped)".
        String typeName = type != null && type.isJsonPrimitive() ? type.getAsString() : "(untyped)";
        return "'" + fileLabel + "' holds the player's item over time (a '" + typeName + "' node) and then "
            + "consumes it or fires a cast, but the hold does not author OnItemChangeBehavior. Author it "
            + "explicitly (Cancel aborts the chain on a mid-hold hotbar swap) so the consume can never land on "
            + "whichever stack is held after a swap; relying on the engine default leaves that decision outside "
            + "this file.";
    }

    @Nonnull
    private static String clobberedMessage(@Nonnull String fileLabel, @Nonnull String value) {
        // The wording is shown to the asset author and names Cancel as the value to use instead.
        return "'" + fileLabel + "' authors OnItemChangeBehavior: " + value + " on a Charging node. The engine's "
            + "client-driven charge state recompute silently overwrites Fail and Finish on a Charging node every "
            + "tick, so the authored value never takes effect; only Cancel reliably terminates a Charging hold on a "
            + "held-item change. Author Cancel instead.";
    }

    /** Reads every interaction file under the scanned item dirs and returns its findings. */
    @Nonnull
    public static List<Finding> validate() {
        List<Finding> out = new ArrayList<>();
        scanShipped(out);
        return out;
    }

    /** Scans every shipped item interaction file into {@code out}; returns how many files were read. */
    static int scanShipped(@Nonnull List<Finding> out) {
        // Uses a one-slot array because the lambda cannot assign a captured local.
        int[] scanned = {0};
        for (String dir : SCAN_DIRS) {
            // Only files ending in .json are visited; each directory is scanned on its own.
            JarResources.forEachFile(dir, ".json", (fileName, content) -> {
                // The count goes up before parsing, so files that fail to parse are still counted
                // as read.
                scanned[0]++;
                try {
                    // The finding label is just the file name, without the directory, so the same
                    // name in two directories can't be told apart in findings.
                    out.addAll(decide(fileName, JsonParser.parseString(content)));
                } catch (RuntimeException parseFailure) {
                    // Skip an unparseable file so it doesn't stop the rest of the scan.
                    SafeLog.warn("Item-change guard: cannot parse " + fileName + " under " + dir + ": "
                        + parseFailure.getMessage());
                }
            });
        }
        return scanned[0];
    }
}

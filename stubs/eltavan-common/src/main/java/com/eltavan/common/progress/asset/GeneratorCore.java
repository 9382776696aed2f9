// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.eltavan.common.validation.Finding;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/** Expands a {@link GeneratorSpec} into its children (the cartesian product of its axes). */
public final class GeneratorCore {

    /** Children are capped so a mistaken axis cannot flood the registry. */
    public static final int MAX_CHILDREN = 4096;

    private static final Pattern TOKEN = Pattern.compile("\\{([A-Za-z0-9_]+)}");

    /** The children of one generator, and what was wrong with it. */
    public record Expansion(@Nonnull List<GeneratedBody> bodies, @Nonnull List<Finding> issues) {
    }

    private GeneratorCore() {}

    /**
     * @param domain     finding domain (e.g. {@code mastery})
     * @param label      what a child is, for messages (e.g. {@code mastery track})
     * @param axisValues the values of an enumerated axis source
     */
    @Nonnull
    public static Expansion expand(@Nonnull GeneratorSpec spec, @Nonnull String domain, @Nonnull String label,
                                   @Nonnull Function<String, List<String>> axisValues) {
        List<Finding> issues = new ArrayList<>();
        List<GeneratedBody> bodies = new ArrayList<>();
        String gid = spec.generatorId();
        if (!spec.isEnabled()) return new Expansion(bodies, issues);
        String base = spec.getBase();
        String pattern = spec.getIdPattern();
        JsonObject child = spec.getChild();
        if (base == null || pattern == null || pattern.isBlank() || child == null) {
            issues.add(Finding.error(domain, "GENERATOR_INCOMPLETE", "Generator '" + gid
                    + "' needs Base, IdPattern and Child to make any " + label, gid));
            return new Expansion(bodies, issues);
        }
        List<String> tokens = new ArrayList<>();
        List<List<String>> axes = new ArrayList<>();
        for (GeneratorAxisAsset axis : spec.axesOrEmpty()) {
            if (axis == null || axis.token() == null) {
                issues.add(Finding.error(domain, "GENERATOR_AXIS", "Generator '" + gid + "' has an axis without a Token", gid));
                continue;
            }
            List<String> values = new ArrayList<>(axis.values());
            if (axis.source() != null) values.addAll(axisValues.apply(axis.source()));
            Set<String> distinct = new LinkedHashSet<>();
            for (String v : values) if (v != null && !v.isBlank()) distinct.add(v.trim());
            if (distinct.isEmpty()) {
                issues.add(Finding.warning(domain, "GENERATOR_EMPTY_AXIS", "Generator '" + gid + "' axis '"
                        + axis.token() + "' has no values, so it makes no " + label, gid));
                return new Expansion(bodies, issues);
            }
            tokens.add(axis.token());
            axes.add(new ArrayList<>(distinct));
        }
        Matcher m = TOKEN.matcher(pattern);
        while (m.find()) {
            if (!tokens.contains(m.group(1))) {
                issues.add(Finding.error(domain, "GENERATOR_TOKEN", "Generator '" + gid + "' IdPattern names {"
                        + m.group(1) + "}, which no axis fills", gid));
                return new Expansion(bodies, issues);
            }
        }
        Set<String> ids = new LinkedHashSet<>();
        int[] at = new int[axes.size()];
        while (true) {
            Map<String, String> bind = new LinkedHashMap<>();
            for (int i = 0; i < axes.size(); i++) bind.put(tokens.get(i), axes.get(i).get(at[i]));
            String id = fill(pattern, bind).toLowerCase(Locale.ROOT);
            if (!ids.add(id)) {
                issues.add(Finding.warning(domain, "GENERATOR_COLLISION", "Generator '" + gid + "' makes '" + id
                        + "' twice; only the first " + label + " is kept", gid));
            } else if (bodies.size() >= MAX_CHILDREN) {
                issues.add(Finding.error(domain, "GENERATOR_TOO_MANY", "Generator '" + gid + "' would make more than "
                        + MAX_CHILDREN + " " + label + "s; the rest are skipped", gid));
                break;
            } else {
                bodies.add(new GeneratedBody(id, base, fill(child, bind).getAsJsonObject()));
            }
            int k = axes.size() - 1;
            while (k >= 0 && ++at[k] == axes.get(k).size()) at[k--] = 0;
            if (k < 0) break;
        }
        return new Expansion(bodies, issues);
    }

    @Nonnull
    private static String fill(@Nonnull String text, @Nonnull Map<String, String> bind) {
        Matcher m = TOKEN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String v = bind.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Nonnull
    private static JsonElement fill(@Nonnull JsonElement el, @Nonnull Map<String, String> bind) {
        if (el.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                o.add(fill(e.getKey(), bind), fill(e.getValue(), bind));
            }
            return o;
        }
        if (el.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement e : el.getAsJsonArray()) a.add(fill(e, bind));
            return a;
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(fill(el.getAsString(), bind));
        }
        return el.deepCopy();
    }
}

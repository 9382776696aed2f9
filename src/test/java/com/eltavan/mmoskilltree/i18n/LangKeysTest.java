/*
 * Checks that every translation key the plug-in looks up has an English line whose positional
 * placeholders match the number of arguments the call passes. The first test walks the main
 * sources with comments blanked, finds lookup calls by regex, splits each call's arguments with a
 * small bracket-aware parser and checks the literal keys. It then checks keys built from enum
 * values and from reflected noun suffixes. Finally it swaps the shared english and prefix fields
 * to the library's lang file and rescans for namespaced keys. Faults are collected and reported in
 * one assertion, and a second test checks tooltip labels for the shipped stat files.
 */
package com.eltavan.mmoskilltree.i18n;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.ParamKeys;
import com.eltavan.mmoskilltree.pages.render.MasteryModifierRenderer;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every key the plug-in looks up has an English line whose positional placeholders match the call's
 * arguments: literal keys of {@code Msg.tr}, {@code Messages.getForLang}, {@code Msg.key("mmoskilltree.…")}
 * and {@code hl("…")} (its {@code .hl} key) scanned from the sources, and keys built from enum ids; then the
 * {@code ziggfreedcommon.*} keys of {@code Msg.key}/{@code Message.translation} in the shared library's lang file.
 */
class LangKeysTest {

    /**
     * The pattern ends in an opening parenthesis, so m.end() - 1 is the index of the call's '('.
     * Both MmoDescribable.hl and a bare hl call match with a name ending in hl.
     */
    private static final Pattern CALL =
            Pattern.compile("\\b(Msg\\.tr|Messages\\.getForLang|Msg\\.key|Message\\.translation|MmoDescribable\\.hl|\\bhl)\\(");
    /**
     * Matches one double-quoted literal, allowing escaped characters inside it. Group 1 is the
     * content without the quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Matches a positional placeholder such as {0}, or {1 followed by any text up to the closing
     * brace. Group 1 is the index.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)[^}]*}");

    /**
     * Not final: the second pass of the first test replaces this with the library's lang lines,
     * and check always reads whichever map is current.
     */
    private Map<String, String> english = LangResources.english();
    /** The namespace whose {@code Msg.key}/{@code Message.translation} keys are checked. */
    private String prefix = "mmoskilltree.";
    /**
     * Filled by check across both passes and every enum loop, so a single assertion lists all
     * problems at once.
     */
    private final List<String> faults = new ArrayList<>();

    @Test
    void everyLookedUpKeyHasAnEnglishLineWithMatchingPlaceholders() throws Exception {
        // The basedir system property, when set, names the project root. Otherwise the root is
        // taken as two levels above the working directory.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("basedir", "../.."), "src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                // Comments are blanked first so commented-out calls are not checked. The file name
                // is only used to label faults.
                scan(file.getFileName().toString(), stripComments(Files.readString(file)));
            }
        }
        // Keys built from enum ids are expected to take no arguments, hence 0.
        for (SkillCategory c : SkillCategory.values()) check("category." + c.name().toLowerCase(Locale.ROOT), 0, "SkillCategory");
        for (SkillCategory c : SkillCategory.values()) check("ui.viewxp.category." + c.name().toLowerCase(Locale.ROOT), 0, "SkillCategory");
        for (CombatTarget t : CombatTarget.values()) check(t.getLocalizationKey(), 0, "CombatTarget");
        for (SkillRewardType t : SkillRewardType.values()) check("reward." + t.name().toLowerCase(Locale.ROOT), 0, "SkillRewardType");
        for (String s : DamageSchools.ROSTER) {
            check("damageschool." + s.toLowerCase(Locale.ROOT) + ".name", 0, "DamageSchools");
            // A school summary line must use exactly one placeholder, {0}.
            check("ability.summary.school." + s.toLowerCase(Locale.ROOT), 1, "MmoDescribable.dmg");
        }
        // nounSuffix is private, so it is reached by reflection. A result that is not a String,
        // including null, fails the instanceof pattern and that parameter key is skipped.
        Method noun = MasteryModifierRenderer.class.getDeclaredMethod("nounSuffix", String.class);
        noun.setAccessible(true);
        for (String k : ParamKeys.CANONICAL) {
            if (noun.invoke(null, k) instanceof String suffix) check("mastery.mod.noun." + suffix, 0, "MasteryModifierRenderer");
        }
        // The shared library replacement's keys, and the plug-in's own ziggfreedcommon.* keys, in its lang files.
        Path root = Path.of(System.getProperty("basedir", "../.."));
        // Second pass: with english and prefix reassigned, scan checks only Msg.key and
        // Message.translation keys under ziggfreedcommon. against the library's file.
        english = LangResources.parse(Files.readString(
                root.resolve("stubs/eltavan-common/src/main/resources/Server/Languages/en-US/ziggfreedcommon.lang")));
        prefix = "ziggfreedcommon.";
        // The second tree is the same plug-in source scanned in the first pass. This time only its
        // namespaced ziggfreedcommon. keys are checked.
        for (String dir : List.of("stubs/eltavan-common/src/main/java", "src/main/java")) {
            try (Stream<Path> files = Files.walk(root.resolve(dir))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    scan(file.getFileName().toString(), stripComments(Files.readString(file)));
                }
            }
        }
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    /** Every stat an item can carry that {@code MmoStatNames} names has its label in the shipped client.lang. */
    @Test
    void everyNamedItemStatHasATooltipLabel() throws Exception {
        // Tooltip labels live in the shipped client.lang, not in the lang data used by the first
        // test.
        Map<String, String> client = LangResources.file("en-US", "client.lang");
        // These level stats are exempt from needing a tooltip label.
        Set<String> levels = Set.of("MMO_CombatLevel", "MMO_TotalLevel", "MMO_HighestSkillLevel");
        List<String> missing = new ArrayList<>();
        // Each file in the stats folder is one stat id named after the file. Sorting keeps the
        // missing list in a stable order.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("basedir", "../.."), "src/main/resources/Server/Entity/Stats"))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String id = f.getFileName().toString().replaceFirst("\\.json$", "");
                // A stat counts as named if it has the MMO_ prefix or if DamageSchools maps it to
                // a school as a bonus or resist stat. For example, MMO_TotalLevel.json gives id
                // MMO_TotalLevel, which is named but exempt through levels.
                boolean named = id.startsWith("MMO_") || DamageSchools.schoolOfBonusStat(id) != null
                        || DamageSchools.schoolOfResistStat(id) != null;
                if (named && !levels.contains(id) && !client.containsKey("itemTooltip.stats." + id)) missing.add(id);
            }
        }
        assertTrue(missing.isEmpty(), "no itemTooltip.stats.<id> line in en-US/client.lang for " + missing);
    }

    /**
     * Finds each lookup call in one comment-free source, extracts its literal key or keys and its
     * argument count, applies the current prefix rules and passes each key to check.
     */
    private void scan(String file, String src) {
        Matcher m = CALL.matcher(src);
        while (m.find()) {
            List<String> args = args(src, m.end() - 1);
            // Keys of hl calls get .hl appended and must have no placeholders, since passed is
            // forced to 0 for them.
            boolean hl = m.group(1).endsWith("hl");
            // Messages.getForLang takes the language first, so its key is the second argument.
            int keyAt = m.group(1).equals("Messages.getForLang") ? 1 : 0;
            // Calls with too few arguments to hold a key are skipped.
            if (args.size() <= keyAt) continue;
            // A literal key, or both branches of "cond ? \"a\" : \"b\"".
            String keyArg = args.get(keyAt);
            Matcher lit = LITERAL.matcher(keyArg);
            List<String> keys = new ArrayList<>();
            // Accepted only when one literal spans the whole argument, meaning the sole other
            // quote is the last character. Keys built by concatenation or taken from variables
            // match neither branch and add no keys.
            if (keyArg.startsWith("\"") && keyArg.endsWith("\"") && keyArg.indexOf('"', 1) == keyArg.length() - 1) {
                keys.add(keyArg.substring(1, keyArg.length() - 1));
            } else if (keyArg.matches("(?s)[^\"]*\\?\\s*\"[^\"]*\"\\s*:\\s*\"[^\"]*\"")) {
                while (lit.find()) keys.add(lit.group(1));
            }
            // Every argument after the key is counted as a placeholder value. For example,
            // getForLang(lang, "k", a, b) gives 4 - 1 - 1 = 2.
            int passed = hl ? 0 : args.size() - keyAt - 1;
            for (String key : keys) {
                // Only these two calls carry the namespace in the key. It must match the current
                // prefix and is removed before lookup, so a Msg.key for "mmoskilltree.ui.x" is
                // checked as ui.x.
                boolean namespaced = m.group(1).equals("Msg.key") || m.group(1).equals("Message.translation");
                if (namespaced) {
                    if (!key.startsWith(prefix)) continue;
                    key = key.substring(prefix.length());
                    // Message.translation fills named params later; only its key is checked.
                    if (m.group(1).equals("Message.translation")) passed = -1;
                } else if (!prefix.equals("mmoskilltree.")) {
                    // In the library pass, calls without a namespace are skipped, because their
                    // keys were already checked against the plug-in's own lines in the first pass.
                    continue;
                }
                // The line number is one more than the number of newlines before the match. This
                // stays right because stripComments keeps every line break.
                check(hl ? key + ".hl" : key, passed, file + " line " + (src.substring(0, m.start()).split("\n", -1).length));
            }
        }
    }

    /**
     * Records a fault when the key has no English line. Unless passed is -1, it also records one
     * when the set of placeholder indices is not exactly 0 to passed - 1.
     */
    private void check(String key, int passed, String where) {
        String text = english.get(key);
        if (text == null) {
            faults.add("no English line for " + key + " (" + where + ")");
            return;
        }
        if (passed < 0) return;
        TreeSet<Integer> used = new TreeSet<>();
        Matcher p = PLACEHOLDER.matcher(text);
        while (p.find()) used.add(Integer.parseInt(p.group(1)));
        // For example, text with {0} and {2} and passed 2 fails because the largest index is 2,
        // not 1. A repeated {0} counts once, so "{0} and {0}" matches passed 1.
        if (used.size() != passed || (!used.isEmpty() && used.last() != passed - 1)) {
            faults.add(key + " = " + text + " has placeholders " + used + " but " + where + " passes " + passed);
        }
    }

    /** The top-level arguments of the call whose '(' is at {@code open}. */
    private static List<String> args(String s, int open) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // One depth counter covers (, [ and { together, so commas inside nested calls, array
        // initialisers or lambdas are not split points.
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                int j = skipQuoted(s, i);
                cur.append(s, i, j);
                // skipQuoted returns the index just past the literal, and the loop's i++ moves
                // there, so brackets and commas inside strings are copied unparsed.
                i = j - 1;
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                // The call's own '(' raises depth to 1 and is not copied into the first argument.
                if (depth++ == 0) continue;
            } else if (c == ')' || c == ']' || c == '}') {
                // The bracket that closes the call ends the scan. A blank final argument is not
                // added, so an empty call yields an empty list.
                if (--depth == 0) {
                    if (!cur.toString().isBlank()) out.add(cur.toString().strip());
                    return out;
                }
            } else if (c == ',' && depth == 1) {
                // A comma at depth 1 completes one top-level argument.
                out.add(cur.toString().strip());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        // Reached only when the source ends before the call is closed, and returns the arguments
        // found so far.
        return out;
    }

    /** The index just past the string or char literal starting at {@code i}. */
    private static int skipQuoted(String s, int i) {
        char q = s.charAt(i);
        // A text block runs to the next triple quote, and the +3 steps past that closer.
        if (q == '"' && s.startsWith("\"\"\"", i)) return s.indexOf("\"\"\"", i + 3) + 3;
        int j = i + 1;
        while (s.charAt(j) != q) j += s.charAt(j) == '\\' ? 2 : 1;
        return j + 1;
    }

    /** The source with comments blanked (line breaks kept), string literals untouched. */
    private static String stripComments(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                int j = skipQuoted(s, i);
                out.append(s, i, j);
                i = j;
            } else if (s.startsWith("//", i)) {
                int j = s.indexOf('\n', i);
                // A line comment is dropped up to, but not including, its newline, so the line
                // count is unchanged.
                i = j < 0 ? s.length() : j;
            } else if (s.startsWith("/*", i)) {
                int j = s.indexOf("*/", i + 2) + 2;
                // A block comment is replaced by only its newlines, keeping later match positions
                // on their original line numbers.
                out.append(s.substring(i, j).replaceAll("[^\n]", ""));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}

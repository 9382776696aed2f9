package com.eltavan.mmoskilltree.ability.modifier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses an {@link AbilityModifier} from JSON. Every key is read through {@link JsonKeys}.
 */
public final class AbilityModifierJson {

    private AbilityModifierJson() {}

    /**
     * Parses one modifier block, or {@code null} when its {@code "Shape"} is unknown (absent = FLAT).
     * The value reads via {@code "Value"}, the param key via {@code "ParamKey"}.
     */
    @Nullable
    public static AbilityModifier parse(@Nonnull JsonObject json) {
        JsonElement shapeEl = JsonKeys.get(json, "Shape");
        // The shape is uppercased before lookup, so "percent" and "PERCENT" both parse.
        String shapeStr = shapeEl != null ? shapeEl.getAsString().toUpperCase(Locale.ROOT) : "FLAT";
        AbilityModifier.Shape shape = parseShape(shapeStr);
        // A block with an unknown shape yields null, and nothing else in it is read.
        if (shape == null) return null;

        AbilityModifier.Builder b = AbilityModifier.builder().shape(shape);

        JsonElement keyEl = JsonKeys.get(json, "ParamKey");
        if (keyEl != null) b.paramKey(keyEl.getAsString());

        JsonElement valueEl = JsonKeys.get(json, "Value");
        // getAsDouble throws when "Value" is not numeric; that exception is not caught here.
        if (valueEl != null) b.number(valueEl.getAsDouble());
        // A modifier with no "Value" keeps the builder default (0).

        readScope(json, b);

        JsonObject condObj = JsonKeys.getObject(json, "Condition");
        if (condObj != null) b.condition(parseCondition(condObj));

        // TRIGGER-only fields: the skill-tree event id + the payload; only primitive payload values are kept.
        if (shape == AbilityModifier.Shape.TRIGGER) {
            JsonElement eventEl = JsonKeys.get(json, "TriggerEvent");
            if (eventEl != null) b.triggerEvent(eventEl.getAsString());

            JsonObject payloadObj = JsonKeys.getObject(json, "Payload");
            if (payloadObj != null) {
                Map<String, Object> payload = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : payloadObj.entrySet()) {
                    JsonElement v = e.getValue();
                    // Arrays and objects in the payload are dropped; only numbers, booleans and
                    // strings are kept.
                    if (v.isJsonPrimitive()) {
                        // Every JSON number becomes a Double, so 3 in the payload is read back as
                        // 3.0.
                        if (v.getAsJsonPrimitive().isNumber()) payload.put(e.getKey(), v.getAsDouble());
                        else if (v.getAsJsonPrimitive().isBoolean()) payload.put(e.getKey(), v.getAsBoolean());
                        else payload.put(e.getKey(), v.getAsString());
                    }
                }
                b.triggerPayload(payload);
            }
        }

        // ADD_STEP-only: anchor, source id and payload ref. A string payload is the ref; an inline object
        // is referenced by its top-level Id, or else decoded through the ability body codec.
        if (shape == AbilityModifier.Shape.ADD_STEP) {
            parseAddStep(json, b);
        }

        return b.build();
    }

    /** Maps a {@code "Shape"} string: unknown ⇒ null, legacy OVERRIDE/ADD_PARAM coerce to SET. */
    @Nullable
    private static AbilityModifier.Shape parseShape(@Nonnull String shapeStr) {
        // Both legacy names are coerced to SET before the enum lookup, which would otherwise
        // reject them.
        if ("OVERRIDE".equals(shapeStr) || "ADD_PARAM".equals(shapeStr)) return AbilityModifier.Shape.SET;
        try {
            return AbilityModifier.Shape.valueOf(shapeStr);
        } catch (IllegalArgumentException e) {
            return null; // unknown shape
        }
    }

    /**
     * Reads the scope fields ({@code TargetAbility}, {@code TargetSkill}, {@code School},
     * {@code CombatTarget}) off this block; none ⇒ uniform.
     */
    private static void readScope(@Nonnull JsonObject json, @Nonnull AbilityModifier.Builder b) {
        JsonElement te = JsonKeys.get(json, "TargetAbility");
        if (te != null) b.targetAbility(te.getAsString());
        JsonElement ts = JsonKeys.get(json, "TargetSkill");
        if (ts != null) b.targetSkill(ts.getAsString());
        JsonElement school = JsonKeys.get(json, "School");
        if (school != null) b.school(school.getAsString());
        JsonElement combatTarget = JsonKeys.get(json, "CombatTarget");
        if (combatTarget != null) {
            // A native-family name parses to the family; anything else is taken as a custom skill id.
            String id = combatTarget.getAsString();
            // A name that CombatTarget recognises wins; any other string becomes a custom skill
            // id.
            CombatTarget enumVal = CombatTarget.fromString(id);
            if (enumVal != null) b.combatTarget(enumVal);
            else b.combatTarget(id);
        }
    }

    /** Reads an ADD_STEP block's anchor + source + payload ref off {@code json}. */
    private static void parseAddStep(@Nonnull JsonObject json, @Nonnull AbilityModifier.Builder b) {
        JsonElement anchor = JsonKeys.get(json, "InsertAnchor");
        if (anchor != null) {
            try {
                b.insertAnchor(AbilityModifier.InsertAnchor.valueOf(
                        anchor.getAsString().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // An unknown anchor is logged and left unset; the modifier is still built, with a
                // null insertAnchor.
                SafeLog.warn("AbilityModifierJson: ADD_STEP modifier has an unknown InsertAnchor '"
                        + anchor.getAsString() + "'");
            }
        }
        JsonElement src = JsonKeys.get(json, "SourceId");
        if (src != null) b.sourceId(src.getAsString());

        JsonElement payload = JsonKeys.get(json, "StepPayload");
        if (payload == null) return; // no payload
        if (payload.isJsonPrimitive() && payload.getAsJsonPrimitive().isString()) {
            String ref = payload.getAsString();
            // A blank string ref is logged and skipped rather than stored as an empty payload id.
            if (!ref.isBlank()) b.stepPayload(ref);
            else SafeLog.warn("AbilityModifierJson: ADD_STEP modifier has a blank StepPayload ref - skipping");
        } else if (payload.isJsonObject()) {
            JsonObject chain = payload.getAsJsonObject();
            // A top-level Id names an authored chain; reference it by that id.
            JsonElement chainId = JsonKeys.get(chain, "Id");
            // A non-blank string Id takes priority, and then the inline body is never decoded.
            if (chainId != null && chainId.isJsonPrimitive() && chainId.getAsJsonPrimitive().isString()
                    && !chainId.getAsString().isBlank()) {
                b.stepPayload(chainId.getAsString());
            } else {
                String registered = registerInlineChain(chain);
                if (registered != null && !registered.isBlank()) b.stepPayload(registered);
                else SafeLog.warn("AbilityModifierJson: ADD_STEP modifier StepPayload is an inline object and the "
                        + "engine's RootInteraction child-asset codec is not armed in this JVM - author a "
                        + "Server/Item/RootInteractions/*.json chain and reference it by id, or give the object "
                        + "a top-level Id naming one - skipping");
            }
        } else {
            SafeLog.warn("AbilityModifierJson: ADD_STEP modifier StepPayload is neither a string ref nor an object - skipping");
        }
    }

    /**
     * Decodes an inline payload chain object through the ability body codec and returns the resulting id,
     * or null when decoding fails (e.g. the codec is not available in this JVM).
     */
    @Nullable
    private static String registerInlineChain(@Nonnull JsonObject obj) {
        try {
            return AbilityAsset.bodyCodec()
                    .decodeJson(RawJsonReader.fromJsonString(obj.toString()), new ExtraInfo());
        } catch (Throwable ignored) {
            // Any Throwable, including linkage errors, is swallowed here; the caller logs a
            // warning when this returns null.
            return null; // codec unavailable or object rejected
        }
    }

    /** Parses a modifier {@code Condition} object into a {@link ModifierCondition}. */
    @Nonnull
    private static ModifierCondition parseCondition(@Nonnull JsonObject json) {
        // Absent sub-objects or keys leave the builder's own defaults in place.
        ModifierCondition.Builder b = ModifierCondition.builder();

        JsonObject selfHp = JsonKeys.getObject(json, "SelfHp");
        if (selfHp != null) {
            JsonElement min = JsonKeys.get(selfHp, "Min");
            if (min != null) b.selfHpMin(min.getAsDouble());
            JsonElement max = JsonKeys.get(selfHp, "Max");
            if (max != null) b.selfHpMax(max.getAsDouble());
        }

        JsonObject targetHp = JsonKeys.getObject(json, "TargetHp");
        if (targetHp != null) {
            JsonElement min = JsonKeys.get(targetHp, "Min");
            if (min != null) b.targetHpMin(min.getAsDouble());
            JsonElement max = JsonKeys.get(targetHp, "Max");
            if (max != null) b.targetHpMax(max.getAsDouble());
        }

        JsonElement hostileOnlyEl = JsonKeys.get(json, "HostileOnly");
        if (hostileOnlyEl != null) b.hostileOnly(hostileOnlyEl.getAsBoolean());

        JsonElement onCritOnlyEl = JsonKeys.get(json, "OnCritOnly");
        if (onCritOnlyEl != null) b.onCritOnly(onCritOnlyEl.getAsBoolean());

        JsonElement filterEl = JsonKeys.get(json, "Filter");
        if (filterEl != null) b.filter(filterEl.getAsString());

        return b.build();
    }
}

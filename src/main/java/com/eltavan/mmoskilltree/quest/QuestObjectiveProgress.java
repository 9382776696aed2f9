/*
 * Tracks one objective's count toward a fixed required count, with a completed flag that stays set
 * once reached. State round-trips as "current/required" text through serialize and deserialize.
 * Both advance and applyValue clamp current to required and return true only on the call that
 * completes the objective.
 */
package com.eltavan.mmoskilltree.quest;

public class QuestObjectiveProgress {

    private int current;

    private final int required;

    private boolean completed;

    public QuestObjectiveProgress(int current, int required) {
        this.current = current;
        this.required = required;
        // A start value at or above required is complete from the outset; for example 0/0 is
        // already completed.
        this.completed = current >= required;
    }

    public int getCurrent() {
        return current;
    }

    public int getRequired() {
        return required;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean increment() {
        return advance(1L);
    }

    /**
     * Once completed, or for a delta of zero or less, nothing changes and the call returns false,
     * so later calls never report completion twice.
     */
    public boolean advance(long delta) {
        if (completed || delta <= 0) return false;
        // Summing as long keeps a large delta from overflowing int; for example current 5,
        // required 10 and delta 3000000000 clamps to 10 and completes.
        long next = (long) current + delta;
        current = next >= required ? required : (int) next;
        if (current >= required) {
            completed = true;
            return true;
        }
        return false;
    }

    /**
     * Treats value as an absolute count rather than an increment and only ever raises current; for
     * example current 7 and value 4 leaves current at 7.
     */
    public boolean applyValue(long value) {
        if (completed || value <= 0) return false;
        int clamped = value >= required ? required : (int) value;
        if (clamped > current) current = clamped;
        if (current >= required) {
            completed = true;
            return true;
        }
        return false;
    }

    public String serialize() {
        return current + "/" + required;
    }

    public static QuestObjectiveProgress deserialize(String data) {
        if (data == null || data.isEmpty()) return new QuestObjectiveProgress(0, 1);
        int slash = data.indexOf('/');
        // Input with no slash, or a slash in first position, falls back to 0/1, as do halves that
        // are not plain integers, such as "3/5/7".
        if (slash <= 0) return new QuestObjectiveProgress(0, 1);
        try {
            int current = Integer.parseInt(data.substring(0, slash));
            int required = Integer.parseInt(data.substring(slash + 1));
            return new QuestObjectiveProgress(current, required);
        } catch (NumberFormatException e) {
            return new QuestObjectiveProgress(0, 1);
        }
    }
}

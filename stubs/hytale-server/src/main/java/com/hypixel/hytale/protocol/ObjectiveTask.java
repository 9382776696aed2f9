// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** One task line of a tracked objective. */
public class ObjectiveTask {
    public FormattedMessage taskDescription;
    public int currentCompletion;
    public int completionNeeded;

    public ObjectiveTask() {
    }

    public ObjectiveTask(FormattedMessage taskDescription, int currentCompletion, int completionNeeded) {
        this.taskDescription = taskDescription;
        this.currentCompletion = currentCompletion;
        this.completionNeeded = completionNeeded;
    }

    @Override
    public String toString() {
        return text(taskDescription) + " " + currentCompletion + "/" + completionNeeded;
    }

    /** The plain text (or message id) of a message, for printing. */
    static String text(FormattedMessage m) {
        return m == null ? "" : m.rawText != null ? m.rawText : m.messageId;
    }
}

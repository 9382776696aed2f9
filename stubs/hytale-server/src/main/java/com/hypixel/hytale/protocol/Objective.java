// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

import java.util.Arrays;
import java.util.UUID;

/** A tracked objective as shown in the client objective HUD. */
public class Objective {
    public UUID objectiveUuid;
    public FormattedMessage objectiveTitle;
    public FormattedMessage objectiveDescription;
    public String objectiveLineId;
    public ObjectiveTask[] tasks;

    public Objective() {
    }

    public Objective(UUID objectiveUuid, FormattedMessage objectiveTitle, FormattedMessage objectiveDescription,
                     String objectiveLineId, ObjectiveTask[] tasks) {
        this.objectiveUuid = objectiveUuid;
        this.objectiveTitle = objectiveTitle;
        this.objectiveDescription = objectiveDescription;
        this.objectiveLineId = objectiveLineId;
        this.tasks = tasks;
    }

    @Override
    public String toString() {
        return "Objective[" + objectiveUuid + " " + ObjectiveTask.text(objectiveTitle)
                + (objectiveDescription != null ? " - " + ObjectiveTask.text(objectiveDescription) : "")
                + " " + Arrays.toString(tasks) + "]";
    }
}

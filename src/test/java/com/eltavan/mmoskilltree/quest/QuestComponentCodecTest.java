/*
 * Encodes a QuestComponent holding quest states, progress strings, cooldowns and tracked quests
 * through its CODEC to BSON, passes it through JSON text and decodes it again. It also checks that
 * an empty document decodes to empty maps.
 */
package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.codec.ExtraInfo;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** QuestComponent's codec round trip through BSON (the form a player's save holds). */
class QuestComponentCodecTest {

    @Test
    void roundTripThroughBsonGivesAnEqualComponent() {
        QuestComponent original = new QuestComponent();
        original.questStates.put("streetSweeps", "ACTIVE");
        original.questStates.put("firstSteps", "COMPLETED");
        original.questProgress.put("streetSweeps", "kills=3|area=docks");
        original.questCooldowns.put("firstSteps", 1_700_000_000_000L);
        original.trackedQuests.put("streetSweeps", 42L);

        // The same ExtraInfo-free encode is used again at the end to compare the two encodings.
        BsonValue encoded = QuestComponent.CODEC.encode(original, new ExtraInfo());
        // Through text and back, as a save file would be.
        BsonDocument saved = BsonDocument.parse(encoded.asDocument().toJson());
        QuestComponent decoded = QuestComponent.CODEC.decode(saved, new ExtraInfo());

        assertEquals(original.questStates, decoded.questStates);
        assertEquals(original.questProgress, decoded.questProgress);
        assertEquals(original.questCooldowns, decoded.questCooldowns);
        assertEquals(original.trackedQuests, decoded.trackedQuests);
        // Re-encoding the decoded component must give exactly the first encoding, so nothing is
        // lost or changed by the text step.
        assertEquals(encoded, QuestComponent.CODEC.encode(decoded, new ExtraInfo()));
    }

    @Test
    void missingKeysLeaveAFreshComponent() {
        // A document with none of the keys still decodes, and its maps come back empty rather than
        // null.
        QuestComponent decoded = QuestComponent.CODEC.decode(new BsonDocument(), new ExtraInfo());
        assertTrue(decoded.questStates.isEmpty());
        assertTrue(decoded.trackedQuests.isEmpty());
    }
}

/*
 * Packs a map of objective progress into one Base64 string and unpacks it again. Each entry is
 * written as key:value using the value's own serialize form, entries are joined with commas, and
 * the whole text is Base64-encoded; deserializeProgress reverses these steps.
 */
package com.eltavan.mmoskilltree.quest;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerQuestData {
    
    public static String serializeProgress(Map<String, QuestObjectiveProgress> progressMap) {
        // A null or empty map gives the empty string, which deserializeProgress reads back as an
        // empty map.
        if (progressMap == null || progressMap.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, QuestObjectiveProgress> entry : progressMap.entrySet()) {
            if (sb.length() > 0) sb.append(",");
            sb.append(entry.getKey()).append(":").append(entry.getValue().serialize());
        }
        
        return Base64.getEncoder().encodeToString(sb.toString().getBytes());
    }
    
    public static Map<String, QuestObjectiveProgress> deserializeProgress(String encoded) {
        // A LinkedHashMap keeps entries in the order they appear in the decoded text.
        Map<String, QuestObjectiveProgress> result = new LinkedHashMap<>();
        
        if (encoded == null || encoded.isEmpty()) {
            return result;
        }
        
        try {
            String decoded = new String(Base64.getDecoder().decode(encoded));
            String[] parts = decoded.split(",");
            
            for (String part : parts) {
                int colonIndex = part.indexOf(':');
                // The key ends at the first colon. For example, "obj1:3" has its colon at index 4,
                // giving key "obj1" and value "3". Parts like ":3" or "obj1:" fail this check and
                // are skipped.
                if (colonIndex > 0 && colonIndex < part.length() - 1) {
                    String objId = part.substring(0, colonIndex);
                    String progressStr = part.substring(colonIndex + 1);
                    result.put(objId, QuestObjectiveProgress.deserialize(progressStr));
                }
            }
        } catch (IllegalArgumentException e) {
            // Invalid encoded data, return what was parsed
        }
        
        // Bad Base64 throws in the decode step before any entry is added, so such input returns an
        // empty map.
        return result;
    }
}

// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.asset;

import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared conversations: every {@link DialogueAsset}, read through the {@link DialogueEngine} (so the action and
 * condition types mods registered are known). Reread when the asset files change.
 */
public final class DialogueAssetStore {

    private static final DialogueAssetStore INSTANCE = new DialogueAssetStore();
    private static final Logger LOG = Logger.getLogger("EltavanCommon");

    private Map<String, DialogueAsset> readFrom = Map.of();
    private int readWith = -1;
    private Map<String, NpcDialogue> dialogues = Map.of();

    private DialogueAssetStore() {}

    @Nonnull
    public static DialogueAssetStore getInstance() {
        return INSTANCE;
    }

    /** Every conversation by id. */
    @Nonnull
    public synchronized Map<String, NpcDialogue> dialogues() {
        Map<String, DialogueAsset> assets = assets();
        int vocabulary = DialogueEngine.shared().vocabulary();
        if (!assets.equals(readFrom) || vocabulary != readWith) {
            Map<String, NpcDialogue> out = new LinkedHashMap<>();
            List<String> found = new ArrayList<>();
            for (Map.Entry<String, DialogueAsset> e : assets.entrySet()) {
                JsonObject body = e.getValue() == null ? null : e.getValue().body();
                if (body == null) continue;
                String id = e.getKey().toLowerCase(Locale.ROOT);
                out.put(id, DialogueEngine.shared().read(id, body, found::add));
            }
            dialogues = Collections.unmodifiableMap(out);
            for (String problem : found) LOG.warning("[Dialogues] " + problem);
            readFrom = assets;
            readWith = vocabulary;
        }
        return dialogues;
    }

    @Nullable
    public NpcDialogue dialogue(@Nullable String id) {
        return id == null ? null : dialogues().get(id.trim().toLowerCase(Locale.ROOT));
    }

    @Nonnull
    private static Map<String, DialogueAsset> assets() {
        Map<String, DialogueAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, DialogueAsset, DefaultAssetMap<String, DialogueAsset>> store =
                    AssetRegistry.getAssetStore(DialogueAsset.class);
            if (store != null) out.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }
}

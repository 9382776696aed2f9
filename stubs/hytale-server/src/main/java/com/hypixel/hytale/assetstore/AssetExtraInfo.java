// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.ExtraInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Decode context of one asset: which asset (class and key) is being read, and from which parent. */
public class AssetExtraInfo extends ExtraInfo {

    private final String packName;
    private final Data data;

    public AssetExtraInfo(Data data) {
        this(null, data);
    }

    /** Context of an asset that the named pack supplies. */
    public AssetExtraInfo(String packName, Data data) {
        this.packName = packName;
        this.data = data;
    }

    /** The pack being loaded, or null outside a store load. */
    public String getPackName() {
        return packName;
    }

    public Data getData() {
        return data;
    }

    public Object getKey() {
        return data.getKey();
    }

    /** What the store knows about one asset besides its fields: class, key, parent key and raw tags. */
    public static class Data {
        private final Class<?> assetClass;
        private final Object key;
        private final Object parentKey;
        private final Map<String, String[]> rawTags = new LinkedHashMap<>();

        public Data(Class<?> assetClass, Object key, Object parentKey) {
            this.assetClass = assetClass;
            this.key = key;
            this.parentKey = parentKey;
        }

        public Object getKey() {
            return key;
        }

        public Object getParentKey() {
            return parentKey;
        }

        /** The asset's {@code Tags} as authored: tag name to values. */
        public Map<String, String[]> getRawTags() {
            return Collections.unmodifiableMap(rawTags);
        }

        public void putRawTag(String tag, String[] values) {
            rawTags.put(tag, values.clone());
        }
    }
}

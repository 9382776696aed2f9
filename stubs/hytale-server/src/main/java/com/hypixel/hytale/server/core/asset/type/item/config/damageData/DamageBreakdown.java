// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.item.config.damageData;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.List;

import javax.annotation.Nullable;

import org.bson.BsonValue;

/** The damage ranges a weapon attack shows: a base swing and optional labelled extras. */
public record DamageBreakdown(List<Entry> entries) {

    /** One damage range; {@code labelKey} is null for the base swing. */
    public record Entry(@Nullable String labelKey, float min, float max) {
    }

    private static final class EntryBuilder {
        String labelKey;
        float min;
        float max;
    }

    private static final BuilderCodec<EntryBuilder> ENTRY_CODEC = BuilderCodec.builder(EntryBuilder.class, EntryBuilder::new)
            .append(new KeyedCodec<>("LabelKey", Codec.STRING), (e, v) -> e.labelKey = v, e -> e.labelKey).add()
            .append(new KeyedCodec<>("Min", Codec.FLOAT), (e, v) -> e.min = v, e -> e.min).add()
            .append(new KeyedCodec<>("Max", Codec.FLOAT), (e, v) -> e.max = v, e -> e.max).add()
            .build();

    /** Reads {@code [{"Min": 4, "Max": 8}, {"LabelKey": "...", "Min": .., "Max": ..}]}. */
    public static final Codec<DamageBreakdown> CODEC = new Codec<>() {
        private final ArrayCodec<EntryBuilder> array = new ArrayCodec<>(ENTRY_CODEC, EntryBuilder[]::new);

        @Override
        public DamageBreakdown decode(BsonValue value, ExtraInfo extraInfo) {
            EntryBuilder[] raw = array.decode(value, extraInfo);
            Entry[] entries = new Entry[raw.length];
            for (int i = 0; i < raw.length; i++) entries[i] = new Entry(raw[i].labelKey, raw[i].min, raw[i].max);
            return new DamageBreakdown(List.of(entries));
        }

        @Override
        public BsonValue encode(DamageBreakdown value, ExtraInfo extraInfo) {
            EntryBuilder[] raw = new EntryBuilder[value.entries().size()];
            for (int i = 0; i < raw.length; i++) {
                Entry e = value.entries().get(i);
                raw[i] = new EntryBuilder();
                raw[i].labelKey = e.labelKey();
                raw[i].min = e.min();
                raw[i].max = e.max();
            }
            return array.encode(raw, extraInfo);
        }
    };
}

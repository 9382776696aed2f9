// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.eltavan.common.world.WhereValidator;
import com.eltavan.common.world.WorldSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A store-backed config of records that menus list (when flagged Listed) in the worlds their Where selector names. */
public abstract class ListedStoreConfig<T> extends StoreBackedKeyedConfig<T> {

    private final Predicate<T> isListed;
    private final Function<T, WorldSelector> where;

    protected ListedStoreConfig(@Nonnull Class<T> assetType, @Nonnull Predicate<T> isListed,
            @Nonnull Function<T, WorldSelector> where) {
        super(assetType);
        this.isListed = isListed;
        this.where = where;
    }

    /** Every record id (lower-cased). */
    @Nonnull
    public Set<String> ids() {
        return all().keySet();
    }

    public boolean has(@Nullable String id) {
        return resolve(id) != null;
    }

    /** The enabled, listed records. */
    @Nonnull
    public List<T> listed() {
        List<T> out = new ArrayList<>();
        for (T s : all().values()) if (isListed.test(s)) out.add(s);
        return out;
    }

    /** The listed records whose Where selector matches the viewer's world. */
    @Nonnull
    public List<T> listedIn(@Nonnull WhereValidator.LoadedWorld viewer) {
        List<T> out = new ArrayList<>();
        for (T s : listed()) if (viewer.matches(where.apply(s))) out.add(s);
        return out;
    }
}

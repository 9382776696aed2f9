// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.admin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The system switches every owner registered, for the progression admin page. */
public final class SystemSwitches {

    private static final Map<String, List<SystemSwitch>> BY_OWNER = new LinkedHashMap<>();

    private SystemSwitches() {}

    /** Replaces an owner's switches. */
    public static synchronized void register(@Nonnull String owner, @Nonnull SystemSwitch[] switches) {
        List<SystemSwitch> list = new ArrayList<>();
        for (SystemSwitch s : switches) if (s != null) list.add(s);
        BY_OWNER.put(owner, List.copyOf(list));
    }

    /** Every switch, by owner registration then order. */
    @Nonnull
    public static synchronized List<SystemSwitch> all() {
        List<SystemSwitch> out = new ArrayList<>();
        for (List<SystemSwitch> l : BY_OWNER.values()) {
            List<SystemSwitch> sorted = new ArrayList<>(l);
            sorted.sort(Comparator.comparingInt(SystemSwitch::order));
            out.addAll(sorted);
        }
        return out;
    }

    @Nullable
    public static SystemSwitch byId(@Nullable String id) {
        for (SystemSwitch s : all()) if (s.id().equals(id)) return s;
        return null;
    }
}

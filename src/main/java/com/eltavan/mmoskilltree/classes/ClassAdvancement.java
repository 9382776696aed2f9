package com.eltavan.mmoskilltree.classes;

import com.eltavan.common.progress.gate.GateSpec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single advancement within a {@link ClassDefinition}: an id, an optional icon, the
 * {@link GateSpec} requirements to unlock it and the {@link ClassGrants} it provides.
 */
public final class ClassAdvancement {

    private final String id;
    @Nullable private final String icon;
    @Nonnull private final GateSpec requirements;
    @Nonnull private final ClassGrants grants;

    public ClassAdvancement(@Nonnull String id, @Nullable String icon,
                            @Nonnull GateSpec requirements, @Nonnull ClassGrants grants) {
        this.id = id;
        this.icon = icon;
        this.requirements = requirements;
        this.grants = grants;
    }

    @Nonnull public String getId() { return id; }
    @Nullable public String getIcon() { return icon; }
    @Nonnull public GateSpec getRequirements() { return requirements; }
    @Nonnull public ClassGrants getGrants() { return grants; }
}

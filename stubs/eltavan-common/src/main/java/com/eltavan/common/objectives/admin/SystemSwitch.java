// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.admin;

import com.eltavan.common.progress.runtime.ProgressionSystem;
import com.hypixel.hytale.server.core.Message;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** One server-wide on/off switch of a progression system, as shown on the progression admin page. */
public record SystemSwitch(@Nonnull String id, @Nonnull ProgressionSystem system, @Nonnull Message label,
                           @Nonnull Message hint, @Nonnull BooleanSupplier getter, @Nonnull Consumer<Boolean> setter,
                           int order) {

    public boolean isOn() {
        return getter.getAsBoolean();
    }

    public void set(boolean on) {
        setter.accept(on);
    }
}

/*
 * Registers a parameter fold resolver: when a cast scope carries an MmoCastFrame, that frame folds
 * the requested parameter, otherwise the base value is returned unchanged.
 */
package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.common.interaction.param.CastScope;
import com.eltavan.common.interaction.param.ParamFold;
import com.eltavan.common.interaction.param.ParamFoldRequest;
import com.eltavan.mmoskilltree.ability.cast.MmoCastFrame;

import javax.annotation.Nonnull;

public final class MmoParamFold {

    @Nonnull
    public static final ParamFold INSTANCE = new ParamFold("mmoskilltree");

    private MmoParamFold() {
    }

    /**
     * Hooks resolve into INSTANCE; this resolver is not used until this runs.
     */
    public static void install() {
        INSTANCE.setResolver(MmoParamFold::resolve);
    }

    private static double resolve(@Nonnull ParamFoldRequest request) {
        CastScope scope = request.scope();
        Object payload = scope != null ? scope.payload() : null;
        if (payload instanceof MmoCastFrame frame) {
            return frame.fold(new String[]{request.paramKey()}, request.base());
        }
        return request.base();
    }
}

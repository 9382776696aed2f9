// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.title.page;

import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The title picker as a destination ({@value #TYPE_ID}), optionally with the destination its back button opens. */
public final class TitleDestinations {

    public static final String TYPE_ID = "Zig_Titles";

    /** Opens the title picker. */
    public static final class Titles extends Destination {
        public static final BuilderCodec<Titles> CODEC = BuilderCodec.builder(Titles.class, Titles::new).build();

        @Nullable
        private Destination back;

        public Titles() {
        }

        @Nullable
        public Destination back() {
            return back;
        }
    }

    static {
        Destinations.register("EltavanCommon", DestinationType.of(TYPE_ID, Titles.class, Titles.CODEC,
                (d, ctx) -> TitlePickerPages.open(ctx.store(), ctx.playerReference(), ctx.player(), d.back())));
    }

    private TitleDestinations() {}

    /** The title picker, its back button leading to {@code back}. */
    @Nonnull
    public static Destination titles(@Nullable Destination back) {
        Titles t = new Titles();
        t.back = back;
        return t;
    }
}

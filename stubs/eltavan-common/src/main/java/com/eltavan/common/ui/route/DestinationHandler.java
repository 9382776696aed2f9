// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

import javax.annotation.Nonnull;

/** Opens the screen a destination names. Returns whether anything was opened. */
@FunctionalInterface
public interface DestinationHandler<D extends Destination> {

    boolean open(@Nonnull D destination, @Nonnull DestinationContext ctx);
}

// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.effect;

public final class EntityEffectService {
}

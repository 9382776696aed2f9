// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.asset;

public final class EncounterBindingConfig {
}

// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.page;

public final class CommercePages {
}

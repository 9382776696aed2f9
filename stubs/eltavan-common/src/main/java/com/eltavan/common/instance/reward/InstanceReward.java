// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.reward;

public final class InstanceReward {
}

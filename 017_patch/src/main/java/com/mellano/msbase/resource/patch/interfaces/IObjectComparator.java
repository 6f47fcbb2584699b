package com.mellano.msbase.resource.patch.interfaces;

import java.util.Comparator;

/**
 * this interface is part of the "Patch Resource" component.<br/>
 * comparator used to compare and sort objects handled by the patch.
 * developers may implement this interface and decide a different order.
 *
 */
public interface IObjectComparator extends Comparator<Object> {
}

/*
 * Marker interface with no methods; it declares nothing to implement.
 */
package com.welvadex.teddytag;

public interface TagListener {
}

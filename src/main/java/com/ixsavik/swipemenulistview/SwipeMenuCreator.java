/*
 * A one-method callback: create receives a SwipeMenu for the implementer to act on.
 */
package com.ixsavik.swipemenulistview;

public interface SwipeMenuCreator {

	public void create(SwipeMenu menu);
}

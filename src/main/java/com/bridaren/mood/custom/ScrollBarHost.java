package com.bridaren.mood.custom;

/**
 * Holds the shown state of the host's bar, read by isBarShown and changed by setBarHidden.
 */
public interface ScrollBarHost {
	public boolean isBarShown();

	public void setBarHidden(boolean hidden);
}

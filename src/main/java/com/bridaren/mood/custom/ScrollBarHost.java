package com.bridaren.mood.custom;

/**
 * Holds a toggled state read by isToggled and changed by setToggled.
 */
public interface ScrollBarHost {
	public boolean isToggled();

	public void setToggled(boolean toggle);
}

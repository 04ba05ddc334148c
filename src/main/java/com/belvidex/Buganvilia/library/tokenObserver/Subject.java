/*
 * Registration and notification contract for token result observers, implemented by
 * AccessTokenUtilities.
 */
package com.belvidex.Buganvilia.library.tokenObserver;

public interface Subject {
	public void registerObserver(TokenObserver o);
	public void removeObserver(TokenObserver o);
	public void notifyObservers(Integer flag);
}

/*
 * Callback for a token result flag; AccessTokenUtilities passes 1 on success and 0 on refusal.
 */
package com.belvidex.Buganvilia.library.tokenObserver;

public interface TokenObserver {
	public void onTokenChange(Integer flag);
}

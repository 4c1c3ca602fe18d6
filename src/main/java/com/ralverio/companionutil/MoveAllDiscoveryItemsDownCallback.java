/*
 * Two-method callback contract; the caller passes an AnimatorSet to each method.
 */
package com.ralverio.companionutil;

import android.animation.AnimatorSet;

public interface MoveAllDiscoveryItemsDownCallback {

	public void moveAllDiscoveryItems(AnimatorSet animatorSet);
	public void setErrorTaskCallback(AnimatorSet animatorSet);
	
}

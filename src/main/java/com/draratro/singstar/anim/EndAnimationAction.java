package com.draratro.singstar.anim;

/**
 * An action to be performed on the UI after an animation has finished.
 * 
 *
 */
public interface EndAnimationAction {

	/**
	 * An action that does something to the UI.
	 */
	public void endAnimationAction();
}

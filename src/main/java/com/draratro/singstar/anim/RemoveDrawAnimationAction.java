package com.draratro.singstar.anim;

import android.view.View;

import java.util.List;

/**
 * An action that removes some drawings after the animation has played.
 * 
 *
 */
public class RemoveDrawAnimationAction implements EndAnimationAction {

	private List<View> views;

	public RemoveDrawAnimationAction(List<View> views) {
		this.views = views;
	}

	@Override
	public void endAnimationAction() {

		// Views stay attached but take no layout space; an empty list does nothing.
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}
}

package com.draratro.singstar.anim;

import android.view.View;

import java.util.List;

/**
 * An action that removes some drawings after the animation has played.
 * 
 *
 */
public class RemoveDrawAnimationAction implements EndAnimationAction {

	private List<View> drawables;

	public RemoveDrawAnimationAction(List<View> drawables) {
		this.drawables = drawables;
	}

	@Override
	public void endAnimationAction() {

		// Views stay attached but take no layout space; an empty list does nothing.
		for (View d : drawables) {
			d.setVisibility(View.GONE);
		}
	}
}

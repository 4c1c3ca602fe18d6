/*
 * Handles three message codes for discovered servers: 0 adds the DiscoveryServerData in
 * message.obj to the adapter, 1 removes it, and 2 only refreshes the adapter. For adds and removes
 * while the list is short, it first slides the items layout, logo and image layout up or down by
 * one row height. The running Y targets are kept in its fields, so each move starts where the last
 * one ended. After each handled add or remove it puts emptyItem into the shared queue, either at
 * once or when the vertical animation ends. onDestroy drops the references, which turns codes 0
 * and 1 into no-ops.
 */
package com.ralverio.companionutil;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.draratro.singstar.Logger;
import com.draratro.singstar.network.DiscoveryServerData;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * handler class receiving discovery messages. the messages handled are mainly to do with the animation of the
 * discovery grid.
 *
 */
class CompanionUtilDiscoveryHandler extends Handler {
	
	/**
	 * Shared token queue that gets emptyItem once per handled add or remove. It is null after
	 * onDestroy, and that is what codes 0 and 1 and the animation listeners test.
	 */
	private LinkedBlockingQueue<AbstractDiscoverFragment.EmptyItem> semaphore;
	private ArrayList<DiscoveryServerData> mList;
	/**
	 * Current Y targets of the moved views, updated as each animation starts, so the next shift is
	 * relative to the stored value and not to the view's live position.
	 */
	private Float discoveryItemsLayoutY;
	private RelativeLayout discoveryItemsLayout;
	private DrawSingstarLogo logo;
	private Float logoYCoord;
	private RelativeLayout singStarImageLayoutView;
	private Float singstarImageCoord;
	private Float imageLayoutViewCoord;
	private CompanionUtilServerGridAdapter adapter;
	private AbstractDiscoverFragment.EmptyItem emptyItem;
	/**
	 * Full height, combined with the DiscoveryDimensions fractions to derive row heights.
	 */
	private Integer height;
	

	public CompanionUtilDiscoveryHandler(Integer height, LinkedBlockingQueue<AbstractDiscoverFragment.EmptyItem> semaphore, ArrayList<DiscoveryServerData> mList,
			float discoveryItemsLayoutY, RelativeLayout discoveryItemsLayout, DrawSingstarLogo logo, float logoYCoord,
			RelativeLayout singStarImageLayoutView, float singstarImageCoord, float imageLayoutViewCoord, CompanionUtilServerGridAdapter adapter, AbstractDiscoverFragment.EmptyItem emptyItem){

		this.height = height;
		this.semaphore = semaphore;
		this.mList = mList;
		this.discoveryItemsLayoutY = discoveryItemsLayoutY;
		this.discoveryItemsLayout = discoveryItemsLayout;
		this.logo = logo;
		this.logoYCoord = logoYCoord;
		this.singStarImageLayoutView = singStarImageLayoutView;
		this.singstarImageCoord = singstarImageCoord;
		this.imageLayoutViewCoord = imageLayoutViewCoord;
		this.adapter = adapter;
		this.emptyItem = emptyItem;
	}

	/**
	 * releases the references held by this handler
	 */	
	public void onDestroy() {
		
		// With semaphore null, codes 0 and 1 are skipped and any pending animation listener no
		// longer queues a token.
		semaphore = null;
		mList = null;
		discoveryItemsLayout = null;
		logo = null;
		singStarImageLayoutView = null;
		adapter = null;
		emptyItem = null;
	}

	@Override
	public void handleMessage(Message message) {

		switch (message.what) {

		case 0: // add client

			if(semaphore != null){ 
					
				// mList is read before the adapter.add below, so sizes 0 to 5 give six animated
				// shifts. From the seventh server on, the layout stays put and the token is queued
				// at once.
				if(mList.size() < 6){ //resizing of discovery layout
					
					// Space left after the task bar, search box and heading fractions, each
					// rounded to whole pixels. Example: height 1000 with the three fractions
					// rounding to 100, 150 and 150 leaves totalHeight 600.
					float totalHeight = this.height - (
									Math.round(DiscoveryDimensions.taskBarRatio * (this.height)) +
									Math.round(DiscoveryDimensions.heightOfSearchBox * (this.height)) + 
									Math.round(this.height * DiscoveryDimensions.heightOfSelectYourPs3)
									) ;
					
					// One row is a sixth of totalHeight, and the first row also moves by the
					// heading height. Continuing the example, otherItemsInList is 100 and
					// firstItemInList is 100 + 150 = 250.
					int firstItemInList = Math.round(Math.round(totalHeight/6)+ this.height * DiscoveryDimensions.heightOfSelectYourPs3);
					int otherItemsInList = Math.round(Math.round(totalHeight/6));
					
					// X is animated back to 0 alongside the vertical moves.
					ObjectAnimator animX = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0);
					ObjectAnimator animY;
					ObjectAnimator animLogoY;
					ObjectAnimator animImageY;
				
					// The first server shifts the views up by the larger amount and later ones by
					// a single row; subtracting from y moves them up.
					if(mList.size() == 0){
					
						animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutY - (firstItemInList));
						animLogoY = ObjectAnimator.ofFloat(logo, "y", logoYCoord - (firstItemInList)); 
						animImageY = ObjectAnimator.ofFloat(singStarImageLayoutView, "y", singstarImageCoord -(firstItemInList)); 

						// The stored targets change now, not at animation end, so a message
						// handled before the animation finishes already builds on the new
						// position.
						discoveryItemsLayoutY = discoveryItemsLayoutY - (firstItemInList);
						logoYCoord = logoYCoord - (firstItemInList);
						singstarImageCoord = singstarImageCoord - (firstItemInList);
						imageLayoutViewCoord = imageLayoutViewCoord - (firstItemInList);
					}
					else{
						
						animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutY - (otherItemsInList));
						animLogoY = ObjectAnimator.ofFloat(logo, "y", logoYCoord - (otherItemsInList)); 
						animImageY = ObjectAnimator.ofFloat(singStarImageLayoutView, "y", singstarImageCoord -(otherItemsInList));
						
						discoveryItemsLayoutY = discoveryItemsLayoutY - (otherItemsInList);
						logoYCoord = logoYCoord - (otherItemsInList);
						singstarImageCoord = singstarImageCoord - (otherItemsInList);
						imageLayoutViewCoord = imageLayoutViewCoord - (otherItemsInList);
					}
					
					AnimatorSet animSetXY = new AnimatorSet();
					animSetXY.playTogether(animX, animY, animLogoY , animImageY);
					// All four animators run together for 600 ms.
					animSetXY.setDuration(600);
					animSetXY.start();

					
					// The token is queued only when the vertical animation of the items layout
					// ends; Android also calls onAnimationEnd after a cancel.
					animY.addListener(new Animator.AnimatorListener() {
							
						public void onAnimationStart(Animator arg0) {
						}
							
						public void onAnimationRepeat(Animator arg0) {
						}
							
						public void onAnimationEnd(Animator arg0) {
							if(semaphore != null){
								// Any exception from add is ignored. The null check covers a
								// handler destroyed while the animation ran.
								try{ semaphore.add(emptyItem); } catch(Exception e) {}							
							}																				
						}
							
						public void onAnimationCancel(Animator arg0) {
						}
					});
				}
				else {
					// Past six servers the list doesn't move, so the token goes in immediately.
					if(semaphore != null){
						try{ semaphore.add(emptyItem); } catch(Exception e) {}							
					}	
				}
				// message.obj must be a DiscoveryServerData, or the cast throws
				// ClassCastException.
				Logger.Info("AddClinet", ((DiscoveryServerData) message.obj).getName());
				adapter.add((DiscoveryServerData) message.obj);		
				adapter.notifyDataSetChanged();							
			}
			break;

		case 1: // remove client

			if(semaphore != null){
				// Checked before the adapter.remove below, so mList still holds the departing
				// server, and sizes 1 to 6 undo the six shifts made by code 0.
				if(mList.size() < 7){ //resizing of discovery layout

					float totalHeight = this.height - (
									Math.round(DiscoveryDimensions.taskBarRatio * (this.height)) + 
									Math.round(DiscoveryDimensions.heightOfSearchBox * (this.height)) + 
									Math.round(this.height * DiscoveryDimensions.heightOfSelectYourPs3)
									);
					
					int firstItemInList = Math.round(Math.round(totalHeight/6) + this.height * DiscoveryDimensions.heightOfSelectYourPs3 );
					int otherItemsInList = Math.round(Math.round(totalHeight/6));
					
					ObjectAnimator animX = ObjectAnimator.ofFloat(discoveryItemsLayout, "x", 0);
					ObjectAnimator animY;
					ObjectAnimator animLogoY;
					ObjectAnimator animImageY;
					
					// Removing the only server reverses the larger first-row shift; other removals
					// reverse one row, adding to y to move the views down.
					if(mList.size() == 1){
						
						animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutY + firstItemInList);
						animLogoY =  ObjectAnimator.ofFloat(logo, "y", logoYCoord + (firstItemInList)); 
						animImageY = ObjectAnimator.ofFloat(singStarImageLayoutView, "y", singstarImageCoord + (firstItemInList)); 
						
						discoveryItemsLayoutY = discoveryItemsLayoutY + (firstItemInList);
						logoYCoord = logoYCoord + (firstItemInList);
						singstarImageCoord = singstarImageCoord + (firstItemInList);
						imageLayoutViewCoord = imageLayoutViewCoord + (firstItemInList);												
					}
					else{
						
						animY = ObjectAnimator.ofFloat(discoveryItemsLayout, "y", discoveryItemsLayoutY + (otherItemsInList));
						animLogoY = ObjectAnimator.ofFloat(logo, "y", logoYCoord + (otherItemsInList)); 
						animImageY = ObjectAnimator.ofFloat(singStarImageLayoutView, "y", singstarImageCoord + (otherItemsInList)); 
						
						discoveryItemsLayoutY = discoveryItemsLayoutY + (otherItemsInList);
						logoYCoord = logoYCoord + (otherItemsInList);
						singstarImageCoord = singstarImageCoord + (otherItemsInList);
						imageLayoutViewCoord = imageLayoutViewCoord + (otherItemsInList);
					}
					
					AnimatorSet animSetXY = new AnimatorSet();
					animSetXY.playTogether(animX, animY, animLogoY , animImageY);
					// Unlike the add path, no duration is set, so each animator keeps its own
					// default.
					animSetXY.start();
					
				
					animY.addListener(new Animator.AnimatorListener() {
							
						public void onAnimationStart(Animator arg0) {
						}
							
						public void onAnimationRepeat(Animator arg0) {
						}
							
						public void onAnimationEnd(Animator arg0) {
							if(semaphore != null) { 
								try{
									semaphore.add(emptyItem); 
								} catch(Exception e){}
							} 															
						}
							
						public void onAnimationCancel(Animator arg0) {
						}
					});
				}
				else{
					
					if(semaphore != null) { 
						try{
							semaphore.add(emptyItem); 
						} catch(Exception e){}
					} 
				}
				adapter.remove((DiscoveryServerData) message.obj);
			}
			break;
			
			// Not guarded by semaphore, unlike 0 and 1; skipped once onDestroy has dropped the adapter.
			case 2:				
				
				if(adapter != null)
					adapter.notifyDataSetChanged(); 
				break;
			}
		}
	}

/*
 * Builds one grid row per DiscoveryServerData. getView inflates or reuses a row view and sizes the
 * spinner, check mark and name text from the screen height and width. It shows the check mark only
 * for a selected server and attaches a touch listener that highlights the row on press and
 * restores it on release or cancel. Row sizes come from totalHeight, the height left after the
 * DiscoveryDimensions fractions, divided by six. Each returned view is recorded by position so
 * destroy can clear its touch listener; destroy also nulls the context and listViewEnability that
 * getView and the listeners read.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.singstar.R;
import com.draratro.singstar.mic.AssetLoader;
import com.draratro.singstar.network.DiscoveryServerData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Overriding the discover adapter class for changing background colors of the discovered rows
 *
 */
public class CompanionUtilServerGridAdapter extends DisableAdapter{
	private static final String TAG = "CompanionUtilServerListAdapter";
	static final int ANIMATION_DURATION = 200;
	private List<DiscoveryServerData> discoveredServers;
	private Context mContext;
	private boolean animationNotInProgress;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Views returned by getView, indexed by position, so destroy can remove their touch listeners.
	 */
	private List<View> viewList = new ArrayList<View>();
	private AssetManager aManager;
	/**
	 * The three fractions are subtracted unrounded here, while CompanionUtilDiscoveryHandler
	 * rounds each one, so the two results can differ by a pixel or so.
	 */
	private float totalHeight;
	private int height;
	private int width;
	/**
	 * Set through setListMoving; while it is true, ACTION_DOWN leaves the row unhighlighted.
	 */
	private boolean listMoving = false;
	private int firstItemInList;
	private int otherItemsInList;
	private Typeface graphik_medium;
	private ListViewEnability listViewEnability;
	
	public CompanionUtilServerGridAdapter(Resources resources, Context c, int textViewResourceId,
										List<DiscoveryServerData> discoveredServers, AssetManager aManager, int height, ListViewEnability listViewEnability, int width){
		
		super(c, textViewResourceId, discoveredServers);
		this.width = width;
		this.height = height;
		mContext = c;
		this.listViewEnability = listViewEnability;
		this.discoveredServers = discoveredServers;
		this.inflater =(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = resources;
		this.aManager = aManager;
		animationNotInProgress = false;
	
		this.totalHeight = height - (
				DiscoveryDimensions.taskBarRatio * (height) +
				DiscoveryDimensions.heightOfSearchBox * (height) + 
				(height * DiscoveryDimensions.heightOfSelectYourPs3)); 
		
		
		// Example: with totalHeight 600, otherItemsInList is ceil(100) - 3 = 97, and
		// firstItemInList adds height times heightOfSelectYourPs3 before the outer ceil.
		this.firstItemInList = (int) (Math.ceil(Math.ceil(totalHeight/6) - 3 + height * DiscoveryDimensions.heightOfSelectYourPs3));
		this.otherItemsInList = (int) (Math.ceil(Math.ceil(totalHeight/6) - 3));
		// The font is loaded once here and reused for every row.
		graphik_medium = Typeface.createFromAsset(c.getAssets(), "fonts/Graphik_Medium.otf");
		
		
	}

	public int getCount(){
		return discoveredServers.size();
	}
	
	public DiscoveryServerData getItem(int position){
		return discoveredServers.get(position);
	}
	
	/**
	 * Every item reports id 0.
	 */
	public long getItemId(int position){
		return 0;
	}
		
	public void setAnimationInProgress(boolean state){
		animationNotInProgress = state;		
	}
	
	public void setListMoving(boolean state){
		listMoving = state;
	}
	
	/**
	 * Clears the listener on each recorded view, then drops listViewEnability, the context and the
	 * resources. getView and the row listeners read mContext, so they must not run after this.
	 */
	public void destroy(){
		this.listViewEnability = null;
		Iterator<View> it = viewList.iterator();		
	    while (it.hasNext()) {	
	    	View v = it.next();
	    	v.setOnTouchListener(null);
		}	    
	    mContext = null;
	    resources = null;
	}
		
	public View getView(final int position, View view, ViewGroup parent){
		
		// A recycled view keeps whatever state the previous item left, which is why both selection
		// branches below set every visibility and colour.
		if (null == view) {
	        view = inflater.inflate(R.layout.com_ralverio_companionutil_layout_column_grid, null );
	    } 
		
		final DiscoveryServerData item = discoveredServers.get(position);
		
		if (null != item ) {
			final ImageView spinneri = (ImageView)view.findViewById(R.id.spinner_inner);
			final ImageView spinnero = (ImageView)view.findViewById(R.id.spinner_outer);
			final RelativeLayout spinnerLayout = (RelativeLayout)view.findViewById(R.id.code_spinner_layout);
			final ImageView check_mark = (ImageView)view.findViewById(R.id.check_mark);
			final RelativeLayout main_discovery_layout = (RelativeLayout)view.findViewById(R.id.main_discovery_layout_main);
			final TextView main_discovery_text = (TextView)view.findViewById(R.id.main_discovery_text);

			// Keeps the inner spinner proportional to the outer one, using the DiscoveryDimensions
			// size pair.
			float innerOuterSpinnerRatio = DiscoveryDimensions.searchSpinnerInner/DiscoveryDimensions.searchSpinnerOuter;
			
			android.widget.RelativeLayout.LayoutParams layoutParameters = (android.widget.RelativeLayout.LayoutParams) spinnerLayout.getLayoutParams();
			
			//setting the layout, containing the spinners height relative to height of device
			layoutParameters.height = (int) Math.ceil(totalHeight/6);
			layoutParameters.width = (int) Math.ceil(totalHeight/6);
			spinnerLayout.setLayoutParams(layoutParameters);
			
			//setting the layout, outer spinner height to the height and width of the other
			android.widget.RelativeLayout.LayoutParams layoutParameters1 = (android.widget.RelativeLayout.LayoutParams) spinnero.getLayoutParams();
			layoutParameters1.height = (int) (Math.ceil(totalHeight/6)/1.3);
			layoutParameters1.width = (int) (Math.ceil(totalHeight/6)/1.3);
			spinnero.setLayoutParams(layoutParameters1);
			
			//setting the layout, inner spinner height relative to the outer spinner
			android.widget.RelativeLayout.LayoutParams layoutParameters2 = (android.widget.RelativeLayout.LayoutParams) spinneri.getLayoutParams();
			layoutParameters2.height = (int) ((Math.ceil(totalHeight/6)/1.3) * innerOuterSpinnerRatio);
			layoutParameters2.width = (int) ((Math.ceil(totalHeight/6)/1.3) * innerOuterSpinnerRatio);
			spinneri.setLayoutParams(layoutParameters2);
			
			//setting the layout, check mark height relative to spinner layout
			android.widget.RelativeLayout.LayoutParams layoutParameters3 = (android.widget.RelativeLayout.LayoutParams) check_mark.getLayoutParams();
			layoutParameters3.height = (int) ((Math.ceil(totalHeight/6)/1.3));
			layoutParameters3.width = (int) ((Math.ceil(totalHeight/6)/1.3));
			check_mark.setLayoutParams(layoutParameters3);
			
			android.widget.RelativeLayout.LayoutParams layoutParameters4 = (android.widget.RelativeLayout.LayoutParams) main_discovery_text.getLayoutParams();
			layoutParameters4.height = (int) (Math.ceil(totalHeight/12));
			layoutParameters4.width = (int)(width/1.5);
			
			main_discovery_text.setGravity(Gravity.CENTER_VERTICAL);
			main_discovery_text.setLayoutParams(layoutParameters4);	
			
			main_discovery_text.setText(item.getName());
			main_discovery_text.setTypeface(graphik_medium);
			main_discovery_text.setTextColor(mContext.getResources().getColor(R.color.searchBoxColor));
			// Left padding is a fraction of the width, so the text position scales with the
			// screen.
			main_discovery_text.setPadding((int)( DiscoveryDimensions.paddingTextFromLeft * width), 0,0 ,0);			
			
			spinnero.setImageDrawable(AssetLoader.getDrawable("spinner_code_outer.png", this.aManager));
			spinneri.setImageDrawable(AssetLoader.getDrawable("spinner_code_inner.png", this.aManager));
			check_mark.setImageDrawable(AssetLoader.getDrawable("check_mark.png", this.aManager));
			
			// Both spinners stay hidden either way; selection only decides whether the check mark
			// shows.
			if(!item.getSelected()){
				
				spinnero.setVisibility(View.INVISIBLE);
				spinneri.setVisibility(View.INVISIBLE);
				check_mark.setVisibility(View.INVISIBLE);
				check_mark.setColorFilter(mContext.getResources().getColor(android.R.color.black));						
			}
			else{
				
				spinnero.setVisibility(View.INVISIBLE);
				spinneri.setVisibility(View.INVISIBLE);
				check_mark.setVisibility (View.VISIBLE);
				check_mark.setColorFilter(mContext.getResources().getColor(R.color.black));
			}
			
			main_discovery_layout.setBackgroundColor(mContext.getResources().getColor(R.color.discoveryBackground));
			
			view.setOnTouchListener(null);			
			view.setOnTouchListener(new View.OnTouchListener() {								
				
				// The row layout is looked up from the touched view v, while main_discovery_text
				// is the one captured by the getView call that set this listener.
				public boolean onTouch(View v, MotionEvent mE) {					
					
					RelativeLayout main_discovery_layout = (RelativeLayout)v.findViewById(R.id.main_discovery_layout_main);
					if(mE.getAction() == MotionEvent.ACTION_DOWN){
						
						// The press highlight is skipped while setListMoving(true) is in effect;
						// release and cancel restore the colours regardless.
						if(!listMoving) {
						
							main_discovery_layout.setBackgroundColor(mContext.getResources().getColor(R.color.singstarMicColorPressed));
							main_discovery_text.setTextColor(mContext.getResources().getColor(R.color.discoveryBackground));
						}						
					}					
					else if(mE.getAction() == MotionEvent.ACTION_UP){	
						
						main_discovery_layout.setBackgroundColor(mContext.getResources().getColor(R.color.discoveryBackground));
						main_discovery_text.setTextColor(mContext.getResources().getColor(R.color.searchBoxColor));
					
						// Every release, including the end of a drag, disables the list through
						// listViewEnability.
						listViewEnability.setListViewEnabled(false);
					}
					else if(mE.getAction() == MotionEvent.ACTION_CANCEL){											
						// Cancel restores the colours as ACTION_UP does, but leaves the list enabled.
						main_discovery_layout.setBackgroundColor(mContext.getResources().getColor(R.color.discoveryBackground));
						main_discovery_text.setTextColor(mContext.getResources().getColor(R.color.searchBoxColor));
					}
					
					// Returning false leaves the event unconsumed, so the list's own click and
					// scroll handling still receives it.
					return false;
				}
			});			
		}
		
		
		// A position equal to the size appends and a smaller one replaces. A larger position is
		// not recorded, so destroy won't clear that view's listener; for example, size 2 and
		// position 3 leaves the view out.
		if(position == viewList.size())
			viewList.add(view);
		else if(position < viewList.size())
			viewList.set(position, view);
				
		return view;
	}	
	
	private class ViewHolder{	
		ImageButton imageButton;
		TextView text;
		public boolean needInflate;
	}

}

package com.syvinia.videomessenger.UI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.DB.VideoMessage;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.UI.pinterestlistview.adapters.ItemsAdapter;
import com.syvinia.videomessenger.Util.RavidLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows received-message thumbnails in two side-by-side lists that scroll together, a
 * staggered-grid layout.
 */
public class InboxGalleryFragment extends SherlockFragment
{
	//The ListViews to which the jigsaw will be applied
	private ListView listViewLeft;
	private ListView listViewRight;
	//The adapters for the two ListViews
	private ItemsAdapter leftAdapter;
	private ItemsAdapter rightAdapter;
	//Arrays to store the heights of the Views
	int[] leftViewsHeights;
	int[] rightViewsHeights;
	
	//Create the contents of the UI here
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.items_list, container, false);
		//Find the ListViews
		listViewLeft = (ListView)view.findViewById(R.id.list_view_left);
		listViewRight = (ListView)view.findViewById(R.id.list_view_right);
		//Load the items in the ListViews
		loadItems();
		//Set the listeners for touch events
		listViewLeft.setOnTouchListener(touchListener);
		listViewRight.setOnTouchListener(touchListener);
		//Set the listeners for scroll events
		listViewLeft.setOnScrollListener(scrollListener);
		listViewRight.setOnScrollListener(scrollListener);

		return view;
	}
	
	private void loadItems() {
		// Items alternate between columns, starting left. Five received messages give left indexes
		// 0, 2, 4 and right 1, 3.
		List<VideoMessage> allMessages = MessageDatabaseManager.getInstance().getAllMessages();

		ArrayList<String> leftArraylist = new ArrayList<String>();
		ArrayList<String> rightArrayList = new ArrayList<String>();
		boolean left = true;
		for (VideoMessage videoMessage : allMessages)
		{
			// Only received messages are shown.
			if (videoMessage.messageType == VideoMessage.MESSAGE_TYPE_RECEIVED)
			{
				RavidLog.d(videoMessage.thumbnailFilename);
				if (left) {
					leftArraylist.add(videoMessage.thumbnailFilename);
					left = false;
				} else {
					rightArrayList.add(videoMessage.thumbnailFilename);
					left = true;
				}
			}
		}
		
		String[] leftItems = new String[leftArraylist.size()];
		leftArraylist.toArray(leftItems);
		String[] rightItems = new String[rightArrayList.size()];
		rightArrayList.toArray(rightItems);
		
		//Initialize the adapters with the items and display it in the listviews.
		leftAdapter = new ItemsAdapter(getSherlockActivity(), R.layout.item, leftItems);
		rightAdapter = new ItemsAdapter(getSherlockActivity(), R.layout.item, rightItems);
		listViewLeft.setAdapter(leftAdapter);
		listViewRight.setAdapter(rightAdapter);
		
		//Initialize the heights arrays to an appropriate size
		leftViewsHeights = new int[leftItems.length];
		rightViewsHeights = new int[rightItems.length];
	}
	
	//This is the View's listener for touches in the listViews
	//It makes sure that the other View reacts as well to the touch event
	//Although it has a flag mechanism against a loop in the notifications for the touch events	 
	boolean dispatched = false;
	
	View.OnTouchListener touchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Forwarding calls the other list's onTouch too. The flag stops that second call from
			// forwarding the event back.
			if(v.equals(listViewLeft) && !dispatched){
				dispatched = true;
				listViewRight.dispatchTouchEvent(event);
			}else if(v.equals(listViewRight) && !dispatched){
				dispatched = true;
				listViewLeft.dispatchTouchEvent(event);
			}
			dispatched = false;
			// Returning false lets each list still handle the touch itself.
			return false;
		}
	};
	
	/**
	 * Listens for the scroll events.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		@Override
		public void onScrollStateChanged(AbsListView v, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// Nothing is done until the list has a first child to measure.
			if(view.getChildAt(0) != null){
				if(view.equals(listViewLeft)){
					//Update the left array with the latest view's height
					leftViewsHeights[view.getFirstVisiblePosition()] = view.getChildAt(0).getHeight();
					int h = 0;
					//Get the delta heights for the right ListView 
					for(int i = 0; i<listViewRight.getFirstVisiblePosition(); i++){
						 h += rightViewsHeights[i];
					}
					
					int hi = 0;
					//Get the delta heights for the left ListView 
					for(int i = 0; i<listViewLeft.getFirstVisiblePosition(); i++){
						hi += leftViewsHeights[i];
					}
					// The first visible right row is placed so both lists have scrolled the same
					// number of pixels. With right heights {100, 120} above it (h = 220), left
					// height {150} (hi = 150) and left child top -30, top = 220 - 150 - 30 = 40.
					// Both lists have then scrolled 180 px.
					int top = h - hi + view.getChildAt(0).getTop();
					//Set the right ListView to a custom offset from the left View's scroll event
					
					// Only when the right list is not at that offset yet: each call lays the list out again,
					// which calls this listener, so an unconditional call never stops relaying out both lists.
					if (listViewRight.getChildAt(0) == null || listViewRight.getChildAt(0).getTop() != top)
						listViewRight.setSelectionFromTop(listViewRight.getFirstVisiblePosition(),  top);
				}else if(view.equals(listViewRight)){
					//Update the right array with the latest view's height
					rightViewsHeights[view.getFirstVisiblePosition()] = view.getChildAt(0).getHeight();
					int h = 0;
					//Get the delta heights for the left ListView 
					for(int i = 0; i<listViewLeft.getFirstVisiblePosition(); i++){
						 h += leftViewsHeights[i];
					}
					
					int hi = 0;
					//Get the delta heights for the right ListView 
					for(int i = 0; i<listViewRight.getFirstVisiblePosition(); i++){
						hi += rightViewsHeights[i];
					}
					// This mirrors the left branch with the roles swapped.
					int top = h - hi + view.getChildAt(0).getTop();
					
					//Set the left ListView to a custom offset from the right View's scroll event
					if (listViewLeft.getChildAt(0) == null || listViewLeft.getChildAt(0).getTop() != top)
						listViewLeft.setSelectionFromTop(listViewLeft.getFirstVisiblePosition(),  top);
				}
			}
		}
		
	};
}

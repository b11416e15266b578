/*
 * Shows a grid of page thumbnails for the open document and moves the engine to the page the user
 * taps. onCreate registers this activity as the engine's thumbnail listener and requests up to the
 * first 20 pages. For each page, the engine calls GetThumbnailBitmap for a blank bitmap to draw
 * into, then calls OnDrawThumbnailBitmap or OnDrawGetPageThumbnail, and each of these appends to
 * mBitArr, the list the adapter displays. After the window is attached, ThumbnailHandler requests
 * one more page per delayed message, and each delivered thumbnail schedules the next until
 * mRequestPage reaches mTotalPage, a tap sets isCancel, or memory runs out.
 */
package com.privenex.porting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privenex.base.CMLog;
import com.privenex.office.evengine.EvInterface;
import com.privenex.office.evengine.EvListener;
import com.privenex.polarisoffice6.R;
import com.privenex.util.FileUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ThumbnailListActivity extends PLActivity implements View.OnTouchListener, EvListener.ThumbnailListener
{
	Activity 							mAct;
	/**
	 * Thumbnails in arrival order; the adapter reads this same list, so an append followed by
	 * notifyDataSetChanged adds a grid cell.
	 */
	ArrayList<Bitmap> 					mBitArr;
	/**
	 * Bitmap handed to the engine by GetThumbnailBitmap and held until OnDrawThumbnailBitmap moves
	 * it into mBitArr.
	 */
	Bitmap								mBitmap;
	GridView 							mPageList;
	private PageThumbnailAdapter 		mPageListAdapter = null;
	
	String								mFilename;
	
	int 								mTotalPage;
	
	/**
	 * Gesture state for onTouch: DRAG after one finger goes down, ZOOM after a second pointer goes
	 * down.
	 */
	int 								mode = NONE;
	int 								posX1 = 0;
	int 								posX2 = 0;
	int 								posY1 = 0;
	int 								posY2 = 0;
	float 								oldDist = 1f;
	float 								newDist = 1f;
	static final int 					NONE = 0;
	static final int 					DRAG = 1;
	static final int 					ZOOM = 2;
	
	// Request Thumbnail 
	int						mRequestPage;
	private final int		MSG_ADD_THUMBNAIL 	= 0;
	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper.
	 */
	private ThumbnailHandler 		mThumbnailRequester = new ThumbnailHandler();
	
	String					mThumbnailPath;
	/**
	 * Set by a grid tap; after that no draw callback schedules more requests and requestThumbnail
	 * returns at once.
	 */
	boolean 				isCancel;
	boolean 				isFile;
	boolean 				isExist;
	/**
	 * Set when a bitmap allocation fails; the next requestThumbnail shows the memory toast and
	 * closes the screen.
	 */
	boolean 				isOOM;
	/**
	 * The draw callbacks chain further requests only after onAttachedToWindow sets this.
	 */
	boolean					isAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAct = this;
		
		// Registered before any request so that the engine's draw callbacks reach this activity.
		EvInterface.getInterface().ISetThumbnailListener(this);

		isFile 			= false;
		isExist 		= false;
		isOOM			= false;
		isAttached		= false;
		
		setContentView(R.layout.zoom_thumbnail_pagelist);
		this.mPageList = (GridView)findViewById(R.id.zoom_pagelist_grid);
		this.mPageList.setOnItemClickListener(this.m_oItemClickListener);

		// make thumbnail directory
		mBitArr = new ArrayList<Bitmap>();
		
		Intent intent = this.getIntent();
		if(intent != null)
			mFilename = intent.getStringExtra("filename");
		
		if( mFilename == null )
			mThumbnailPath = FileUtils.makeThumbnailDir(this, getThumbnailDefaultDirectoryName());
		else {
			// Checked before makeThumbnailDirWithStr creates the directory, so it records whether
			// cached thumbnails could already be there.
			isExist = FileUtils.isExistThumbnailDir(this, mFilename);
			mThumbnailPath = FileUtils.makeThumbnailDirWithStr(this, mFilename);
		}
		
		mTotalPage = EvInterface.getInterface().IGetConfig().nTotalPages;
		// The first batch is capped at 20. With 35 pages, pages 1 to 20 are requested here,
		// mRequestPage becomes 20, and pages 21 to 35 come through the handler. The loop stops
		// early once isOOM is set.
		int totalPage = ( mTotalPage > 20 ) ? 20 : mTotalPage;
		for( int i = 0; ( i < totalPage ) && !isOOM; i++ )
			requestThumbnail(i+1);
		mRequestPage = totalPage;


		// The callbacks touch the adapter only when isAttached is true, so it can be created after
		// the first batch.
		mPageListAdapter = new PageThumbnailAdapter(this, mBitArr);
		mPageList.setAdapter(mPageListAdapter);
		
		mPageList.setOnTouchListener(this);
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		isAttached = true;
		
		CMLog.e("TEST", "[onAttachedToWindow] mTotalPage : "+mTotalPage);
		// With 11 to 20 pages, the posted message finds mRequestPage equal to mTotalPage and only
		// clears the queue. With 10 or fewer pages, nothing is posted.
		if( mTotalPage > 10 ) {
			request();
		}
	}
	
	/**
	 * Converts dp to pixels for the display density, for example 212 dp at density 2.0 gives 424
	 * px; returns 0 for a null context.
	 */
	private static int dipToPixel(Context c, float dpi){
		if(c != null)
			return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, c.getResources().getDisplayMetrics()));
		else
			return 0;
	}
	
	/**
	 * Engine callback that returns the target surface. A positive size gets a new RGB_565 bitmap.
	 * A zero or negative size recycles the pending bitmap and returns null. An allocation failure
	 * sets isOOM and returns null.
	 */
	@Override
	public Bitmap GetThumbnailBitmap(int nPageNum, int w, int h)
	{
		CMLog.e("TEST", "[GetThumbnailBitmap] nPageNum : "+nPageNum+", w : "+w+", h : "+h);
		try
		{
			if( w > 0 && h > 0 )
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			else {
				if( mBitmap != null )
					mBitmap.recycle();
				
				mBitmap = null;
			}
		}
		catch( OutOfMemoryError e )
		{
			e.printStackTrace();
			isOOM = true;
			mBitmap = null;
		}
		return mBitmap;
	}

	@Override
	public void OnDrawThumbnailBitmap(int nActiveSheetIndex) {
		
		if( mBitmap != null )
			mBitArr.add(mBitmap);
		
		// Cleared so that a later zero-size GetThumbnailBitmap call cannot recycle a bitmap that
		// now belongs to mBitArr.
		mBitmap = null;
		
		// While pages remain, this refreshes the grid and schedules the next single request 100 ms
		// later.
		if( ( mRequestPage < mTotalPage ) && isAttached && !isCancel ) {
			mPageListAdapter.notifyDataSetChanged();
			removeAllMessage();
			request();
		}
	}

	@Override
	public void OnDrawGetPageThumbnail(int nPageIndex) {
		
		// Reads the cached PNG for this page; for example, page 7 gives thumb_img007.png. A file
		// that cannot be decoded adds no cell.
		String path = mThumbnailPath + "/" + getThumbnailDefaultName(nPageIndex); 
		
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if( bitmap != null )
			mBitArr.add(bitmap);
		
		if( ( mRequestPage < mTotalPage ) && isAttached && !isCancel ) {
			mPageListAdapter.notifyDataSetChanged();
			removeAllMessage();
			request();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Masking strips the pointer index, so secondary pointer down and up events match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
		case MotionEvent.ACTION_DOWN:
			{
				posX1 = (int) event.getX();
				posY1 = (int) event.getY();
				mode = DRAG;
			}
			break;
			
		case MotionEvent.ACTION_UP:		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:	
			mode = ZOOM;
			newDist = spacing(event);
			oldDist = spacing(event);
			break;
			
		case MotionEvent.ACTION_MOVE:
			{
				if( mode == DRAG )
				{
					posX2 = (int) event.getX();
					posY2 = (int) event.getY();
					
					// The drag anchor moves only after more than 20 px on either axis.
					if ( Math.abs(posX2 - posX1) > 20 || Math.abs(posY2 - posY1)>20)
					{
						posX1 = posX2;
						posY1 = posY2;
					}
				}
				else if ( mode == ZOOM )
				{
					newDist = spacing(event);
					// Spreading the fingers more than 20 px apart closes the list; pinching inward
					// only resets the baseline distance.
					if (newDist - oldDist > 20 ) 		//zoom in
					{
						oldDist = newDist;
						finish();
					}
					else if( oldDist - newDist > 20 )	//zoom out
					{
						oldDist = newDist;
					}
				}
			}
			break;

		}
		// The activity's onTouchEvent result is returned, so the GridView still handles the event
		// when that result is false.
		return super.onTouchEvent(event);
	}

	/**
	 * Distance between the first two pointers, for example (0,0) and (30,40) give 50; reached only
	 * in ZOOM, after a second pointer went down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private static boolean isPhone(Context context)
	{
		int screenSize = getScreenSize(context);
		// Small and normal screen layout sizes count as phones.
		return (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL);
	}

	private static int getScreenSize(Context context)
	{
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	
	/**
	 * Shows the shared bitmap list; getItem and getItemId return fixed placeholders, which the
	 * grid's click handling does not rely on.
	 */
	private class PageThumbnailAdapter extends BaseAdapter
	{
		LayoutInflater inflater;
		private Context mContext;
		private ArrayList<Bitmap> bitmap;

		public PageThumbnailAdapter(Context c, ArrayList<Bitmap> bitmaparr)
		{
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mContext = c;
			this.bitmap = bitmaparr;
		}

		public class ViewHolder {
			public ImageView imgView;
			public TextView textView;
		}
		
		@Override
		public int getCount()
		{
			return this.bitmap.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			
			// Recycled cells reuse the ViewHolder stored in the tag, which avoids repeated
			// findViewById calls.
			if (view == null)
			{
				view = inflater.inflate(R.layout.zoom_thumbnail_item, parent, false);
				
				holder = new ViewHolder();
				holder.imgView  = (ImageView)	view.findViewById(R.id.thumbnail_image);
				holder.textView = (TextView)	view.findViewById(R.id.thumbnail_pagenumber);
				
				view.setTag(holder);
			}
			else holder = (ViewHolder) view.getTag();

			holder.imgView.setImageBitmap(this.bitmap.get(position));
			holder.textView.setText(Integer.toString(position+1));
			
			return view;
		}
	}

	private AdapterView.OnItemClickListener m_oItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			// Set before the queue is cleared, so callbacks already in flight do not schedule
			// another request.
			isCancel = true;
			
			removeAllMessage();
			// Moves to the 1-based page, passing the mode value 6 unchanged, before the activity
			// closes.
			EvInterface.getInterface().IMovePage(6, position+1);
			ThumbnailListActivity.this.finish();
		}
	};
	
	@Override
	protected void onDestroy()
	{
		// Pending messages are removed before the bitmaps are recycled, so no request runs while
		// the grid's bitmaps are being freed.
		removeAllMessage();
		
		if( mBitArr != null )
		{
			for( Bitmap each : mBitArr )
				each.recycle();
			
			mBitArr.clear();
		}
		
		System.gc();
		super.onDestroy();
	}
	
	private void OutOfMemory()
	{
		Handler h = new Handler();
		// Waits one second, then shows the low-memory toast and closes the screen.
		h.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				removeAllMessage();
				Toast.makeText(mAct, mAct.getResources().getString(R.string.cm_not_enough_memory), Toast.LENGTH_LONG).show();
				ThumbnailListActivity.this.finish();
			}
		}, 1000);
	}
	
	private void requestThumbnail(int page) {
		
		CMLog.e("TEST", "[requestThumbnail] page : "+page);
		
		if(isCancel) return;
		
		if(isOOM)
		{
			OutOfMemory();
			return;
		}
		
		// With a cached directory, the PNG is read from disk synchronously; otherwise the engine
		// is asked for a 212 dp square render into mThumbnailPath.
		if( isFile && isExist ) OnDrawGetPageThumbnail(page);
		else {
			EvInterface.getInterface().IGetPageThumbnail(
					isFile ? 1 : 0, 
					page, 
					dipToPixel(this, 212), 
					dipToPixel(this, 212), 
					mThumbnailPath);
		}
	}
	
	/**
	 * Each message requests exactly one next page and advances mRequestPage; the draw callbacks
	 * post the following message, so pages after the first batch arrive one at a time.
	 */
	private class ThumbnailHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{	
			switch(msg.what)
			{
			case MSG_ADD_THUMBNAIL:
				{
					CMLog.e("TEST", "[ThumbnailHandler] mRequestPage : "+mRequestPage);
				
					if( mRequestPage < mTotalPage )
					{
						requestThumbnail(mRequestPage + 1);
						mRequestPage++;
					} else {
						removeAllMessage();
					}
				}
				break;
			}
		}
	}
	
	private void request()
	{
		CMLog.e("TEST", "[request] ");
		
		// Clearing first keeps at most one pending message.
		removeAllMessage();
		Message msg = new Message();
		msg.what = MSG_ADD_THUMBNAIL;
		mThumbnailRequester.sendMessageDelayed(msg, 100);
	}
	
	private void removeAllMessage()
	{
		CMLog.e("TEST", "[removeAllMessage] ");
		mThumbnailRequester.removeMessages(MSG_ADD_THUMBNAIL);
	}
	
	private String getThumbnailDefaultName(int nPageIndex)
	{
		final String THUMBNAIL_DEFAULT_NAME = "thumb_img";
		// Three-digit zero padding, for example page 12 gives thumb_img012.png.
		return THUMBNAIL_DEFAULT_NAME + String.format(Locale.getDefault(), "%03d", nPageIndex) + ".png";
	}
	
	private long getThumbnailDefaultDirectoryName()
	{
		// The directory name is the numeric sum of the engine handle address and the page count.
		return EvInterface.getInterface().IInitInterfaceHandleAddress() + EvInterface.getInterface().IGetConfig().nTotalPages;
	}
}

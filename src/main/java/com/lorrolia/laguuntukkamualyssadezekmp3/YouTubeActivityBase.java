/*
 * Base activity that lists a channel's cached videos from the feed content provider and asks
 * YouTubeService to refetch the feed when it is stale. fetchFeed makes sure the channel row exists
 * and refreshes when forced, when last_update is empty, or when it is over five minutes old.
 * Before starting the service it clears last_update and registers a response receiver. That
 * receiver treats a FEED_PROCESSED broadcast for this URL without the STARTING flag as completion:
 * it stamps last_update and unregisters itself. A non-null responseReceiver therefore marks a
 * fetch in flight and blocks new ones. Loader 1 supplies the rows, and subclasses provide the URL
 * and the update start and stop hooks.
 */
package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * -1 means unset. onCreate resolves it only when a subclass has not already assigned a value.
	 */
	int sourceId = -1;
	
	/**
	 * Each instance keeps the URL of its own feed, set in onCreate. Both receivers compare
	 * incoming URLs against it.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until fetchFeed finds the channel row. The loader query filters on this value.
	 */
	private long channelId = -1;

	private MenuItem refreshItem;
	
	/**
	 * Set when showRefreshing runs before the menu exists; onCreateOptionsMenu replays it once
	 * refreshItem is available.
	 */
	private boolean refreshPending;
	
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before fetchFeed runs and before any broadcast arrives, because both
		// receivers compare incoming URLs against it.
		feedUrl = getFeedUrl();
		
		if (sourceId == -1) {
			sourceId = SourceIds.fromContext(this);
		}

		registerStartReceiver();
		
		// Runs before initLoader because it sets channelId, which onCreateLoader uses in its
		// selection.
		fetchFeed(false, false);

		// Prepare the loader
		if (feedUrl != null && !feedUrl.equals("")) {
			// The loader starts only for a non-empty URL, the same condition fetchFeed checks.
			getSupportLoaderManager().initLoader(1, null, this);
		}
		
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only loader id 1 is created by this class, so any other id is ignored.
		int loaderId = loader.getId();

		switch (loaderId) {
		case 1:
			/*
			 * Moves the query results into the adapter, causing the
			 * list fronting this adapter to re-display
			 */
			swapCursor(data);
			
			break;
		default:
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { "_id", "title", "video_id", "description", "pubdate", "thumb" };
		
		String selection = "channel_id = ?";
		
		String[] selectionArgs = new String[] { Long.toString(channelId) };
		
		// When a refresh date is stored for this channel, the query keeps only items whose
		// last_update is at or after it.
		SharedPreferences preferences = getSharedPreferences("com.lorrolia.laguuntukkamualyssadezekmp3.YouTubeRefreshDates", Context.MODE_PRIVATE);
		
		String oldestLastUpdate = null;
		
		if (preferences != null) {
			oldestLastUpdate = preferences.getString(Long.toString(channelId), null);
		}
		
		if (oldestLastUpdate != null) {
			// Example: for channel 7 with a stored date D, the arguments become {"7", D}.
			// Otherwise the only argument is {"7"}.
			selection += " AND last_update >= ?";
			selectionArgs = new String[] { Long.toString(channelId), oldestLastUpdate };
		}
		
		return new CursorLoader(this, FeedContract.YouTubeItems.CONTENT_URI, projection, selection, selectionArgs, null);
	}
	
	protected abstract String getFeedUrl();
	
	protected abstract void prepareFeedUpdate();
	
	protected abstract void onFeedStopped();		

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		/*
		 * Delete the reference to the existing Cursor
		 */
		swapCursor(null);
	}
	
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			// Nulling the field after unregistering is what allows the next fetchFeed to start.
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	private void registerStartReceiver() {
		// The null check stops the onCreate and onResume calls from registering the receiver
		// twice.
		if (startReceiver == null) {
			IntentFilter startFilter = new IntentFilter(
					"com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);

			startReceiver = new YouTubeStartReceiver();

			registerReceiver(startReceiver, startFilter);
		}
	}
	
	public final void refresh() {
		fetchFeed(true, false);
	}
	
	public final void fetchFeed(boolean forceRefresh, boolean nextPage) {
		// Returns early while a fetch is in flight, or when there is no feed URL.
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
			return;
		}
		
		boolean refreshCondition = false;
		
		ContentResolver contentResolver = getContentResolver();

		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);

		//Insert the source to make sure it exists
		Uri sourceUri = contentResolver.insert(FeedContract.YouTubeChannels.CONTENT_URI, values);
		
		String nowString = DateFormats.formatNow();

		Cursor cursor = contentResolver.query(sourceUri, null, null, null,
				null);

		if (cursor != null && cursor.moveToFirst()) {
			channelId = ContentUris.parseId(sourceUri);
			
			if (!forceRefresh) {
				String lastUpdateString = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

				if (lastUpdateString != null && !lastUpdateString.equals("")) {
					//Refetch only when the last update is more than 5 minutes old
					
					Date lastUpdateDate = DateFormats.parse(lastUpdateString);

					// Stays -1 when either date cannot be parsed, so an unreadable timestamp
					// counts as stale and triggers a fetch.
					int compareDateResult = -1;

					if (lastUpdateDate != null) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(lastUpdateDate);
						// Example: last update 10:00 gives a minimum of 10:05. Now 10:04 compares
						// positive and nothing is fetched; 10:06 compares negative and a refresh
						// starts; exactly 10:05 compares as 0 and nothing is fetched.
						calendar.add(Calendar.MINUTE, 5);

						Date lastMinimum = calendar.getTime();

						// The current time is taken from the formatted string, so both dates carry
						// the same format precision.
						Date nowDate = DateFormats.parse(nowString);

						if (lastMinimum != null && nowDate != null) {
							compareDateResult = lastMinimum.compareTo(nowDate);
						}
					}
					
					if (compareDateResult < 0) {
						//Fetch new feed
						refreshCondition = true;
					}
					
				} else {
					//Fetch new feed
					refreshCondition = true;
				}
			} else {
				refreshCondition = true;
			}

			cursor.close();
		}

		if (refreshCondition) {
			// prepareFeedUpdate runs only for automatic refreshes, not for the menu refresh, which
			// passes forceRefresh as true.
			if (!forceRefresh) {
				prepareFeedUpdate();
			}
			
			//Register receiver
			IntentFilter mainFilter = new IntentFilter(
					"com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_PROCESSED");

			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);

			responseReceiver = new YouTubeResponseReceiver();

			// The receiver is registered before the service starts, so the completion broadcast
			// cannot arrive unheard.
			registerReceiver(responseReceiver, mainFilter);
			
			//Clear the last update field before making the service call
			
			ContentValues updateValues = new ContentValues();
			// Clearing last_update means that an interrupted fetch, such as one cut short when
			// onPause stops the service, is treated as stale and retried by the next fetchFeed.
			updateValues.put("last_update", "");
			
			contentResolver.update(FeedContract.YouTubeChannels.CONTENT_URI, updateValues, "_id=?", new String[] { "" + channelId });
			
			// Load latest feed using service
			Intent parseIntent = new Intent(this, YouTubeService.class);
			parseIntent.putExtra("URL", feedUrl);
			parseIntent.putExtra("CHANNEL_ID", channelId);
			parseIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			parseIntent.putExtra("NEXT_PAGE", nextPage);
			startService(parseIntent);
			
		} else {
			unregisterResponseReceiver();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		// Replays a refresh indicator that was requested before the menu was inflated.
		if (refreshPending) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.refresh:
			// A forced refresh still does nothing while another fetch is in flight.
			refresh();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause unregisters both receivers, so resume registers them again and rechecks
		// staleness. On first launch, this call returns early if the fetch started in onCreate is
		// still running.
		registerStartReceiver();
	
		fetchFeed(false, false);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			
			startReceiver = null;
		}
		
		// Drops the in-flight receiver and stops the service, so last_update stays empty and the
		// next resume fetches again.
		unregisterResponseReceiver();

		hideRefreshing();

		stopService(new Intent(this, YouTubeService.class));
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		// Will be called when the broadcast is sent
		@Override
		public void onReceive(Context context, Intent intent) {
			//Only handle broadcasts for the current feed URL
			String url = intent.getStringExtra("URL");
			
			// Distinguishes a progress broadcast, with STARTING true, from completion, where the
			// flag is absent or false.
			boolean starting = intent.getBooleanExtra("STARTING", false);
			
			if (intent.getAction().equals("com.lorrolia.laguuntukkamualyssadezekmp3.intent.action.FEED_STARTING")) {
				showRefreshing();
			
			} else if (url != null && url.equals(feedUrl)) {
				if (starting) {
					showRefreshing();
					
				} else {
					hideRefreshing();
					
					// Unregistering before the database update ends the in-flight state, which
					// lets fetchFeed run again.
					unregisterResponseReceiver();

					//Update the last update field
					String nowString = DateFormats.formatNow();

					ContentResolver contentResolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", nowString);

					// Stamping now starts the five-minute window that fetchFeed checks.
					contentResolver.update(FeedContract.YouTubeChannels.CONTENT_URI, values,
							"_id=?", new String[] { "" + channelId });
				}
			} 
		}
	}
	
	public class YouTubeStartReceiver extends BroadcastReceiver {
		// Will be called when the broadcast is sent
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			
			// Ignores start broadcasts that belong to other feeds.
			if (url != null && url.equals(feedUrl)) {
				showRefreshing();
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}
	
	protected final void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			
			// Clears any pending request once the action view is actually expanded.
			refreshPending = false;
		
		} else {
			refreshPending = true;
		}
	}
	
	protected final void hideRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		// onFeedStopped is called on every hide, including from onPause, even when no fetch was
		// running.
		onFeedStopped();
		
		refreshPending = false;
	}
	
}

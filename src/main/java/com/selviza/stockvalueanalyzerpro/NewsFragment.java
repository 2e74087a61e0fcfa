/*
 * Shows a list of market news fetched through CommonHelper.ReadMarketNews and opens a tapped
 * item's Url in a viewer. The loaded list outlives the fragment instance through a State object
 * stored in MyApplication under the class's simple name. onSaveInstanceState stores the State and
 * the constructor restores it. onCreateView fetches news only when no list was restored. The
 * refresh menu item and Refresh() both fetch the news again into the same list.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selviza.stockvalueanalyzerpro.WCFService.Common.CommonHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.Common.MktNews;

import java.util.ArrayList;

public class NewsFragment extends Fragment implements RefreshInterface
{
	private ListView listView;
	private NewsAdapter adapter;
	/**
	 * Null means no news has been loaded or restored yet, and onCreateView relies on that to
	 * decide whether to fetch.
	 */
	private ArrayList<MktNews> arrayList = null;
	private ProgressBar progressBar;

	/**
	 * Holds a reference to the fragment's list, not a copy, so restoring hands the same list
	 * object to the new fragment instance.
	 */
	private class State
	{
		private ArrayList<MktNews> mktNewsArrayList;

		public State()
		{
			mktNewsArrayList = arrayList;
		}

		public void Restore(NewsFragment fragment)
		{
			fragment.arrayList = mktNewsArrayList;
		}
	}

	public NewsFragment()
	{
		// The key must match the one used in onSaveInstanceState. The cast assumes that whatever
		// is stored under this class name is a State.
		State state = (State)MyApplication.getMyApplication().getFragmentSavedState(getClass().getSimpleName());
		if (state != null)
			state.Restore(this);
	}

	private class NewsAdapter extends ArrayAdapter<MktNews>
	{
		public NewsAdapter(ArrayList<MktNews> arrayList)
		{
			super(getActivity(), R.layout.news_row, arrayList);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TextView header = null;
			TextView date = null;
			TextView news = null;

			// Click listeners are attached only when a row is inflated. Recycled rows keep the
			// listeners they already have.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.news_row, null);

				// Listeners read the row position from the view tag, because rows are recycled
				header = (TextView)convertView.findViewById(R.id.news_header);
				header.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						itemClicked((Integer)v.getTag());
					}
				});

				date = (TextView)convertView.findViewById(R.id.news_date);
				date.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						itemClicked((Integer)v.getTag());
					}
				});

				news = (TextView)convertView.findViewById(R.id.news_summary);
				news.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						itemClicked((Integer)v.getTag());
					}
				});

				View arrow = convertView.findViewById(R.id.arrow_right);
				arrow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						itemClicked((Integer)v.getTag());
					}
				});
			}

			// On a recycled row the three locals are still null, so the views are looked up again.
			if (header == null)
				header = (TextView)convertView.findViewById(R.id.news_header);
			if (date == null)
				date = (TextView)convertView.findViewById(R.id.news_date);
			if (news == null)
				news = (TextView)convertView.findViewById(R.id.news_summary);

			// Tags are reset on every call, including on the arrow, so a recycled row's listeners
			// open the item now shown rather than the one first bound to the row.
			header.setTag(position);
			date.setTag(position);
			news.setTag(position);
			convertView.findViewById(R.id.arrow_right).setTag(position);

			MktNews mktNews = getItem(position);
			header.setText(mktNews.Title);
			// For example, a PubDateAsString of "Mon 10:00" and a SourceName of "Wire" give "Mon
			// 10:00 - Wire".
			date.setText(mktNews.PubDateAsString + " - " + mktNews.SourceName);
			news.setText(mktNews.Summary);

			return convertView;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_news, container, false);

		MainActivity activity = (MainActivity)getActivity();
		if (activity != null)
			activity.setTitle(getString(R.string.news));

		listView = (ListView)root.findViewById(R.id.news_list);
		progressBar = (ProgressBar)root.findViewById(R.id.progressbar);
		setHasOptionsMenu(true);

		// A restored list is reused without a network call. ReadNews uses progressBar, so it has
		// to run after progressBar is looked up above.
		if (arrayList == null)
		{
			arrayList = new ArrayList<MktNews>();
			ReadNews();
		}

		adapter = new NewsAdapter(arrayList);
		listView.setAdapter(adapter);

		return root;
	}

	/**
	 * Success replaces the contents of the list in place with clear and addAll, so the adapter
	 * already bound to it shows the new items after notifyDataSetChanged. A
	 * NoNetworkConnectionException is reported only while PublicConst's shown flag is unset, and
	 * reporting it sets the flag. Every other error is always shown.
	 */
	private void ReadNews()
	{
		progressBar.setVisibility(View.VISIBLE);

		CallServiceCallback callback = new CallServiceCallback()
		{
			@Override
			public void onServiceCallFinished(Object result, Exception exception)
			{
				progressBar.setVisibility(View.INVISIBLE);

				if (exception == null)
				{
					arrayList.clear();
					arrayList.addAll((ArrayList<MktNews>)result);
					adapter.notifyDataSetChanged();
				}
				else
				{
					if (exception instanceof NoNetworkConnectionException)
					{
						// The early return skips the dialog, and the progress bar has already been
						// hidden.
						if (PublicConst.isNoInternetConnectionMessageShown())
							return;
						PublicConst.setNoInternetConnectionMessageShown(true);
					}
					PublicConst.ShowErrorMessage(getActivity(), exception);
				}
			}
		};
		CommonHelper.ReadMarketNews(callback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		MyApplication.getMyApplication().setFragmentSavedState(getClass().getSimpleName(), new State());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		// The menu is inflated only when no refresh item exists yet, so recreating the menu never
		// adds a second refresh entry.
		if (menuItem == null)
			inflater.inflate(R.menu.news_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			ReadNews();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void itemClicked(int position)
	{
		// The position comes from the view tag and indexes arrayList, which is the list the
		// adapter wraps.
		Uri uri = Uri.parse(arrayList.get(position).Url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public void Refresh()
	{
		ReadNews();
	}
}

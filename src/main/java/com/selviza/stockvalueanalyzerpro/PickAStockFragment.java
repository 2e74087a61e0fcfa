/*
 * Searches instruments as the user types and opens the chosen one in StockAnalyzerFragment. Each
 * text change stores the query under a lock and calls StockAnalyzerHelper.searchStock. The
 * callback drops any result whose query no longer matches the current text. Results are copied
 * into the instruments list that the adapter wraps. updateAdapter then shows exactly one of three
 * views: the no-query hint, the not-found hint or the result list. The optional searchCompleted
 * listener hears the outcome of each search. onPause stores the list and the query in static
 * fields, which the next onCreateView picks up.
 */
package com.selviza.stockvalueanalyzerpro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.Instrument;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockAnalyzerHelper;
import com.selviza.stockvalueanalyzerpro.WCFService.StockAnalyzer.StockItem;

import java.util.ArrayList;

public class PickAStockFragment extends Fragment
		implements StockAnalyzerHelper.getCurrentSearchString, MyFrameLayout.LayoutTuched {

	/**
	 * The listener gets true after any successful service reply, even an empty list. LayoutTouched
	 * instead reports whether the list has items.
	 */
	public interface SearchCompleted
	{
		public void SearchCompleted(boolean found);
	}
	public SearchCompleted searchCompleted;

	/**
	 * Static fields outlive fragment instances and are written in onPause. onCreateView resets
	 * only instrumentsSaved to null after reading it.
	 */
	private static String searchStringSaved;
	private static ArrayList<Instrument> instrumentsSaved;

	private String searchString = "";
	private SearchView searchView;
	private ListView searchResultView;
	/**
	 * searchString is read and written only under this lock, through setSearchString and
	 * getSearchString, and getCurrentSearchString exposes it to StockAnalyzerHelper.
	 */
	private Object lockObject = new Object();
	private ArrayList<Instrument> instruments;
	private SearchListAdapter adapter;
	private View search_description_no_query;
	private View search_description_no_stock_found;
	private ProgressBar progressBar;

	public class SearchListAdapter extends ArrayAdapter<Instrument>
	{
		public SearchListAdapter(ArrayList<Instrument> items)
		{
			super(getActivity(), R.layout.fragment_pick_a_stock_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_pick_a_stock_item, null);

			Instrument stockItem = getItem(position);

			TextView textView = (TextView)convertView.findViewById(R.id.companyIdentifier);
			textView.setText(stockItem.Identifier);

			textView = (TextView)convertView.findViewById(R.id.companyCountryCode);
			// For example, CountryCode "US" and InstrType "STOCK" display as "US stock".
			textView.setText(String.format("%s %s", stockItem.CountryCode, stockItem.InstrType.toLowerCase()));

			textView = (TextView)convertView.findViewById(R.id.companyName);
			textView.setText(stockItem.Name);

			return convertView;
		}
	}

	public PickAStockFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_pick_a_stock, container, false);

		setHasOptionsMenu(true);

		searchView = (SearchView)root.findViewById(R.id.searchCompanyControl);

		MainActivity activity = (MainActivity)getActivity();
		if (activity != null)
		{
			if (!activity.isTablet)
				activity.setTitle(R.string.pick_a_stock);
		}

		progressBar = (ProgressBar)root.findViewById(R.id.search_progressbar);

		search_description_no_query = root.findViewById(R.id.search_description_no_query);
		search_description_no_stock_found = root.findViewById(R.id.search_description_no_stock_found);

		searchResultView = (ListView)root.findViewById(R.id.searchResultView);
		searchResultView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				itemClicked(i);
			}
		});

		if (PickAStockFragment.instrumentsSaved != null)
		{
			instruments = PickAStockFragment.instrumentsSaved;
			PickAStockFragment.instrumentsSaved = null;
		}
		else
		{
			instruments = new ArrayList<Instrument>();
		}
		// This runs before the query listener is set below, so setQuery does not start a new
		// search. updateAdapter gets false because the adapter is only created at the next step.
		if (PickAStockFragment.searchStringSaved != null)
		{
			setSearchString(PickAStockFragment.searchStringSaved);
			searchView.setQuery(getSearchString(), false);
			updateAdapter(false);
		}
		adapter = new SearchListAdapter(instruments);
		searchResultView.setAdapter(adapter);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s)
			{
				setSearchString(s);
				// Empty text makes no service call. It shows the no-query hint and reports that
				// nothing was found.
				if (s.length() == 0)
				{
					progressBar.setVisibility(View.GONE);
					updateAdapter(true);
					if (searchCompleted != null)
						searchCompleted.SearchCompleted(false);
				}
				else
				{
					progressBar.setVisibility(View.VISIBLE);

					// The shown flag is reset for each new query, so a network error dialog can
					// appear again for this search.
					PublicConst.setNoInternetConnectionMessageShown(false);

					StockAnalyzerHelper.searchStock(getActivity().getApplicationContext(), s, PickAStockFragment.this,
							new CallServiceCallback()
							{
								@Override
								public void onServiceCallFinished(Object result, Exception exception)
								{
									// Ignore results of an outdated query
									if (!s.equals(getSearchString()))
										PublicConst.LogPrint("SearchFragment.onQueryTextChange Search text changed");
									else
									{
										// Nothing is shown once the fragment is detached from its
										// activity, for an error or a missing result.
										if (exception != null)
										{
											// On an outdated result the progress bar stays as it
											// is, and the newer query's callback updates it.
											MainActivity activity = (MainActivity) getActivity();
											if (activity == null)
												return;
											progressBar.setVisibility(View.GONE);
											if (exception instanceof NoNetworkConnectionException)
											{
												if (!PublicConst.isNoInternetConnectionMessageShown())
												{
													PublicConst.setNoInternetConnectionMessageShown(true);
													PublicConst.ShowErrorMessage(activity, exception);
												}
											} else
											{
												// With auto feedback on, the FeedbackFragment's
												// saved state is cleared first so it starts fresh.
												// The fragment then replaces the main content, with
												// the prepared exception text as EXTRA_START_DATA.
												// commitAllowingStateLoss lets the transaction run
												// even after the activity has saved its state.
												if (PublicConst.AllowSendAutoFeedback)
												{
													MyApplication.getMyApplication().setFragmentSavedState(FeedbackFragment.class.getSimpleName(), null);
													FeedbackFragment feedbackFragment = new FeedbackFragment();
													Bundle args = new Bundle();
													args.putString("EXTRA_START_DATA", PublicConst.PrepareException("SearchFragment.onQueryTextChange()", exception));
													feedbackFragment.setArguments(args);
													FragmentManager fragmentManager = activity.getSupportFragmentManager();
													FragmentTransaction ft = fragmentManager.beginTransaction();
													ft.replace(R.id.main_content_container, feedbackFragment);
													ft.addToBackStack(null);
													ft.commitAllowingStateLoss();
												} else
													PublicConst.ShowErrorMessage(getActivity(), exception);
											}
											if (searchCompleted != null)
												searchCompleted.SearchCompleted(false);
										} else if (result == null)
										{
											if (getActivity() == null)
												return;
											progressBar.setVisibility(View.GONE);
											Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.no_network_connection, Toast.LENGTH_LONG);
											toast.show();
											PublicConst.LogPrint("SearchFragment.onQueryTextChange Search result is null");
											if (searchCompleted != null)
												searchCompleted.SearchCompleted(false);
										} else
										{
											progressBar.setVisibility(View.GONE);
											// The list is refilled in place because the adapter
											// wraps this same object. An empty reply leaves it
											// empty, and updateAdapter then shows the not-found
											// hint.
											instruments.clear();
											ArrayList<Instrument> searchResults = (ArrayList<Instrument>) result;
											if (searchResults.size() > 0)
												instruments.addAll(searchResults);
											updateAdapter(true);
											if (searchCompleted != null)
												searchCompleted.SearchCompleted(true);
										}
									}
								}
							}
					);
				}

				return true;
			}
		});

		return root;
	}

	@Override
	public void LayoutTouched()
	{
		// Lets the listener refresh its state on a touch, using the current result count.
		if (searchCompleted != null)
			searchCompleted.SearchCompleted(instruments.size() > 0);
	}

	@Override
	public String getCurrentSearchString()
	{
		return getSearchString();
	}

	private void setSearchString(String newValue)
	{
		synchronized (lockObject)
		{
			searchString = newValue;
		}
	}

	private String getSearchString()
	{
		String result;
		synchronized (lockObject)
		{
			result = searchString;
		}
		return result;
	}

	@Override
	public void onPause()
	{
		// Stores a reference to the live list together with the current query, and onCreateView
		// restores both.
		PickAStockFragment.instrumentsSaved = instruments;
		PickAStockFragment.searchStringSaved = getSearchString();
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.pick_a_stock_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void itemClicked(int position)
	{
		MainActivity activity = (MainActivity)getActivity();
		// The soft keyboard is hidden only when some view has focus, because its window token is
		// needed.
		View currentFocusView = activity.getCurrentFocus();
		if (currentFocusView != null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
		}

		// The chosen Instrument becomes a StockItem, which is passed to the analyzer as JSON under
		// EXTRA_START_DATA, with EXTRA_START_DATA2 set to the string "true".
		StockItem stockItem = new StockItem(instruments.get(position));

		Gson gson = new Gson();
		String className = StockAnalyzerFragment.class.getSimpleName();
		MyApplication myApplication = MyApplication.getMyApplication();
		// All saved fragment states are cleared, including the analyzer's own entry, so the new
		// StockAnalyzerFragment does not restore an earlier stock.
		myApplication.ClearSavedStateMap();
		myApplication.setFragmentSavedState(className,null);
		Fragment fragment = new StockAnalyzerFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_START_DATA", gson.toJson(stockItem));
		args.putString("EXTRA_START_DATA2", "true");
		fragment.setArguments(args);

		// Insert the StockAnalyzerFragment by replacing any existing fragment
		FragmentManager fragmentManager  = activity.getSupportFragmentManager();
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
			// entry, so the analyzer becomes the only entry added on top.
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		FragmentTransaction transaction;
		// Both branches replace the main content container. A tablet in portrait first calls
		// ShowMainContent.
		if (!activity.isTablet)
		{
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.main_content_container, fragment);
		}
		else
		{
			if (!activity.isLandscape)
				activity.ShowMainContent();
			transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.main_content_container, fragment);
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * For example, query "abc" with 0 instruments shows only the not-found hint, and query ""
	 * shows only the no-query hint whatever the list holds.
	 */
	private void updateAdapter(boolean notifyAdapterChanged)
	{
		if (getSearchString().length() == 0)
		{
			search_description_no_query.setVisibility(View.VISIBLE);
			search_description_no_stock_found.setVisibility(View.INVISIBLE);
			searchResultView.setVisibility(View.INVISIBLE);
		}
		else
		{
			if (instruments.size() > 0)
			{
				search_description_no_query.setVisibility(View.INVISIBLE);
				search_description_no_stock_found.setVisibility(View.INVISIBLE);
				searchResultView.setVisibility(View.VISIBLE);
			}
			else
			{
				search_description_no_query.setVisibility(View.INVISIBLE);
				search_description_no_stock_found.setVisibility(View.VISIBLE);
				searchResultView.setVisibility(View.INVISIBLE);
			}
		}
		if (notifyAdapterChanged)
			adapter.notifyDataSetChanged();
	}
}

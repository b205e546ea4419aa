/*
 * Shows the stored quick links and acts on them: refreshList reloads them from the database on
 * every resume, a click turns the item into an Intent through FavouriteIntentCreator, and a long
 * press offers edit or delete. The long-pressed favourite is kept in a field shared by the menu,
 * the delete warning and its OK callback; a delete removes it from storage, tells the widgets,
 * clears the field and reloads the list. Editing happens in the nested ModifyFavouriteActivity,
 * and the reload on resume picks up its changes.
 */
package com.torrino.eworldtech.whendidi.favourites;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrino.eworldtech.whendidi.BaseActivity;
import com.torrino.eworldtech.whendidi.R;
import com.torrino.eworldtech.whendidi.WhenDidIApplication;
import com.torrino.eworldtech.whendidi.constants.CallerCode;
import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.storage.FavouritesStorageUtils;
import com.torrino.eworldtech.whendidi.utils.DisplayUtils;
import com.torrino.eworldtech.whendidi.view.MaterialAlertFragment;
import com.torrino.eworldtech.whendidi.widget.FavouriteWidgetProvider;

/**
 * The Quick Links tab: a click opens the quick link, a long press offers to edit or delete it.
 */
public class FavouritesFragment extends ListFragment implements AdapterView.OnItemLongClickListener, MaterialAlertFragment.AlertFragmentOkListener
{
	/**
	 * The favourite last long-pressed; set before the menu shows and cleared after a delete, so an
	 * OK with nothing selected does nothing.
	 */
	private Favourite	m_favourite;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_quick_links));
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		refreshList();
	}

	/**
	 * Builds a new helper over the application's database adapter on each call; the fragment must
	 * be attached, as getActivity is used.
	 */
	protected FavouritesStorageUtils getFavouritesStorageUtils()
	{
		WhenDidIApplication application = (WhenDidIApplication) getActivity().getApplication();
		return new FavouritesStorageUtils(application.getDBAdapter());
	}

	protected void refreshList()
	{
		// A fresh adapter on each call, so the list always shows what storage holds now.
		setListAdapter(new ArrayAdapter<Favourite>(getActivity(), android.R.layout.simple_list_item_1,
				getFavouritesStorageUtils().fetchAllFavouritesList())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView view = (TextView) super.getView(position, convertView, parent);
				// ArrayAdapter would show each item's toString, so the description is set over it.
				view.setText(getItem(position).getDescription());
				return view;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Favourite favourite = (Favourite) getListAdapter().getItem(position);
		Intent intent = FavouriteIntentCreator.create(getActivity(), favourite);
		if (intent != null)
		{
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		m_favourite = (Favourite) getListAdapter().getItem(position);
		String[] items = { getString(R.string.quick_link_edit), getString(R.string.delete) };
		new AlertDialog.Builder(getActivity())
				.setTitle(m_favourite.getDescription())
				.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// which is the index in items: 0 is edit, and any other index (only delete
						// here) deletes.
						if (which == 0)
						{
							Intent intent = new Intent(getActivity(), ModifyFavouriteActivity.class);
							// The "favouriteId" key must match the one ModifyFavouriteActivity
							// reads.
							intent.putExtra("favouriteId", m_favourite.getId());
							startActivity(intent);
						}
						else
						{
							onDelete();
						}
					}
				}).show();
		// Returning true consumes the long press so it does not also count as a click.
		return true;
	}

	private void onDelete()
	{
		String message = getString(R.string.quick_link_delete_message, m_favourite.getDescription());
		MaterialAlertFragment fragment = DisplayUtils.createWarningFragment(getActivity(),
				getString(R.string.quick_link_delete_title), message, R.string.delete);
		fragment.setTargetFragment(this, 0);
		fragment.show(getActivity().getSupportFragmentManager(), "warning");
	}

	@Override
	public void onAlertFragmentOkClicked(CallerCode callerCode)
	{
		// Whatever the caller code, an OK deletes the held favourite if there is one.
		if (m_favourite != null)
		{
			getFavouritesStorageUtils().delete(m_favourite);
			// Uses the id read before the field is cleared on the next line.
			FavouriteWidgetProvider.broadCastUpdate(getActivity(), m_favourite.getId());
			m_favourite = null;
			refreshList();
		}
	}

	/**
	 * Hosts ModifyFavouriteFragment, which finishes this activity once the quick link is saved.
	 */
	public static class ModifyFavouriteActivity extends BaseActivity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setTitle(R.string.modify_quick_link);
			// On recreation the fragment manager restores the existing fragment, so one is added
			// only on first creation.
			if (savedInstanceState == null)
			{
				ModifyFavouriteFragment fragment = new ModifyFavouriteFragment();
				Bundle args = new Bundle();
				// -1 when the intent carries no id.
				args.putLong("favouriteId", getIntent().getLongExtra("favouriteId", -1));
				fragment.setArguments(args);
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
		}
	}
}

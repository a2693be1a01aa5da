/*
 * Subclasses get a dialog listing every known language name, one row per entry from
 * NwtUtils.getLangArray. Tapping a name hides the dialog and calls onAddLang. The row's delete
 * icon is shown only for languages in NwtUtils.filterAvailableLanguages, and tapping it hides the
 * dialog and calls onRemoveLang. Both callbacks take the language id that
 * NwtUtils.getIdOfLangIndex maps from the row position.
 */
package com.evbelia.nwtutils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class LanguageDialog extends Dialog {

	public LanguageDialog(Context context) {
		super(context);
		setTitle(R.string.add_lang_dialog_title);
		LayoutInflater factory = LayoutInflater.from(context);

		View view = factory.inflate(R.layout.lang_list, null, false);
		ListView lv = (ListView) view.findViewById(R.id.list);

		ArrayList<String> langs = new ArrayList<String>();

		// Row order must match the indexes getIdOfLangIndex expects, because clicks pass the row
		// position to it.
		String[] namelangs = NwtUtils.getLangArray(context);
		for (int i = 0; i < namelangs.length; i++) {
			langs.add(namelangs[i]);
		}
		lv.setAdapter(new LangAdapter(context, langs));
		this.setContentView(view);
	}

	private class LangAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> values;
		private final List<String> filteredLangs;

		public LangAdapter(Context context, List<String> values) {
			super(context, R.layout.simple_list_lang, values);
			this.context = context;
			this.values = values;
			// Filled once when the adapter is built, so the delete icons only reflect what was
			// available when the dialog opened.
			filteredLangs = NwtUtils.filterAvailableLanguages(context);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;

			// A recycled row reuses the views cached in its tag, which avoids calling findViewById
			// again for each row.
			ViewHolderItem viewHolder;
			// Check if we have a view
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.simple_list_lang, parent,
						false);
				// Initialize the viewholder
				viewHolder = new ViewHolderItem();
				viewHolder.text = (TextView) rowView.findViewById(R.id.text);
				viewHolder.delete = (ImageView) rowView
						.findViewById(R.id.delete);
				rowView.setTag(viewHolder);
			} else {
				// recycle the already inflated view
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// only languages already available can be removed
			if (filteredLangs.contains(values.get(position))) {
				viewHolder.delete.setVisibility(View.VISIBLE);
			} else {
				// Both branches are needed because a recycled row keeps the visibility it had for
				// its previous language.
				viewHolder.delete.setVisibility(View.GONE);
			}

			viewHolder.text.setText(values.get(position));
			// Listeners are replaced on every bind so a recycled row reports its current position,
			// not the one it was first inflated for.
			viewHolder.text.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int newLang = NwtUtils.getIdOfLangIndex(context, position);
					// The dialog is hidden before the callback runs, so the callback works with a
					// dialog that is no longer shown.
					hide();
					onAddLang(newLang);
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int oldLang = NwtUtils.getIdOfLangIndex(context, position);
					hide();
					onRemoveLang(oldLang);
				}
			});

			return rowView;
		}
	}

	/**
	 * Static, so it keeps no reference to the dialog or the adapter.
	 */
	static class ViewHolderItem {

		ImageView delete;
		TextView text;
	}

	/**
	 * Receives the id from getIdOfLangIndex, not the list position.
	 */
	protected abstract void onAddLang(int newLang);

	protected abstract void onRemoveLang(int oldLang);

}

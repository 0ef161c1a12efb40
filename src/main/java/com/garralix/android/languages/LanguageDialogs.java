/*
 * Builds language-choice dialogs on top of the session's stored locale set. buildLanguageList
 * orders every CraftLocale so the session's locales come first, then those matching a
 * keyboard-enabled language, then the rest. Both dialogs show that list through LanguageAdapter,
 * which draws a divider under position selectedPosition. The add-translation dialog returns one
 * picked language. The spoken-languages dialog toggles a multi-selection and, on confirm, writes
 * it back to SessionManager.
 */
package com.garralix.android.languages;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.components.LanguageListItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageDialogs {
	
	public interface LanguageSelectionListener {
		void onLanguagesSelected(Set<CraftLocale> selectedLanguages, boolean hasChanged);
	}
	
	public interface LanguagePickListener {
		void onLanguagePicked(CraftLocale language);
	}
	
	public static void showAddTranslationDialog(final Context context, final LanguagePickListener listener) {
		showAddTranslationDialogExcluding(context, null, listener);
	}
	
	public static void showAddTranslationDialogExcluding(final Context context, CraftLocale excludedLanguage, final LanguagePickListener listener) {
		if (context == null) {
			return;
		}
		final Set<CraftLocale> languages = SessionManager.getInstance().getLocales();
		List<CraftLocale> availableLanguages = buildLanguageList(context, false, languages);
		
		// The excluded language is found by a linear search on its language tag. If the loop runs
		// to the end without a match, i equals the list size and is turned into -1, so nothing is
		// removed.
		if (excludedLanguage != null) {
			String tag = excludedLanguage.getLanguageTag();
			if (tag != null && !TextUtils.isEmpty(tag)) {
				int i = 0;
				for (CraftLocale availableLanguage : availableLanguages) {
					if (tag.equals(availableLanguage.getLanguageTag())) {
						break;
					}
					i++;
				}
				if (i == availableLanguages.size()) {
					i = -1;
				}
				if (i != -1) {
					availableLanguages.remove(i);
				}
			}
		}
		
		// Mode 1 hides the checkboxes. Because no selection set is passed, the rows never touch
		// their check state.
		final LanguageAdapter adapter = new LanguageAdapter(context, 1, availableLanguages, languages.size() - 1, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(R.string.add_translation)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, null)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's index in the adapter. The listener receives that
					// CraftLocale as shown, including any of the session's own locales listed at
					// the top.
					final CraftLocale language = adapter.getLanguageAt(which);
					if (listener != null) {
						listener.onLanguagePicked(language);
					}
				}
			});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	public static List<CraftLocale> getLanguageList(Context context, boolean includeNativeLanguage) {
		final Set<CraftLocale> languages = SessionManager.getInstance().getLocales();
		return buildLanguageList(context, includeNativeLanguage, languages);
	}
	
	/**
	 * Languages absent from the session set are placed at the front if their language code appears
	 * among the enabled keyboard languages, and at the end otherwise. The session locales are then
	 * each prepended in front of everything. For example, with getAll = [de, en, fr], enabled {en,
	 * fr} and session {de}: en gives [en], fr gives [fr, en], and prepending de gives [de, fr,
	 * en].
	 */
	public static List<CraftLocale> buildLanguageList(Context context, boolean includeNativeLanguage, Set<CraftLocale> languages) {
		List<CraftLocale> result = new ArrayList<CraftLocale>();
		
		List<CraftLocale> allLanguages = CraftLocale.getAll();
		Set<String> enabledLanguages = KeyboardUtils.getEnabledLanguages(context);
		for (CraftLocale language : allLanguages) {
			if (!languages.contains(language)) {
				boolean isDeviceLanguage = false;
				for (String deviceLanguage : enabledLanguages) {
					if (deviceLanguage.equals(language.getLocale().getLanguage())) {
						isDeviceLanguage = true;
						result.add(0, language);
					}
				}
				if (!isDeviceLanguage) {
					result.add(language);
				}				
			}
		}
		
		for (CraftLocale language : languages) {
			result.add(0, language);
		}
		
		return result;
	}
	
	public static void showSpokenLanguagesDialog(Context context, final LanguageSelectionListener listener) {
		showCancellableSpokenLanguagesDialog(context, true, listener);
	}
	
	/**
	 * The cancellable flag only controls whether a Cancel button is added. setCancelable is always
	 * true.
	 */
	public static void showCancellableSpokenLanguagesDialog(final Context context, boolean cancellable, final LanguageSelectionListener listener) {
		if (context == null) {
			return;
		}
		final Set<CraftLocale> selected = SessionManager.getInstance().getLocales();
		
		final List<CraftLocale> languages = buildLanguageList(context, true, selected);
		final LanguageAdapter adapter = new LanguageAdapter(context, 2, languages, selected.size() - 1, selected);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(R.string.select_your_spoken_languages)
			.setCancelable(true)
			.setPositiveButton(R.string.confirm, null)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
		
		if (cancellable) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		
		final AlertDialog dialog = builder.create();
		
		final ListView listView = dialog.getListView();
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's checked state is read before the toggle, so a checked row is removed
				// from the selection and an unchecked one is added. The adapter is then refreshed
				// so every checkbox reflects the set.
				boolean isChecked = ((LanguageListItemView) view).isChecked();
				
				if (isChecked) {
					selected.remove(adapter.getLanguageAt(position));
				} else {
					selected.add(adapter.getLanguageAt(position));
				}
				
				adapter.setSelectedLanguages(selected);
				adapter.notifyDataSetChanged();
			}
		});
		listView.setDivider(null);
		listView.setDividerHeight(-1);
		
		dialog.show();
		
		// overriding the button listener keeps the dialog
		// open while no language is selected
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected.isEmpty()) {
					return;
				}
				boolean isNew = false;
				// The sets are compared by hash code. When the hashes are equal, setLocales is
				// skipped and the listener is told nothing changed.
				if (SessionManager.getInstance().getLocales().hashCode() != selected.hashCode()) {
					SessionManager.getInstance().setLocales(selected);
					isNew = true;
				}
				
				dialog.dismiss();
				
				// App events are activated on every confirm, whether or not the selection changed.
				AnalyticsHelper.activateAppEvents();
				
				if (listener != null) {
					listener.onLanguagesSelected(selected, isNew);
				}
			}
		});
	}
	
	/**
	 * The adapter is a raw ArrayAdapter, so getItem is overridden and getLanguageAt casts each
	 * item to CraftLocale. selectedPosition is the session-set size minus one, or -1 when the set
	 * is empty, which gives no divider.
	 */
	private static class LanguageAdapter extends ArrayAdapter {
		
		int selectedPosition = -1;
		Set<CraftLocale> selectedLanguages;
		int accentColor = AppResources.getColor(R.color.accent);
		int titleColor = AppResources.getColor(R.color.search_bar_black);
		int subtitleColor = AppResources.getColor(R.color.medium_gray);
		int mode;
		
		@Override
		public Object getItem(int position) {
			return getLanguageAt(position);
		}
		
		public LanguageAdapter(Context context, int mode, List<CraftLocale> languages, int selectedPosition, Set<CraftLocale> selected) {
			super(context, android.R.layout.simple_list_item_1, languages);
			this.mode = mode;
			this.selectedPosition = selectedPosition;
			this.selectedLanguages = selected;
		}
		
		@Override
		public int getCount() {
			return super.getCount();
		}
		
		public CraftLocale getLanguageAt(int position) {
			return (CraftLocale) super.getItem(position);
		}
		
		public void setSelectedLanguages(Set<CraftLocale> selected) {
			this.selectedLanguages = selected;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled with a ViewHolder stored in the view's tag. Colors and checkbox
			// visibility are set only when a row is created, which holds because mode never
			// changes for an adapter. The title and subtitle name the language and country in that
			// locale's own language, title-cased. The checkbox is updated only when a selection
			// set exists, and the divider shows only on row selectedPosition.
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = new LanguageListItemView(getContext());
				holder = new ViewHolder();
				holder.container = (LinearLayout) view.findViewById(R.id.container);
				holder.titleView = (TextView) view.findViewById(R.id.text_view_title);
				holder.subtitleView = (TextView) view.findViewById(R.id.text_view_subtitle);
				holder.flagView = (ImageView) view.findViewById(R.id.image_view_flag);
				holder.divider = view.findViewById(R.id.divider);
				holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				
				holder.titleView.setTextColor(titleColor);
				holder.subtitleView.setTextColor(subtitleColor);
				
				if (mode == 1) {
					((LanguageListItemView) view).setCheckboxVisibility(View.GONE);
				}
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			CraftLocale language = getLanguageAt(position);
			
			Locale locale = language.getLocale();
			
			String title = locale.getDisplayLanguage(locale);
			title = StringUtils.toTitleCase(title);
			String subtitle = StringUtils.toTitleCase(locale.getDisplayCountry(locale));
			
			holder.titleView.setText(title);
			holder.subtitleView.setText(subtitle);
			holder.flagView.setImageResource(FlagResources.getFlagResource(locale));
			
			UiHelper.applyLayoutDirection(holder.container, language);
			
			if (selectedLanguages != null) {
				holder.checkBox.setChecked(selectedLanguages.contains(language));
			}
			
			if (position == selectedPosition) {
				holder.divider.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.GONE);
			}
			return view;
		}
		
		static class ViewHolder {
			
			LinearLayout container;
			TextView titleView;
			TextView subtitleView;
			ImageView flagView;
			View divider;
			CheckBox checkBox;
			
		}
		
	}
	
}

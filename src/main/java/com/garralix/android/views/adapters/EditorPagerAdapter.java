/*
 * Drives a three-page editor pager: page 0 previews the item, page 1 edits it and page 2 shows its
 * stats, the first two built from the same JSONObject. Each page's fragment is held in a field,
 * filled either by getItem on first creation or by instantiateItem, which also catches fragments
 * the FragmentManager restores. The outer screen routes back presses, new data, permission results
 * and page changes through this class, and every routed call is null-checked so it only reaches
 * fragments that already exist.
 */
package com.garralix.android.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.fragments.CraftItemStatsFragment;
import com.garralix.android.fragments.EditorFragment;

import org.json.JSONObject;

public class EditorPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * The item given to fragments on first creation; setData does not assign it, so a fragment
	 * built later still gets this object.
	 */
	JSONObject json;
	private CraftItemFragment previewFragment;
	private EditorFragment editFragment;
	private CraftItemStatsFragment statsFragment;

	public EditorPagerAdapter(FragmentManager fm, JSONObject json) {
		super(fm);
		this.json = json;
	}
	
	public CraftItemFragment getPreviewFragment() {
		return previewFragment;
	}
	
	public EditorFragment getEditFragment() {
		return editFragment;
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Fragment getItem(int position) {
		// Stays null for any position outside 0..2.
		Fragment fragment = null;
		if (position == 0) {
			if (previewFragment == null) {
				previewFragment = CraftItemFragment.newItemFragment(json);
			}
			fragment = previewFragment;
		} else if (position == 1) {
			if (editFragment == null) {
				editFragment = EditorFragment.newInstance(json);
			}
			fragment = editFragment;
		} else if (position == 2) {
			if (statsFragment == null) {
				statsFragment = CraftItemStatsFragment.newInstance();
			}
			fragment = statsFragment;
		}
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The parent may hand back a fragment restored from saved state without calling getItem,
		// so the fields are overwritten with what it returns to keep them pointing at the
		// fragments actually shown.
		Object item = super.instantiateItem(container, position);
		if (position == 0) {
			previewFragment = (CraftItemFragment) item;
		} else if (position == 1) {
			editFragment = (EditorFragment) item;
		} else if (position == 2) {
			statsFragment = (CraftItemStatsFragment) item;
		}
		return item;
	}

	public boolean handleBackPress() {
		// && binds tighter than ||, so each fragment is asked only if it exists, in the order
		// edit, preview, stats; the first one that returns true stops the chain.
		return editFragment != null && editFragment.handleBackPress()
				|| previewFragment != null && previewFragment.handleBackPress()
				|| statsFragment != null && statsFragment.handleBackPress();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Null for positions other than 0..2; the stats title is a fixed string rather than a
		// resource.
		String title = null;
		switch (position) {
		case 0:
			title = StringResources.getString(R.string.preview);
			break;
		case 1:
			title = StringResources.getString(R.string.edit);
			break;
		case 2:
			title = "Stats";
			break;
		default:
			break;
		}
		return title;
	}

	public void setPreviewText(String text) {
		if (previewFragment != null) {
			previewFragment.setTitle(text);
		}
	}
	
	public void setData(CraftLocale locale, JSONObject json, boolean forceCache) {
		if (previewFragment != null) {
			previewFragment.setItem(json, forceCache);
		}

		if (editFragment != null) {
			// With forceCache the edit fragment's craftId is taken from offlineId, which is 0 when
			// the key is missing.
			if (forceCache) {
				editFragment.craftId = json.optLong("offlineId");
			}
			editFragment.setDraftCraft(json);
			editFragment.applyStrings(locale);
		}
		
		if (statsFragment != null) {
			statsFragment.applyCraftItem(json);
			statsFragment.reloadStats();
		}
	}

	public void onPageSelectedPreview(int position) {
		if (previewFragment != null) {
			previewFragment.setTitleTranslation(position);
		}
	}

	public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a fragment whose user-visible hint is set gets the result; the stats fragment never
		// does.
		if (editFragment != null && editFragment.getUserVisibleHint()) {
			editFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (previewFragment != null && previewFragment.getUserVisibleHint()) {
			previewFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onPageSelected(int position) {
		// Only pages 0 and 1 react, so selecting the stats page does nothing here; on the edit
		// page onPageShown runs before onPageResumed.
		if (position == 0) {
			// Preview
			if (previewFragment != null) {
				previewFragment.onCancelled();
			}
		} else if (position == 1) {
			// Edit
			if (editFragment != null) {
				editFragment.onPageShown();
				editFragment.onPageResumed();
			}
		}
	}

	public void onPageUnselected(int position) {
		// Leaving the preview stops its media; leaving the edit page calls onPageHidden, the
		// counterpart of onPageShown in onPageSelected.
		if (position == 0) {
			// Preview
			if (previewFragment != null) {
				previewFragment.onMediaStopped();
			}
		} else if (position == 1) {
			// Edit
			if (editFragment != null) {
				editFragment.onPageHidden();
			}
		}
	}
}

/*
 * Static helpers shared by the app's screens. They size grid cells, photos and content areas from
 * display metrics using a width-to-height ratio of 1.3333334, style follow buttons, toolbar titles
 * and bar charts, apply locale layout direction, and wire an emoji popup to an edit text. Several
 * values are cached in static fields on first use and then shared by every caller: grid column
 * width, photo width, action bar height, inner-container padding and tag. loadTopSearches first
 * builds rows from cached top searches, then requests fresh ones, caches them, and reuses or
 * asynchronously inflates the row views; bindTopSearchClick rereads that cache when a row is
 * tapped. populateChart folds per-day counts into twelve monthly bars and either creates the
 * chart's single data set or updates it in place.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pools;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.emojicon.EmojiPopup;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.TextIconDrawable;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiHelper
{
	/**
	 * Read once when the class loads. attachElevationScroll scales it by how far the list has
	 * scrolled.
	 */
	static final int toolbarElevation                            = AppResources.getDimensionPixelSize(R.dimen.default_toolbar_elevation);
	/**
	 * Holds at most 20 idle builders, handed out by obtainBuilder and returned by recycleBuilder;
	 * being synchronized, it can be used from several threads.
	 */
	private static final Pools.SynchronizedPool<SpannableStringBuilder> builderPool = new Pools.SynchronizedPool<>(20);

	/**
	 * Zero until the first onScrolled in attachElevationScroll fills it. It is then shared by
	 * every scroll listener that method creates.
	 */
	static int actionBarHeight;
	/**
	 * Zero means the dimension has not been read yet; setInnerContainerWidth loads it on first
	 * use.
	 */
	static int innerContainerPadding = 0;
	/**
	 * Overwritten by applyPaddingToTagged each time it pads a scrolling view, using the current
	 * screen width.
	 */
	static int sidePadding           = 0;
	/**
	 * -1 marks "not computed". Once set it is never reset, so the first screen width seen stays in
	 * use.
	 */
	static int gridColumnWidth       = -1;
	static int lastOrientation;
	/**
	 * Zero means not computed yet; getPhotoWidth fills it.
	 */
	static int cachedPhotoWidth;
	/**
	 * Both are loaded lazily by getPhotoWidth; zero means not read yet.
	 */
	static int spacingHalf;
	static int minPhotoWidth;

	static Point toolbarSize = new Point(0, AppResources.getDimensionPixelSize(R.dimen.toolbar_size));
	/**
	 * Loaded from resources the first time applyInnerContainerPadding runs.
	 */
	static String innerContainerTag;

	/**
	 * Receives the events that setSurfaceListener forwards from a SurfaceView or TextureView.
	 */
	public interface SurfaceStateListener
	{
		void onSurfaceReady();
		void onSurfaceResized();
	}

	/**
	 * Mutable pixel size with a label that is used only by toString.
	 */
	public static class Size
	{
		String label;
		public int width, height;

		/**
		 * The label is filled after delegating, from Object's default toString (class name plus
		 * hash code), so toString prints that text followed by "[WxH]".
		 */
		public Size(int width, int height)
		{
			this(null, width, height);
			label = super.toString();
		}

		public Size(String label, int width, int height)
		{
			this.label = label;
			this.width = width;
			this.height = height;
		}

		@Override public String toString()
		{
			return label + "[" + width + "x" + height + "]";
		}
	}

	/**
	 * Null safe version of Activity.setStatusBarColor
	 *
	 * @param activity Activity
	 * @param color    Color value
	 */
	public static void setStatusBarColor(Activity activity, int color)
	{
		// Window.setStatusBarColor only exists from API 21, so older devices and a null activity
		// are skipped silently.
		if (activity == null || DeviceUtils.isLollipopOrLater() == false) return;

		activity.getWindow().setStatusBarColor(color);
	}

	public static void setNavigationBarColor(Activity activity, int color)
	{
		// Same guard as setStatusBarColor: the call needs API 21 and a non-null activity.
		if (activity == null || DeviceUtils.isLollipopOrLater() == false) return;

		activity.getWindow().setNavigationBarColor(color);
	}

	public static void setFabIcon(Context context, FloatingActionButton fab, @StringRes int icon, @ColorRes int colorId)
	{
		// The icon is a string resource drawn as text by TextIconDrawable and tinted with colorId.
		fab.setImageDrawable(new TextIconDrawable(context, icon).setColorRes(colorId));
	}

	public static void setFabPlusIcon(Context context, FloatingActionButton fab)
	{
		setFabIcon(context, fab, R.string.icon_plus, R.color.white);
	}

	/**
	 * If layout direction current does not match new one, it will set it
	 *
	 * @param view View
	 * @param locale New CraftLocale
	 */
	public static void applyLayoutDirection(View view, CraftLocale locale)
	{
		// Does nothing when RTL is unsupported or either argument is null, and writes the
		// direction only when it differs from the view's current one.
		if (locale == null || DeviceUtils.supportsRtl() == false || view == null) return;

		if (view.getLayoutDirection() != locale.getTextDirection()) view.setLayoutDirection(locale.getTextDirection());
	}

	/**
	 * Applies the layout direction of the locale stored in the json
	 *
	 * @param view View
	 * @param crafter Json holding the locale
	 * @param jsonKey Key of the locale in the json
	 */
	public static void applyLayoutDirectionFromJson(View view, JSONObject crafter, String jsonKey)
	{
		// crafter must not be null. The tag read under jsonKey is parsed, and applyLayoutDirection
		// ignores a null locale.
		CraftLocale locale = CraftLocale.forLanguageTag(crafter.optString(jsonKey));
		applyLayoutDirection(view, locale);
	}

	/**
	 * Sums getTop up the parent chain until the parent is the root view. For example, a view at
	 * top 10 inside a parent at top 50 whose parent is the root gives 60. A null view gives 0.
	 */
	public static int getAbsoluteTop(View view)
	{
		if (view == null) return 0;
		int top = view.getTop();

		if (view.getParent() == view.getRootView()) return top;

		return top + getAbsoluteTop((View)view.getParent());
	}

	public static void setFollowState(View view, boolean isFollowing)
	{
		// A null locale lets StringResources choose the labels.
		setFollowStateLocalized(view, isFollowing, null);
	}

	public static void setFollowStateLocalized(View followButton, boolean isFollowing, CraftLocale locale)
	{
		// Uses the default, non-white outline style.
		setFollowStateFull(followButton, isFollowing, false, locale);
	}

	/**
	 * Set white or default border style for follow button
	 *
	 * @param followButton Button view
	 * @param isFollowing is following user
	 * @param isWhite use the white outline style
	 */
	public static void setFollowStateStyled(View followButton, boolean isFollowing, boolean isWhite)
	{
		setFollowStateFull(followButton, isFollowing, isWhite, null);
	}

	/**
	 * Sets follow button to one of two outline styles: white or default.
	 */
	public static void setFollowStateFull(View followButton, boolean isFollowing, boolean isWhite, CraftLocale locale)
	{
		// These two values are only used in the following state. The not-following state always
		// uses the filled button drawable with white text.
		@ColorRes int colorRes;
		@DrawableRes int drawableRes;

		if (isWhite)
		{
			colorRes = R.color.white;
			drawableRes = R.drawable.button_follow_outline_white;
		}
		else
		{
			colorRes = R.color.follow_button_color;
			drawableRes = R.drawable.button_follow_outline;
		}

		// Padding is saved here because setting a background resource can replace the view's
		// padding with the drawable's own padding; it is restored at the end.
		int paddingLeft = followButton.getPaddingLeft();
		int paddingTop = followButton.getPaddingTop();
		int paddingRight = followButton.getPaddingRight();
		int paddingBottom = followButton.getPaddingBottom();

		// The rounded bold typeface follows the current locale through the view's context.
		if (followButton instanceof TextView) ((TextView)followButton).setTypeface(IconFonts.getLocalizedRoundedBoldTypeface(followButton.getContext()));
		else if (followButton instanceof Button) ((Button)followButton).setTypeface(IconFonts.getLocalizedRoundedBoldTypeface(followButton.getContext()));

		// Both labels are resolved up front for the given locale, which may be null.
		String followLabel = StringResources.getLocalizedString(locale, R.string.follow);
		String followingLabel = StringResources.getLocalizedString(locale, R.string.following);

		// Elevation is cleared on every call, whatever the state.
		ViewCompat.setElevation(followButton, 0f);

		// Following shows the outline drawable with the style's text color; not following shows
		// the filled drawable with white text.
		if (isFollowing)
		{
			followButton.setBackgroundResource(drawableRes);

			if (followButton instanceof TextView)
			{
				((TextView)followButton).setTextColor(AppResources.getColor(colorRes));
				((TextView)followButton).setText(followingLabel);
			}
			else if (followButton instanceof Button)
			{
				((Button)followButton).setTextColor(AppResources.getColor(colorRes));
				((Button)followButton).setText(followingLabel);
			}
		}
		else
		{
			followButton.setBackgroundResource(R.drawable.button_follow);

			if (followButton instanceof TextView)
			{
				((TextView)followButton).setTextColor(AppResources.getColorStateList(R.color.white));
				((TextView)followButton).setText(followLabel);
			}
			else if (followButton instanceof Button)
			{
				((Button)followButton).setTextColor(AppResources.getColorStateList(R.color.white));
				((Button)followButton).setText(followLabel);
			}
		}

		// Restores the padding captured before the background was changed.
		followButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public static void setToolbarTitle(Toolbar toolbar, CharSequence title)
	{
		// A null color leaves the title's current text color unchanged.
		setToolbarTitleStyled(toolbar, title, null);
	}

	public static void setToolbarTitleStyled(Toolbar toolbar, CharSequence title, Integer colorInt)
	{
		try
		{
			// The title argument is only checked for emptiness here. The view that gets styled is
			// whichever child currently shows toolbar.getTitle().
			if (TextUtils.isEmpty(title)) return;

			// Scans the toolbar's direct children in order and styles the first TextView whose
			// text equals the toolbar title. If none matches, nothing changes.
			for (int i = 0; i < toolbar.getChildCount(); i++)
			{
				View child = toolbar.getChildAt(i);

				if (!(child instanceof TextView)) continue;

				TextView titleTextView = (TextView)child;

				Typeface roundedBoldType = IconFonts.getLocalizedRoundedBoldTypeface(toolbar.getContext());

				if (titleTextView.getText().equals(toolbar.getTitle()))
				{
					// Set font
					titleTextView.setTypeface(roundedBoldType);
					titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppResources.getDimensionPixelSize(R.dimen.text_size_medium));

					if (colorInt != null) titleTextView.setTextColor(colorInt);

					break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a null toolbar, is logged rather than thrown.
			CrashReporter.logException(e);
		}
	}

	/**
	 * The column count used regardless of the orientation
	 *
	 * @return number of columns
	 */
	public static int getColumnCount(Context context)
	{
		// Five columns on tablets and three otherwise, as decided by DeviceUtils2.isTablet.
		return DeviceUtils2.isTablet(context) ? 5 : 3;
	}

	/** Computes the image size for a row of seven columns with the given spacing */
	public static Size createImageSize(Context context, int spacingSize)
	{
		// Seven columns means six gaps, which exceeds the minimum of five spacings in
		// createSizeForColumns.
		return createSizeForColumns(context, spacingSize, 7);
	}

	public static Size createSizeForColumns(Context context, int spacing, int columnCount)
	{
		// Five spacings are subtracted, or one for each gap between columns when there are more.
		// For example, 1080 - 6 * 10 = 1020 for seven columns, then 1020 / 7 = 145 (integer
		// division), and the height is round(145 / 1.3333334) = 109.
		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);

		int spacingAll = spacing * Math.max(5, columnCount - 1);

		int availableWidth = metrics.widthPixels - spacingAll;

		int width = Math.round(availableWidth / columnCount);

		int defaultHeight = Math.round(width / 1.3333334f);

		return new Size(width, defaultHeight);
	}

	public static boolean isLandscape(Context context)
	{
		// Reads the live configuration on every call, so nothing is cached across rotations.
		int orientation = context.getResources().getConfiguration().orientation;

		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLandscapeTablet(Context context)
	{
		return isLandscape(context) && DeviceUtils2.isTablet(context);
	}

	public static Size createSizeWithMargins(Context context, int itemSize, int margin)
	{
		// Removes the margin on both sides. For example, itemSize 300 and margin 10 give width 280
		// and height round(280 / 1.3333334) = 210. The context is not read.
		int width = itemSize - margin * 2;

		int height = Math.round(width / 1.3333334f);

		return new Size(width, height);
	}

	public static Size createContentSize(Context context, int spacing)
	{
		// Three cases. A landscape tablet is bounded by screen height and widened by the ratio; a
		// landscape phone uses screen height as the width; portrait uses screen width. For
		// example, on a landscape tablet with heightPixels 1200 and spacing 20, height is 1160 and
		// width is round(1160 * 1.3333334) = 1547.
		if (isLandscapeTablet(context))
		{
			int height = DisplayUtils.getDisplayMetrics(context).heightPixels - spacing * 2;

			int width = Math.round(height * 1.3333334f);

			return new Size(width, height);
		}
		else if (isLandscape(context))
		{
			// In landscape heightPixels is the short side, so using it as the width keeps the
			// content within the shorter dimension.
			int width = DisplayUtils.getDisplayMetrics(context).heightPixels - spacing * 2;

			int height = Math.round(width / 1.3333334f);

			return new Size(width, height);
		}
		else
		{
			int width = DisplayUtils.getDisplayMetrics(context).widthPixels - spacing * 2;

			int height = Math.round(width / 1.3333334f);

			return new Size(width, height);
		}
	}

	public static int getActionBarHeight(Context context)
	{
		// Resolves the theme's actionBarSize in pixels (0 if the theme lacks it) and adds 10 px.
		// For example, 56dp at density 3 gives 168 + 10 = 178. recycle returns the TypedArray to
		// the system and must come after the read.
		TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });

		int actionBarHeight = (int)attributes.getDimension(0, 0) + 10;

		attributes.recycle();

		return actionBarHeight;
	}

	/** Handles setting a text of the text view with id <textViewId> to the value of the json property value for <propName> */
	public static TextView setTextFromJson(View v, int textViewId, JSONObject json, String propName, String defaultValue)
	{
		// If the view has no such id, null is returned and the json is not read. Otherwise json
		// must not be null, and defaultValue is shown when the key is missing.
		TextView tv = ((TextView)v.findViewById(textViewId));

		if (tv == null) return null;

		tv.setText(json.optString(propName, defaultValue));

		return tv;
	}

	/**
	 * Removes the global layout listener with the method available on the current API level
	 *
	 * @param view view with the listener
	 * @param listener The listener attached to the view
	 */
	@SuppressWarnings("deprecation")
	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		// removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
		// name.
		if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		else view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	}

	/* Will set up the emoji popup for the edit text input. Will also add the method to toggle button for default edittext */
	public static EmojiPopup setupEmojiPopup(Context context, View mainWrapper, final IconTextView smileButton, final EditText editText)
	{
		// The popup is anchored on mainWrapper and is initialized before any listener is attached.
		final EmojiPopup popup = new EmojiPopup(mainWrapper, context);

		// No background drawable is set on the popup window.
		popup.setBackgroundDrawable(null);

		popup.initialize();

		// If the emoji popup is dismissed, change emojiButton to smiley icon
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override public void onDismiss()
			{
				// Every dismissal, whatever caused it, resets the toggle button to the smiley
				// icon.
				smileButton.setText(R.string.icon_smile_o);
			}
		});

		popup.setPopupListener(new EmojiPopup.PopupListener()
		{
			@Override
			public void onKeyboardOpen(int height)
			{
				// no-op
			}

			@Override public void onKeyboardClose()
			{
				// When the keyboard closes, an open emoji panel is dismissed along with it.
				if (popup.isShowing()) {popup.dismiss();}
			}
		});

		editText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Tapping the edit text dismisses the emoji panel.
				if (popup.isShowing()) popup.dismiss();
			}
		});

		popup.setEmojiSelectListener(new EmojiconGridView.EmojiSelectListener()
		{
			@Override public void onEmojiSelected(Emojicon emojicon)
			{
				if (editText == null) return;

				if (emojicon == null) return;

				// A negative selection start means the field has no cursor, so the emoji is
				// appended. Otherwise the selected range is replaced, and min/max handle a
				// reversed selection: start 5 and end 2 replace characters 2 to 5.
				int start = editText.getSelectionStart();
				int end = editText.getSelectionEnd();

				if (start < 0)
				{
					editText.append(emojicon.getEmoji());
					return;
				}

				editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
			}
		});

		// Make the default edit text backspace with emoji work right
		popup.setBackspaceListener(new EmojiPopup.BackspaceListener()
		{
			@Override public void onBackspace(View backspace)
			{
				// Builds a soft-keyboard DEL key-down event and dispatches it to the edit text, so
				// deletion follows the edit text's own key handling. Only the down event is sent.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);

				editText.dispatchKeyEvent(event);
			}
		});

		// When emojiButton is clicked, show or dismiss popup
		smileButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button toggles the popup: open it when hidden, dismiss it when showing.
				if (!popup.isShowing())
				{
					// If keyboard is visible, switch to the emoji panel
					if (popup.isKeyboardShowing())
					{
						// With the keyboard already up, the panel is shown over it and the button
						// switches to the keyboard icon.
						popup.showOverKeyboard();
						smileButton.setText(R.string.icon_keyboard_o);
					}
					// else, open the text keyboard first and immediately after that show the emoji popup
					else
					{
						// The field must be focusable and focused before the keyboard is
						// requested; the panel is shown first, then the keyboard is opened.
						editText.setFocusableInTouchMode(true);
						editText.requestFocus();
						popup.showPanel();
						KeyboardUtils.showKeyboard(context, editText);
						smileButton.setText(R.string.icon_smile_o);
					}
				}
				else
				{
					popup.dismiss();
				}
			}
		});

		return popup;
	}

	public static void setInnerContainerWidth(Context context, final View v, boolean applySidePadding)
	{
		// The view's layout params must not be null. The width change is written into the existing
		// params object.
		int maxWidth = DeviceUtils2.getContainerWidth();

		ViewGroup.LayoutParams params = v.getLayoutParams();

		params.width = maxWidth;

		// Loaded once and then reused across calls.
		if (innerContainerPadding == 0) innerContainerPadding = AppResources.getDimensionPixelSize(R.dimen.inner_container_padding);

		// Despite the flag's name, only top and bottom padding are set to the inner value; left
		// and right padding are kept.
		if (applySidePadding) v.setPadding(v.getPaddingLeft(), innerContainerPadding, v.getPaddingRight(), innerContainerPadding);
	}

	/**
	 * Finds views with {@link R.string#tag_inner_container} tag and sets their widths based on configurations.
	 *
	 * @param context Context to get various configs
	 * @param viewGroup The view to find the inner containers
	 * @param applySidePadding If inner container has padding around it
	 */
	public static void applyInnerContainerPadding(Context context, ViewGroup viewGroup, boolean applySidePadding)
	{
		// The tag string is read from resources once and then reused for every call.
		if (innerContainerTag == null)
		{
			innerContainerTag = StringResources.getString(R.string.tag_inner_container);
		}

		applyPaddingToTagged(context,
		                     viewGroup,
		                     applySidePadding,
		                     innerContainerTag);
	}

	public static void applyPaddingToTagged(Context context, ViewGroup viewGroup, boolean applySidePadding, String tag)
	{
		// Evaluated once per call and applied to every tagged view.
		boolean isWideScreen = DeviceUtils2.isWideScreen(context);

		ArrayList<View> taggedViews = UiHelper.findViewsByTag(viewGroup, tag);

		for (View view : taggedViews)
		{
			// Scrolling containers keep their width and get horizontal padding instead, so the
			// scrollable area still spans the screen. Other tagged views are resized instead.
			if (view instanceof RecyclerView || view instanceof SwipeRefreshLayout || view instanceof ScrollView)
			{
				// Computed from the current width on each call. It is half of the width left beside the
				// container, for example (1600 - 1000) / 2 = 300 on each side.
				sidePadding = (DisplayUtils.getDisplayMetrics(context).widthPixels - DeviceUtils2.getContainerWidth()) / 2;

				if (isWideScreen)
				{
					view.setPadding(sidePadding, view.getPaddingTop(), sidePadding, view.getPaddingBottom());
				}
				else
				{
					view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
				}
			}
			else
			{
				if (isWideScreen)
				{
					setInnerContainerWidth(context, view, applySidePadding);
				}
				else
				{
					// On narrow screens non-scrolling containers go back to full width; their
					// layout params must not be null.
					view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			}
		}
	}

	/** Recursively collects the views whose tag equals the given tag */
	public static ArrayList<View> findViewsByTag(ViewGroup root, String tag)
	{
		// Walks depth-first, so a child's descendants are added before the child itself. The root
		// is not checked. Matching uses equals, so the tag must be an equal string.
		ArrayList<View> views = new ArrayList<>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup)
			{
				views.addAll(findViewsByTag((ViewGroup)child, tag));
			}

			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) views.add(child);
		}
		return views;
	}

	/** Column width of the grid, computed once from spacing_inset_eights and then cached */
	public static int getGridColumnWidth(final Context context)
	{
		// Cached globally after the first call. The column count comes from the application
		// instance rather than the passed context. For example, with width 1080, spacing 8 and 3
		// columns: (1080 - 8 * 4) / 3 = 349.
		if (gridColumnWidth != -1) return gridColumnWidth;

		int numColumns = DeviceUtils2.isTablet(CraftApplication.getInstance()) ? 5 : 3;
		int distanceBetweenItems = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_eights);
		gridColumnWidth = (DisplayUtils.getScreenWidth(context) - distanceBetweenItems * (numColumns + 1)) / numColumns;
		return gridColumnWidth;
	}

	/** Loads the top searches */
	public static void loadTopSearches(final Activity activity, final View containerView, final ApiCallback callback)
	{
		// Both ids must exist under containerView. The row container is emptied first so that
		// cached rows are rebuilt from scratch.
		final View scrollView = containerView.findViewById(R.id.top_searches_scroll_view);
		final LinearLayout container = (LinearLayout)containerView.findViewById(R.id.top_searches_inner_container);

		container.removeAllViews();

		final LayoutInflater inflater = activity.getLayoutInflater();

		// Check for cached top queries
		final JSONArray cachedJson = SessionManager.getInstance().loadTopSearchesJson();

		// Cached queries are shown right away only when Logger.enabled is false; otherwise rows
		// appear only after the request returns.
		if (cachedJson != null && Logger.enabled == false)
		{
			int cachedJsonLength = cachedJson.length();

			// At most 24 rows are shown, both from the cache and from the response.
			if (cachedJsonLength > 24) cachedJsonLength = 24;

			// Only do something if we actually have queries
			if (cachedJsonLength > 0)
			{
				scrollView.setVisibility(View.VISIBLE);

				for (int i = 0; i < cachedJsonLength; ++i)
				{
					JSONObject curQueryObj = cachedJson.optJSONObject(i);
					if (curQueryObj == null) continue;

					// Add in the elements to hold the read queries
					ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.view_top_search_text_view, null, false);

					// Only the first row gets a 15dp start inset; its right padding is kept.
					if (i == 0)
					{
						layout.setPadding(DisplayUtils.dpToPx(layout.getContext(), 15), 0, layout.getPaddingRight(), 0);
					}

					TextView child = (TextView)layout.getChildAt(0);
					child.setText(curQueryObj.optString("query"));

					// The click handler keeps only the index and reads the saved cache at click
					// time.
					bindTopSearchClick(activity, i, layout, child);

					container.addView(layout);
				}
			}
		}

		// Created before the request so that the success callback can inflate extra rows off the
		// main thread.
		final AsyncLayoutInflater asyncInflater = new AsyncLayoutInflater(activity);

		// Asks the server for up to 96 queries, though only 24 rows are displayed.
		ApiHelper.getUnsecured("/api/search/top-queries.json", "size", 96).enqueue(new ContextApiCallback()
		{
			@Override public void onSuccess(ApiResponse response)
			{
				try
				{
					JSONArray json = null;

					JSONArray result = response.getResultArray();
					JSONObject extras = response.getExtras();

					// Copy the non-null queries into a new array
					if (result != null && result.length() > 0)
					{
						int length = result.length();

						for (int i = 0; i < length; ++i)
						{
							JSONObject topQueryObj = result.optJSONObject(i);

							if (topQueryObj == null) continue;

							// Created lazily, so json stays null when the result is empty or holds
							// no objects; that null selects the branches below.
							if (json == null) json = new JSONArray();

							// While Logger.enabled is set, images for the first 11 entries are
							// prefetched as squares of the grid column width.
							if (Logger.enabled && i < 11)
							{
								int width = getGridColumnWidth(activity);

								JSONObject localizedObj = FollowItemUtil.getOrCreateMedia(CraftLocale.getDefault(), topQueryObj);

								CustomImageView.prefetch(activity, true, localizedObj.optString("url"), width, width, false);
							}

							json.put(topQueryObj);
						}
					}

					if (json != null && json.length() > 0)
					{
						// Cache the top searches
						SessionManager.getInstance().saveTopSearches(json);

						ArrayList<JSONObject> queries = JsonUtils.toObjectList(json);

						// The full list is published on the application object before the
						// broadcast announces the refresh.
						CraftApplication.getInstance().pendingRequests = queries;

						BroadcastManagerHelper.triggerTopQueriesRefreshed(activity);

						// Reused code to handle populating the top searches ui
						int jsonLength = json.length();
						// Read before any asynchronous inflation adds rows, so it counts only the
						// views that already exist.
						final int viewCount = container.getChildCount();

						if (jsonLength > 24) jsonLength = 24;

						// Rows run over whichever is longer, the new list or the existing views.
						// Past the end of the new list, optJSONObject returns null and the
						// existing views are hidden.
						final int finalLength = Math.max(jsonLength, viewCount);

						for (int i = 0; i < finalLength; i++)
						{
							final JSONObject curQueryObj = json.optJSONObject(i);

							final String query = curQueryObj != null ? curQueryObj.optString("query") : null;

							// If the view exists, reuse its parent layout, otherwise we inflate one and add it to the view
							if (viewCount > i)
							{
								View parentLayout = container.getChildAt(i);

								TextView queryTextView = (TextView)parentLayout.findViewById(R.id.top_search_text);

								if (curQueryObj != null)
								{
									queryTextView.setVisibility(View.VISIBLE);
									queryTextView.setText(query);
								}
								else
								{
									queryTextView.setVisibility(View.GONE);
								}
							}
							else
							{
								// Missing rows are inflated asynchronously, and each is inserted
								// at its own index when inflation finishes, which can be after
								// this method returns.
								if (curQueryObj != null)
								{
									// But asynchronously
									final int position = i;

									asyncInflater.inflate(R.layout.view_top_search_text_view, null, new AsyncLayoutInflater.OnInflateFinishedListener()
									{
										@Override public void onInflateFinished(View view, int resId, final ViewGroup parent)
										{
											final TextView child = (TextView)view.findViewById(R.id.top_search_text);

											child.setText(query);
											bindTopSearchClick(activity, position, view, child);

											container.addView(view, position);
										}
									});
								}
							}
						}

						// The row is made visible and the callback runs before the asynchronous
						// inflations have finished.
						scrollView.setVisibility(View.VISIBLE);

						if (callback != null) callback.onSuccess(response);

						// Forward the tracking info of the response
						if (extras != null)
						{
							// The canonical values from extras are copied into the track object
							// before it is broadcast.
							final JSONObject track = extras.optJSONObject("track");
							if (track != null)
							{
								track.put("canonical", extras.optString("canonical"));

								track.put("canonicalUrl", extras.optString("canonicalUrl"));

								BroadcastManagerHelper.triggerTopQueriesUpdated(activity, track);
							}
						}
					}
					else if (cachedJson != null && cachedJson.length() > 0) { /* noop */ }
					else
					{
						// With neither fresh nor cached data, an empty list is published, the row
						// is hidden and onError is reported.
						CraftApplication.getInstance().pendingRequests = new ArrayList<>();

						scrollView.setVisibility(View.GONE);

						if (callback != null) callback.onError(response);
					}
				}
				catch (Exception e)
				{
					// Any exception, such as a JSONException from put, is logged and reported as
					// an error; views may already be partly updated.
					CrashReporter.logException(e);

					if (callback != null) callback.onError(response);
				}
			}

			@Override public void onError(ApiResponse response)
			{
				// A failed request hides the row only when there was no cache to show.
				if (cachedJson == null || cachedJson.length() <= 0)
				{
					scrollView.setVisibility(View.GONE);
				}

				if (callback != null) callback.onError(response);
			}
		});
	}

	/** Sets up the onclick listeners for the text view */
	public static void bindTopSearchClick(final Activity activity, final int position, View anchor, TextView queryTextView)
	{
		anchor.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// When clicked, open the search results with that query
				JSONArray json = SessionManager.getInstance().loadTopSearchesJson();

				// The cache is read at click time; a position past its end is ignored.
				if (json == null || position >= json.length()) return;

				String query = json.optJSONObject(position).optString("query");

				// HomeActivity runs the search itself. Other activities open the search results
				// screen and log the search asynchronously.
				if (HomeActivity.class.isInstance(activity))
				{
					((HomeActivity)activity).searchFrom(query, "homecategories");
				}
				else
				{
					SearchResultsActivity.startSearch(activity, query);

					AnalyticsHelper.logEventAsync("Search Results", "query", query, "From", "homecategories");
				}
			}
		});
	}

	public static void swapVisibility(View first, View second)
	{
		// Always shows the first view and hides the second, never the reverse.
		first.setVisibility(View.VISIBLE);
		second.setVisibility(View.GONE);
	}

	public static boolean isFinishing(Context context)
	{
		// Only an Activity can report finishing; null and other contexts give false.
		if (context != null && Activity.class.isInstance(context) && ((Activity)context).isFinishing()) return true;

		return false;
	}

	public static void setSurfaceListener(View view, final SurfaceStateListener listener)
	{
		if (view instanceof SurfaceView)
		{
			((SurfaceView)view).getHolder().addCallback(new SurfaceHolder.Callback()
			{
				@Override
				public void surfaceCreated(SurfaceHolder holder)
				{
					// The callback removes itself on whichever event reaches it first, so a
					// SurfaceView delivers at most one event to the listener.
					holder.removeCallback(this);

					if (listener != null) listener.onSurfaceReady();
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
				{
					holder.removeCallback(this);

					if (listener != null) listener.onSurfaceResized();
				}

				@Override public void surfaceDestroyed(SurfaceHolder holder)
				{

				}
			});
		}
		else if (view instanceof TextureView)
		{
			final TextureView textureView = ((TextureView)view);

			textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
			{
				@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
				{
					// The listener is cleared once the texture is available, so size changes
					// arriving after that are not reported.
					textureView.setSurfaceTextureListener(null);

					if (listener != null) listener.onSurfaceReady();
				}

				@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
				{
					if (listener != null) listener.onSurfaceResized();
				}

				@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
				{
					// Returning false means TextureView does not release the SurfaceTexture
					// itself.
					return false;
				}

				@Override public void onSurfaceTextureUpdated(SurfaceTexture surface)
				{

				}
			});
		}
	}

	public static void scrollToPosition(final RecyclerView recyclerView, final int position)
	{
		if (recyclerView == null) return;

		// Posted so that it runs after pending layout work. Position 0 also smooth-scrolls there,
		// which requires a layout manager to be set.
		recyclerView.post(new Runnable()
		{
			@Override public void run()
			{
				recyclerView.scrollToPosition(position);

				if (position == 0) recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, 0);
			}
		});
	}

	public static SpannableStringBuilder obtainBuilder()
	{
		// acquire returns null when the pool is empty, so a fresh builder is made. Reused builders
		// are cleared so that no text or spans carry over.
		SpannableStringBuilder builder = builderPool.acquire();

		if (builder != null) builder.clear();
		else builder = new SpannableStringBuilder();

		return builder;
	}

	public static void recycleBuilder(SpannableStringBuilder builder)
	{
		// The caller must stop using the builder after this. If the pool already holds 20 builders
		// the builder is dropped, and releasing one that is already pooled throws
		// IllegalStateException.
		builderPool.release(builder);
	}

	public static void attachElevationScroll(RecyclerView recyclerView, final View headerView)
	{
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Per-listener count of how far the header has slid up, kept between 0 and
			// actionBarHeight.
			int scrollOffset = 0;

			@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				if (actionBarHeight == 0)
				{
					actionBarHeight = getActionBarHeight(recyclerView.getContext());
				}

				int scrollY = recyclerView.computeVerticalScrollOffset();

				// At the top of the list the header is fully shown, flat, and the offset is reset.
				if (scrollY <= 0)
				{
					headerView.setTranslationY(0);

					ViewCompat.setElevation(headerView, 0);

					scrollOffset = 0;
				}
				else
				{
					// Clamping happens before the translation is applied, and dy is added
					// afterwards. For example, with a height of 178, offset 170 and dy 20, the
					// header moves to -170 and the offset becomes 190, which the next event clamps
					// to 178.
					if (scrollOffset > actionBarHeight)
					{
						scrollOffset = actionBarHeight;
					}
					else if (scrollOffset < 0)
					{
						scrollOffset = 0;
					}

					headerView.setTranslationY(-scrollOffset);

					if ((scrollOffset < actionBarHeight && dy > 0) || (scrollOffset > 0 && dy < 0))
					{
						scrollOffset += dy;
					}
				}

				float scrolledPercentage;

				// Elevation grows linearly over the first actionBarHeight pixels of scroll. For
				// example, scrollY 89 of 178 gives 0.5 and half of toolbarElevation.
				if (scrollY < 0) scrolledPercentage = 0f;
				else if (scrollY >= 0 && scrollY < actionBarHeight) scrolledPercentage = scrollY / (float)actionBarHeight;
				else scrolledPercentage = 1f;

				float newElevation = toolbarElevation * scrolledPercentage;

				// Written only when the value changes.
				if (newElevation != ViewCompat.getElevation(headerView)) ViewCompat.setElevation(headerView, newElevation);
			}
		});
	}

	public static int getPhotoWidth(Context context)
	{
		if (context == null) return 0;

		int orientation = context.getResources().getConfiguration().orientation;

		// Recomputed when nothing is cached or the orientation differs from lastOrientation.
		if (cachedPhotoWidth == 0 || orientation != lastOrientation)
		{
			if (spacingHalf == 0) spacingHalf = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
			if (minPhotoWidth == 0) minPhotoWidth = AppResources.getDimensionPixelSize(R.dimen.craft_item_view_holder_image_width);

			int tableWidth = DisplayUtils.getScreenWidth(context);

			// Three columns with four half-spacings removed, never below the minimum image width.
			// For example, with width 1080 and spacingHalf 8: (1080 - 32) / 3 = 349.
			cachedPhotoWidth = (tableWidth - spacingHalf * 4) / 3;

			cachedPhotoWidth = Math.max(cachedPhotoWidth, minPhotoWidth);
		}

		return cachedPhotoWidth;
	}

	public static int getPhotoHeight(Context context)
	{
		if (context == null) return 0;

		int photoWidth = getPhotoWidth(context);

		// Rounds up. For example, 349 / 1.3333334 = 261.75 gives 262.
		return (int)Math.ceil(photoWidth / 1.3333334f);
	}

	public static void setCompoundDrawablesRtl(boolean isRtl,
	                                           EditText editText,
	                                           Drawable start,
	                                           Drawable top,
	                                           Drawable end,
	                                           Drawable bottom)
	{
		if (isRtl)
		{
			// In RTL the start drawable goes on the right and the end drawable on the left, since
			// setCompoundDrawables takes left and right positions.
			editText.setCompoundDrawables(end, top, start, bottom);
		}
		else
		{
			editText.setCompoundDrawables(start, top, end, bottom);
		}
	}

	public static void setFullSpan(View view)
	{
		// Only views laid out by a StaggeredGridLayoutManager are changed; any other view is
		// ignored.
		if (view == null || view.getLayoutParams() == null || !StaggeredGridLayoutManager.LayoutParams.class.isInstance(view.getLayoutParams())) return;

		((StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams()).setFullSpan(true);

	}

	/** Styles the chart */
	public static void styleChart(Context context, BarChart barChart)
	{
		Typeface regularTypeface = IconFonts.getRegularTypeface(context);
		int lightGray = AppResources.getColor(R.color.search_bar_light_gray);
		int mediumGray = AppResources.getColor(R.color.medium_gray);

		// Turns off description, legend, taps, zooming and the grid background, so the chart is
		// display-only.
		barChart.setExtraBottomOffset(8.0f);
		barChart.getDescription().setEnabled(false);
		barChart.setPinchZoom(false);
		barChart.setDrawGridBackground(false);
		barChart.setHighlightPerTapEnabled(false);
		barChart.getLegend().setEnabled(false);
		barChart.setDoubleTapToZoomEnabled(false);

		XAxis xAxis = barChart.getXAxis();

		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(regularTypeface);
		xAxis.setDrawGridLines(false);
		// A granularity of 1 gives at most one label per whole index, matching the integer month
		// indices set by populateChart.
		xAxis.setGranularity(1.0f);
		xAxis.setLabelCount(12);
		xAxis.setAxisLineColor(lightGray);
		xAxis.setTextColor(mediumGray);
		xAxis.setLabelRotationAngle(-45.0f);

		barChart.getAxisRight().setEnabled(false);

		barChart.setVisibility(View.VISIBLE);

		// Left-axis labels are shown as whole numbers with no decimals.
		IAxisValueFormatter formatter = (value, axis) -> String.format("%.0f", value);

		YAxis left = barChart.getAxisLeft();
		left.setTypeface(regularTypeface);
		left.setLabelCount(8, false);
		left.setTextColor(mediumGray);
		left.setValueFormatter(formatter);
		left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		left.setSpaceTop(15.0f);
		// The Y axis always starts at zero, with 15% headroom above the tallest bar.
		left.setAxisMinimum(0f);
		left.setAxisLineColor(lightGray);
		left.setGridColor(lightGray);
	}

	/**
	 * Loads sample dataset for chart to show loading effect
	 */
	public static void loadChartSample(Activity activity,
	                                   SimpleDateFormat oldFormat,
	                                   SimpleDateFormat newFormat,
	                                   BarChart chart)
	{
		try
		{
			JSONArray countJsonArray = new JSONArray();
			// A single zero count for the view metric, which populateChart turns into twelve zero
			// bars whose values print as empty.
			countJsonArray.put(new JSONObject("{\"lastUpdatedDay\":20170612,\"dayPerMetricPerCount\":{\"20170612\":{\"1\":0}},\"metricPerCountSum\":{\"1\":0},\"metricIndexes\":{\"view\":1},\"lastMetricIndex\":1}"));
			populateChart(activity, oldFormat, newFormat, chart, countJsonArray);
		}
		catch (JSONException e)
		{
			CrashReporter.logException(e);
		}
	}

	public static void populateChart(Activity activity,
	                                 SimpleDateFormat oldFormat,
	                                 SimpleDateFormat newFormat,
	                                 BarChart chart,
	                                 JSONArray jsonArray)
	{
		if (jsonArray != null && jsonArray.length() > 0)
		{
			// Only the first element of the array is read.
			JSONObject countJson = jsonArray.optJSONObject(0);
			JSONObject metricJsonObject = countJson.optJSONObject("metricIndexes");

			if (metricJsonObject != null)
			{
				String viewId = String.valueOf(metricJsonObject.optInt("view"));
				String reactId = String.valueOf(metricJsonObject.optInt("react"));

				// dayPerMetricPerCount must exist whenever metricIndexes does.
				JSONObject perDayJson = countJson.optJSONObject("dayPerMetricPerCount");
				Iterator<String> keys = perDayJson.keys();

				// Holds whichever key the iterator yields last, even if that key is skipped below;
				// the twelve-month window ends at that key's month.
				String mostRecentDateKey = null;

				HashMap<String, Float> monthTotals = new HashMap<>();
				while (keys.hasNext())
				{
					String date = keys.next();
					mostRecentDateKey = date;

					JSONObject dayCounts = perDayJson.optJSONObject(date);
					// Keys of six characters or fewer are skipped. Longer keys are cut to their
					// first six characters, read later as four year digits and two month digits.
					if (dayCounts == null || date.length() <= 6) continue;

					// just strip the day data from the key
					date = date.substring(0, 6);

					Float curMetric = monthTotals.get(date);

					// The count under the view metric's index; optInt gives 0 when it is missing.
					float metricValue = dayCounts.optInt(viewId);

					// create or update the month's total
					if (curMetric == null)
					{
						monthTotals.put(date, metricValue);
					}
					else
					{
						monthTotals.put(date, curMetric + metricValue);
					}
				}

				// Returns without touching the chart when no month had data.
				if (monthTotals.size() <= 0) return;

				ArrayList<String> monthKeys = new ArrayList<>();

				if (!TextUtils.isEmpty(mostRecentDateKey))
				{
					// Walks back twelve months from that month, inserting each at the front so the
					// list ends with the newest. For example, month 3 yields months 4 to 12 of the
					// previous year, then 1 to 3. The year is concatenated into the format string.
					int year = Integer.parseInt(mostRecentDateKey.substring(0, 4));
					int month = Integer.parseInt(mostRecentDateKey.substring(4, 6));

					for (int i = 0; i < 12; ++i)
					{
						if (month == 0)
						{
							month = 12;
							--year;
						}

						monthKeys.add(0, String.format(year + "%02d", month));

						--month;
					}
				}

				ArrayList<BarEntry> entries = new ArrayList<>();
				final HashMap<Float, String> labels = new HashMap<>();

				float curEntryIndex = 0;

				for (String monthKey : monthKeys)
				{
					Float views = monthTotals.get(monthKey);
					// Months with no data get a zero bar, so there are always twelve entries.
					if (views == null) views = 0f;

					entries.add(new BarEntry(curEntryIndex, views, monthKey));

					Date monthDate;
					try
					{
						// If parsing fails, that index gets no label and the axis formatter
						// returns null for it.
						monthDate = oldFormat.parse(monthKey);
						labels.put(curEntryIndex, newFormat.format(monthDate));
					}
					catch (Exception e)
					{
						CrashReporter.logException(e);
					}

					++curEntryIndex;
				}

				// Maps each bar index (0f to 11f) to its label through an exact float lookup.
				chart.getXAxis().setValueFormatter(new IAxisValueFormatter()
				{
					@Override
					public String getFormattedValue(float value, AxisBase axis)
					{
						return labels.get(value);
					}
				});

				// create a new list
				if (chart.getData() == null || chart.getData().getDataSetCount() <= 0)
				{
					BarDataSet set = new BarDataSet(entries, "");
					set.setColor(AppResources.getColor(R.color.accent));

					ArrayList<IBarDataSet> dataSets = new ArrayList<>();
					dataSets.add(set);

					BarData data = new BarData(dataSets);
					data.setHighlightEnabled(false);
					data.setValueTypeface(IconFonts.getRegularTypeface(activity));
					data.setValueTextColor(Color.BLACK);
					data.setValueFormatter(new IValueFormatter()
					{
						@Override
						public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
						{
							// Zero bars show no value text.
							return value == 0 ? "" : String.format("%.0f", value);
						}
					});
					data.setValueTextSize(10f);
					data.setBarWidth(0.75f);
					chart.setData(data);
				}
				// just update the entries and the labels
				else
				{
					((BarDataSet)chart.getData().getDataSetByIndex(0)).setValues(entries);

					chart.getData().notifyDataChanged();

					chart.notifyDataSetChanged();
				}

				// No layout is requested once the activity is null or finishing.
				if (activity == null || activity.isFinishing()) return;

				// Request a new layout on the UI thread
				activity.runOnUiThread(chart::requestLayout);
			}
		}
	}

	public static Size computeSize(int width, float aspectRatio)
	{
		// A ratio of exactly 1 returns a square at the unchanged width.
		if (aspectRatio == 1f) return new Size(width, width);

		// Adds the remainder, then recurses until it reaches a multiple of 8. For example, 101
		// becomes 106, then 108, then 112, giving a height of round(112 / 1.3333334) = 84.
		width = width + (width % 8);

		int height = Math.round(width / aspectRatio);

		// Grow the width until it is a multiple of 8
		if (width % 8 == 0) return new Size(width, height);

		return computeSize(width, aspectRatio);
	}

	public static Size getGridSize(Context context)
	{
		return computeGridSize(context, getColumnCount(context));
	}

	public static Size computeGridSize(Context context, int columnCount)
	{
		int spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_quarter);
		// For example, with screen width 1080, 3 columns and spacing 4: 360 - (4 + 3) = 353, which
		// computeSize grows to 360 wide by 270 high.
		int availableWidth = (DisplayUtils.getScreenWidth(context) / columnCount) - (spacing * 1 + columnCount);

		float aspectRatio = 1.3333334f;

		Size phoneSize = computeSize(availableWidth, aspectRatio);

		Size bottomSize = computeSize(AppResources.getDimensionPixelSize(R.dimen.modal_horizontal_list_width), aspectRatio);

		// The larger width wins; on a tie the modal list size is returned.
		if (phoneSize.width <= bottomSize.width) return bottomSize;

		return phoneSize;
	}

	public static Size getFullscreenSize(Context context)
	{
		int spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);

		DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(context);

		float aspectRatio = 1.3333334f;

		// Removes two spacings, the width scaled by the ratio, and the status bar from the screen
		// height. For example, with 2340 by 1080, spacing 8 and a 72 px status bar: 2340 - (16 +
		// 1440 + 72) = 812 high and round(812 * 1.3333334) = 1083 wide. Short displays can give
		// zero or negative values.
		int availableHeight = metrics.heightPixels - ((spacing * 2) + Math.round(metrics.widthPixels * aspectRatio) + DisplayUtils.getStatusBarHeight(context));

		int availableWidth = Math.round(availableHeight * aspectRatio);

		return new Size(availableWidth, availableHeight);
	}
}

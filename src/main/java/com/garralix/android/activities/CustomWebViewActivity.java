/*
 * Shows an item's external link inside an embedded WebView. Its toolbar offers back, share and
 * save-to-collection buttons, an options sheet for opening the link in a browser or copying it,
 * and a translate toggle when the item's language is not one the user has set. start() attaches
 * the item JSON to the intent through IntentCache, and onCreate reads it back, wires every view
 * and both WebView clients, then loads the link with an extra Referer header. The externalUrl
 * field is set once in onCreate and shared by loadUrl, toggleTranslation and the 404 analytics
 * event, while getExternalLink rereads the item on each call. Cookie syncing starts in onCreate
 * and again on later resumes, and stops in onPause.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.IntentCache;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.TextIconDrawable;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.popups.ItemPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CustomWebViewActivity extends BaseActivity implements ActionsView.FavoriteSelectorListener {

    /**
     * The item JSON this screen shows; onCreate finishes early when it is null, so the rest of the
     * wiring runs only with a non-null item.
     */
    JSONObject item;
    WebView webView;
    /**
     * Extra request headers sent with every load made through loadUrl; they are created just
     * before the first load at the end of onCreate.
     */
    private HashMap<String, String> headers;
    /**
     * Stays null when the item has no externalLink object, and is an empty string when that object
     * has no "url" key.
     */
    String externalUrl;
    ProgressBar progressBar;
    TextView titleView;
    private TextView subtitleView;
    View menuIcon;
    View shareIcon;
    AppCompatImageView backIcon;
    View moreButton;
    Toolbar toolbar;
    CraftLocale userLanguage;
    CraftLocale itemLanguage;

    /**
     * True while the WebView shows the translated page; only toggleTranslation changes it.
     */
    boolean translated;
    View mainContent;
    ActionsView collectionsPopup;
    View collectionsContainer;
    View favoriteButton;
    private AppCompatImageView favoriteImageView;
    /**
     * Set by showCollectionsPopup and cleared by hideCollections and onDismissed; onBackPressed
     * checks it before touching WebView history.
     */
    boolean collectionsShowing;
    private AppBarLayout appBarLayout;
    private Drawable favoriteOnIcon;
    private Drawable favoriteOffIcon;
    IconTextView translateIcon;
    ItemPicker<String> optionsPicker;
    private FrameLayout optionsMenuContainer;

    /**
     * Passes the item through IntentCache rather than as a plain extra; onCreate reads it back
     * with IntentCache.getCraftItem.
     */
    public static void start(Activity activity, JSONObject item) {
        Intent intent = new Intent(activity, CustomWebViewActivity.class);

        IntentCache.attachCraftItem(intent, item);

        activity.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // This is the persistable overload; the one-argument onSaveInstanceState below saves the
        // WebView state together with the item.
        webView.saveState(outState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_web_view);
        // The sync manager must be created before any getInstance() call, including those in
        // onResume, onPause and onPageFinished; getInstance throws IllegalStateException
        // otherwise.
        CookieSyncManager.createInstance(this);

        // On recreation the item may come from savedInstanceState instead of the intent.
        item = IntentCache.getCraftItem(getIntent(), savedInstanceState);
        // Returning here skips all view setup, so fields such as webView stay null after finish().
        if (item == null) {
            ToastUtils.showToastResource(this, R.string.item_not_found);
            finish();
            return;
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (DeviceUtils.isLollipopOrLater()) {
            // Lifts the progress bar above the app bar's elevation so it is drawn on top;
            // translationZ exists only from Lollipop on.
            progressBar.setTranslationZ(500);
        }

        favoriteButton = findViewById(R.id.btn_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this activity as the listener, so onItemToggled and onDismissed refresh
                // the favorite icon.
                showCollectionsPopup(item, CustomWebViewActivity.this);
            }
        });
        favoriteImageView = (AppCompatImageView) findViewById(R.id.favorite_image_view);
        favoriteOffIcon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_off);
        favoriteOnIcon = ContextCompat.getDrawable(this, R.drawable.ic_favorite_on);
        // Needs item and both drawables already set, which is why it runs after they are loaded.
        updateFavoriteIcon();

        mainContent = findViewById(R.id.main_content);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        // A fixed user agent string replaces the WebView default for every page this view loads.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        backIcon = (AppCompatImageView) findViewById(R.id.toolbar_icon_back);
        // The arrow icon's style depends on whether the session is valid.
        TextIconDrawable arrowIcon = TextIconDrawable.createArrowIcon(getActivity(), isSessionValid());
        arrowIcon.setColor(AppResources.getColor(R.color.accent));
        backIcon.setImageDrawable(arrowIcon);
        backIcon.setOnClickListener(view -> finish());

        titleView = (TextView) findViewById(R.id.toolbar_title_text_view);
        titleView.setText(getString(R.string.loading));
        subtitleView = (TextView) findViewById(R.id.toolbar_subtitle_text_view);

        // The subtitle shows only the host of the link, and is hidden when the item has no
        // externalLink object.
        String externalLink = getExternalLink();
        if (externalLink != null) {
            subtitleView.setText(StringUtils.getHost(externalLink));
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        
        menuIcon = findViewById(R.id.toolbar_icon_menu);
        menuIcon.setVisibility(View.GONE);
        shareIcon = findViewById(R.id.toolbar_share_icon_view);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareItem();
            }
        });

        moreButton = findViewById(R.id.btn_more);
        userLanguage = SessionManager.getInstance().getCurrentLocale();
        // Together with userLanguage, this decides whether the translate icon is shown and gives
        // the source language of the translation URL.
        itemLanguage = CraftLocale.fromJson(item);
        JSONObject externalLinkObj = item.optJSONObject("externalLink");
        if (externalLinkObj != null) {
            externalUrl = externalLinkObj.optString("url");
        }

        optionsMenuContainer = (FrameLayout) findViewById(R.id.options_menu_container);
        // onBind labels rows by position while onItemClick dispatches on the stored key, so "open"
        // must stay at index 0 and "copyLink" at index 1.
        List<String> options = new ArrayList<>();
        options.add("open");
        options.add("copyLink");

        optionsPicker = new ItemPicker.Builder<String>(getActivity(), optionsMenuContainer)
                .setTitle(StringResources.getString(R.string.more_options))
                .setBackgroundColor(AppResources.getColor(R.color.white))
                .setLayoutRes(R.layout.view_picker_web_view_options)
                .setItems(options)
                .setAnimDuration(150)
                .setSpanCount(1)
                .setBinder(new ItemPicker.ItemBinder() {
                    @Override
                    public int getLayoutRes() {
                        return R.layout.list_item_web_view_option;
                    }

                    @Override
                    public void onBind(ItemPicker.ItemViewHolder holder, Object item, int position) {
                        TextView textView = (TextView) holder.findViewCached(R.id.text_view);
                        if (textView != null) {
                            if (position == 0) {
                                textView.setText(StringResources.getString(R.string.open_in_browser));
                            } else if (position == 1) {
                                textView.setText(StringResources.getString(R.string.copy_to_clipboard));
                            }
                        }
                    }

                    @Override
                    public void onItemClick(ItemPicker.ItemViewHolder holder, Object item, int position) {
                        if ("open".equals(item)) {
                            openExternalLink();
                        } else if ("copyLink".equals(item)) {
                            // getExternalLink can return null when the item has no externalLink
                            // object.
                            DeviceUtils2.copyToClipboard(getActivity(), getExternalLink());
                            ToastUtils.showToastResource(getActivity(), R.string.copied_to_clipboard);
                        }
                    }
                }).build();


        moreButton.setOnClickListener(view -> optionsPicker.show());

        CookieSyncManager.getInstance().startSync();
        // From Lollipop on, third-party cookies are enabled for this WebView only; on older
        // devices cookies are accepted in general.
        if (DeviceUtils.isLollipopOrLater()) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        if (savedInstanceState != null) {
            // Brings back the WebView's back/forward history saved by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }

        // The two onReceivedError overloads defer to the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // the default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            // HTTP error responses reach this callback; only a 404 status is logged, and the event
            // reports the item's externalUrl whatever the failing request was.
            @Override public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(webView, request, errorResponse);
                // log only on Lollipop and above
                try {
                    if (DeviceUtils.isLollipopOrLater()) {
                        if (errorResponse.getStatusCode() == 404) {
                            AnalyticsHelper.logEventAsync("External Link Not Found",
                                    "Item ID", item.optLong("id"),
                                    "Item Root ID", item.optInt("rootId"),
                                    "Language", item.optString("languageTag"),
                                    "domain", StringUtils.getHost(externalUrl),
                                    "url", externalUrl);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }

            // persist cookies once the page has loaded
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    CookieSyncManager.getInstance().sync();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // Example: progress 40 with the bar hidden makes it visible at 40; progress 100
                // hides it and replaces the "loading" title with the item's title, or "" when the
                // item has none.
                if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    titleView.setText(item.optString("title", ""));
                }
            }
        });


        // set translate option based on language
        translateIcon = (IconTextView) findViewById(R.id.toolbar_icon_translate);
        // Example: an empty item language hides the icon. An item in "fr" is also hidden when the
        // user's locale languages contain "fr" or the current language is "fr"; otherwise the icon
        // is shown. Any exception, such as a null userLanguage, also hides it.
        try {
            String itemLangTag = "";
            if (itemLanguage != null) {
                itemLangTag = itemLanguage.getLanguage();
            }

            if (TextUtils.isEmpty(itemLangTag)) {
                // language is unknown
                translateIcon.setVisibility(View.GONE);

            } else {
                if (SessionManager.getInstance().getLocaleLanguages().contains(itemLangTag) || itemLangTag.equals(userLanguage.getLanguage())) {
                    // hide as item is of known language to user
                    translateIcon.setVisibility(View.GONE);

                } else {
                    // show translate option
                    translateIcon.setVisibility(View.VISIBLE);
                    translateIcon.setOnClickListener(view -> toggleTranslation());
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
            translateIcon.setVisibility(View.GONE);
        }

        headers = new HashMap<>();
        // Sent with each request made through loadUrl, including the later loads from
        // toggleTranslation.
        headers.put("Referer", "https://google.com");
        // externalUrl may be null here when the item has no externalLink object.
        loadUrl(externalUrl);
    }

    /**
     * Does nothing when the item has no link; if opening fails, the exception is logged and a
     * toast shows the link.
     */
    private void openExternalLink() {
        String link = getExternalLink();
        if (link != null) {
            try {
                IntentLauncher.openUrl(getActivity(), link);

            } catch (Exception e) {
                CrashReporter.logException(e);
                Toast.makeText(getActivity(), "Oops! Couldn't open " + link, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null without an externalLink object, and "" when that object has no "url", because
     * optString defaults to an empty string.
     */
    private String getExternalLink() {
        String externalUrl = null;
        JSONObject externalLinkObj = item.optJSONObject("externalLink");
        if (externalLinkObj != null) {
            externalUrl = externalLinkObj.optString("url");
        }
        return externalUrl;
    }

    private void loadUrl(String url) {
        // Posting puts the load on the view's message queue, so a call from onCreate runs only
        // after onCreate returns.
        webView.post(() -> webView.loadUrl(url, headers));
    }

    /**
     * Blanks the page first, then loads either the original link or a translation-service URL.
     * Example: user "en", item "fr" gives hl=en&sl=fr&u= followed by the encoded link. If either
     * language is null, the page stays blank and translated stays false.
     */
    private void toggleTranslation() {
        webView.loadUrl("about:blank");
        if (translated) {
            loadUrl(externalUrl);
            translated = false;

        } else {
            if (userLanguage != null && itemLanguage != null) {
                String url = "https://translate.google.com.br/translate?hl=" + userLanguage.getLocale().getLanguage() + "&sl=" + itemLanguage.getLocale().getLanguage() + "&u=" + Uri.encode(externalUrl);
                loadUrl(url);
                translated = true;
            }
        }
    }

    /**
     * Saving or removing the item in a collection can change whether it is saved, so the icon is
     * refreshed.
     */
    @Override
    public void onItemToggled(JSONObject item, JSONObject collection, int action) {
        updateFavoriteIcon();
    }

    @Override
    public void onDismissed(JSONObject collection) {
        collectionsShowing = false;
        updateFavoriteIcon();
    }

    /**
     * Stores the item JSON under "craftItem" and its id under "craftItemId" next to the WebView
     * state; when item is null nothing is added.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (item != null) {
                outState.putString("craftItem", item.toString());
                outState.putLong("craftItemId", item.optLong("id")); // backup id
                webView.saveState(outState);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The first call inflates the stub and builds the ActionsView; later calls reuse it and only
     * swap in the given listener.
     */
    public void showCollectionsPopup(JSONObject item, ActionsView.FavoriteSelectorListener favoritesListener) {
        if (collectionsContainer == null) {
            ViewStub collectionsPopupStub = (ViewStub) findViewById(R.id.collections_container_stub);
            collectionsPopupStub.inflate();
            collectionsContainer = findViewById(R.id.collections_container);
            collectionsPopup = new ActionsView(getActivity(), mainContent, favoritesListener, false);
        }
        collectionsPopup.setListener(favoritesListener);
        // onBackPressed reads this flag. It is cleared by hideCollections and
        // onDismissed.
        collectionsShowing = true;
        collectionsPopup.show(item, "web_view");
        AnalyticsHelper.logEvent("Favorite Selector Popup");
    }

    public void hideCollections() {
        collectionsShowing = false;
        if (collectionsPopup != null) {
            collectionsPopup.hide();
        }
    }

    /**
     * Order of handling: an open options picker is dismissed, then an open collections popup is
     * hidden, then the WebView steps back in its history, and only then does the activity handle
     * the press.
     */
    @Override
    public void onBackPressed() {
        if (optionsPicker != null && optionsPicker.isShowing()) {
            optionsPicker.dismiss();

        } else if (collectionsShowing) {
            hideCollections();

        } else if (webView.canGoBack()) {
            webView.goBack();

        } else {
            super.onBackPressed();
        }
    }

    public void shareItem() {
        if (item != null) {
            ExperienceLauncher.shareItem(getActivity(), item, null);
        }
    }

    /**
     * Shows the "on" icon when CollectionFolderCache reports the item as saved, otherwise the
     * "off" icon.
     */
    public void updateFavoriteIcon() {
        if (CollectionFolderCache.isSavedObject(item)) {
            favoriteImageView.setImageDrawable(favoriteOnIcon);

        } else {
            favoriteImageView.setImageDrawable(favoriteOffIcon);
        }
    }

    /**
     * Skips startSync on the first resume because onCreate has already started syncing.
     */
    boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            try {
                CookieSyncManager.getInstance().startSync();
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        } else {
            firstResume = false;
        }
    }

    @Override
    protected void onPause() {
        try {
            // Stops the cookie sync before the activity pauses; onResume starts it again on every
            // later resume.
            CookieSyncManager.getInstance().stopSync();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        super.onPause();
    }
}

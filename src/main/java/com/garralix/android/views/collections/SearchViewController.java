/*
 * Drives a floating search bar that either expands over the screen from an anchor view or sits
 * permanently in the layout (standalone, when no anchor is given). Construction or a first open
 * wires the bar's listeners through setUpSearchView, and revealFromAnchor or showWithoutAnimation
 * then expands it while close or hideImmediately collapse it, all guarded by the shared expanded
 * flag. Typed text goes to a versioned autocomplete request, and an empty bar shows history,
 * recent and top searches built on a background executor. The host forwards lifecycle, back-press
 * and activity-result calls so the bar can hide on pause and refocus after returning from results.
 */
package com.garralix.android.views.collections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.garralix.android.R;
import com.garralix.android.activities.FindFriendsActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.SearchSuggestionItem;
import com.garralix.android.views.components.TextIconDrawable;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchViewController {

    /**
     * Dimming layer behind the expanded bar; tapping it closes the search.
     */
    View overlay;
    View anchorView;
    FloatingSearchView searchView;
    /**
     * Passed to IntentLauncher.startSpeechRecognition along with the context when the mic is
     * tapped.
     */
    Object owner;
    View rootView;
    /**
     * View the bar is revealed from and collapsed back into; when null and not standalone, close
     * hides the bar without a reveal animation.
     */
    private View revealAnchor;
    Context context;
    /**
     * Set only at the end of setUpSearchView; the lifecycle and query methods do nothing until it
     * is true, and open uses it to decide whether the stub must be inflated.
     */
    boolean initialized;
    ViewStub viewStub;
    String searchSource;
    SearchCallback listener;
    /**
     * Last list built by loadSuggestions, written only on the UI thread; the clear button swaps it
     * back in without rebuilding.
     */
    ArrayList<SearchSuggestionItem> suggestions = new ArrayList<>();
    /**
     * Cached autocomplete results for the current text, plus the find-friends entry; null until a
     * response arrives or after reset, in which case a reveal with text refetches.
     */
    ArrayList<SearchSuggestionItem> remoteSuggestions;
    ArrayList<SearchSuggestionItem> recentSearches = new ArrayList<>();
    SearchInputView searchBarText;
    /**
     * Token for autocomplete requests: each fetch and each clearing of the text increments it, and
     * a response is applied only if its captured value still matches.
     */
    int queryVersion = 0;
    private View voiceRecIcon;
    /**
     * A single thread, so suggestion-building tasks run one at a time in submission order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * When true, onResume restores the expanded bar and refocuses it instead of leaving it hidden.
     */
    boolean suppressFocus = false;
    /**
     * Set when a search is submitted so onStop knows the results screen caused the stop.
     */
    boolean resultsOpened = false;
    /**
     * True when the bar lives in the layout rather than expanding from an anchor; only the first
     * constructor can set it.
     */
    boolean standalone = false;
    /**
     * Carries the delayed hide and refocus runnables so onResume and cancelPendingActions can drop
     * them together.
     */
    Handler handler = new Handler();
    /**
     * Guards every open and close path so callbacks and animations run once per transition.
     */
    boolean expanded;
    String findFriendsLabel;
    SearchSuggestionItem findFriendsSuggestion;

    /**
     * Detaches itself before closing so the dismissal is handled once; onFocus attaches it again
     * the next time the bar gains focus.
     */
    SearchInputView.OnKeyboardDismissedListener keyboardDismissedListener = new SearchInputView.OnKeyboardDismissedListener() {
        @Override
        public void onKeyboardDismissed() {
            searchBarText.setOnKeyboardDismissedListener(null);
            close();
        }
    };

    /**
     * Uses ready-made overlay and bar views and sets the controller up at once; a null anchor
     * makes it standalone, so the bar is shown immediately.
     */
    public SearchViewController(Context context,
                                Object owner,
                                View rootView,
                                View anchorView,
                                View overlay,
                                FloatingSearchView searchView,
                                String searchSource) {
        this.owner = owner;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.overlay = overlay;
        this.searchView = searchView;
        this.searchSource = searchSource;
        this.standalone = anchorView == null;
        this.setUpSearchView();
    }

    /**
     * Defers building the bar until the anchor is first tapped. The tap inflates the stub, whose
     * setup replaces this click listener with one that calls revealFromAnchor, so callOnClick then
     * runs the reveal. Nothing is wired here if the anchor is null, and open must be used instead.
     */
    public SearchViewController(Context context, Object owner, View rootView, View anchorView, ViewStub viewStub, String searchSource) {
        this.owner = owner;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.viewStub = viewStub;
        if (this.anchorView != null) {
            revealAnchor = anchorView;
            this.anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inflateSearchView();
                    anchorView.callOnClick();
                }
            });
        }
        this.searchSource = searchSource;
    }

    /**
     * Looks up the overlay and bar inside rootView by id and sets up at once; standalone stays
     * false, so a null anchor here means a bar that is closed without a reveal.
     */
    public SearchViewController(Context context, Object owner, View rootView, View anchorView, String searchSource) {
        this.owner = owner;
        this.rootView = rootView;
        this.context = context;
        this.anchorView = anchorView;
        this.overlay = rootView.findViewById(R.id.search_box_overlay);
        this.searchView = (FloatingSearchView) rootView.findViewById(R.id.floating_search_view);
        this.searchSource = searchSource;
        this.setUpSearchView();
    }

    /**
     * Inflates the stub and takes the bar and overlay from it; where elevation is supported the
     * inflated layout is raised so it draws above sibling views.
     */
    protected void inflateSearchView() {
        View inflatedView = viewStub.inflate();
        searchView = (FloatingSearchView) inflatedView.findViewById(R.id.floating_search_view);
        overlay = inflatedView.findViewById(R.id.search_box_overlay);
        if (DeviceUtils.supportsElevation()) {
            inflatedView.setZ(300);
        }
        setUpSearchView();
    }

    /**
     * Stores the anchor, callback and source for this opening, then reveals. On the first call the
     * stub is inflated and the bar set to GONE so the reveal animation starts from a hidden bar.
     */
    public void open(View anchor, String searchSource, SearchCallback callback) {
        this.revealAnchor = anchor;
        this.listener = callback;
        this.searchSource = searchSource;

        if (!this.initialized) {
            this.inflateSearchView();
            this.searchView.setVisibility(View.GONE);
        }
        this.revealFromAnchor(anchor);
    }

    /**
     * Attaches every listener the bar needs, adds the mic when the device can recognise speech,
     * and styles text and suggestion rows. It ends by setting initialized, which the other public
     * methods check first.
     */
    private void setUpSearchView() {
        try {
            // The label and the reusable find-friends item are built once here; fetchAutocomplete
            // later sets the item's query and HTML for each response. A failure is only reported,
            // not rethrown.
            this.findFriendsLabel = StringResources.getString(R.string.find_friends, new Object[0]);
            JSONObject findFriends = new JSONObject();
            findFriends.put("isFindFriends", true);
            this.findFriendsSuggestion = new SearchSuggestionItem(findFriends);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        if (DeviceUtils2.hasSpeechRecognizer(context)) {
            voiceRecIcon = LayoutInflater.from(context).inflate(R.layout.view_voice_rec_icon, null, false);
            // The search bar's menu view, at its end, holds the mic.
            ((ViewGroup) searchView.findViewById(R.id.menu_view)).addView(voiceRecIcon);
            voiceRecIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.startSpeechRecognition(context, owner, CraftLocale.getDefault());
                    // In standalone mode the bar collapses while the recognizer runs; the spoken
                    // text comes back through onActivityResult.
                    if (SearchViewController.this.standalone) {
                        close();
                    }
                }
            });
            searchView.findViewById(R.id.menu_view).setVisibility(View.VISIBLE);
        }

        searchView.setQueryTextSize(AppResources.getDimensionPixelSize(R.dimen.text_size_xsmall));
        ((TextView) searchView.findViewById(R.id.search_bar_text)).setTypeface(IconFonts.getRegularTypeface(context));


        this.overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        searchView.setDimBackground(false);

        // With an anchor, taps on it expand the bar; without one the bar is shown at once and
        // stays in the layout.
        if (anchorView != null) {
            anchorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    revealFromAnchor(SearchViewController.this.anchorView);
                }
            });
        } else {
            searchView.setVisibility(View.VISIBLE);
        }
        searchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                close();
            }
        });

        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(final SearchSuggestion searchSuggestion) {
                // In standalone mode the bar keeps showing the chosen text because it stays on
                // screen.
                String query = searchSuggestion.getBody();
                if (SearchViewController.this.standalone) {
                    SearchViewController.this.searchView.setSearchText(query);
                }
                SearchSuggestionItem suggestion = (SearchSuggestionItem) searchSuggestion;
                // The find-friends row opens the friend search with the typed text instead of
                // running a normal search.
                if (suggestion.isFindFriends()) {
                    FindFriendsActivity.start(context, query);
                } else {
                    submitSearch(query);
                }
            }

            @Override
            public void onSearchAction(String query) {
                submitSearch(query);
            }
        });

        searchView.setOnClearSearchActionListener(new FloatingSearchView.OnClearSearchActionListener() {
            @Override
            public void onClearSearchClicked() {
                // Shows the last built default list again instead of rebuilding it.
                searchView.swapSuggestions(suggestions);
            }
        });

        searchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // The mic shares the bar's end with the clear button, which shows while there is
                // text.
                if (voiceRecIcon != null) {
                    voiceRecIcon.setVisibility(TextUtils.isEmpty(newQuery) ? View.VISIBLE : View.GONE);
                }
                // Raising the version here means an autocomplete response still in flight for the
                // old text is discarded instead of replacing the default list.
                if (TextUtils.isEmpty(newQuery)) {
                    queryVersion++;
                    loadSuggestions();
                } else {
                    fetchAutocomplete(newQuery);
                }
            }
        });

        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Re-attached on each focus because the listener removes itself whenever it fires.
                searchBarText.setOnKeyboardDismissedListener(keyboardDismissedListener);
                // A standalone bar is never revealed from an anchor, so focus itself expands it
                // and loads the matching suggestions.
                if (standalone) {
                    showWithoutAnimation();
                    String query = SearchViewController.this.searchView.getQuery();
                    if (TextUtils.isEmpty(query)) {
                        loadSuggestions();
                    } else {
                        fetchAutocomplete(query);
                    }
                }
            }

            @Override
            public void onFocusCleared() {
                // Detached before close so the keyboard dismissal that follows losing focus does
                // not call close a second time.
                searchBarText.setOnKeyboardDismissedListener(null);
                close();
            }
        });

        final int queryColor = AppResources.getColor(R.color.gray);
        final int titleColor = AppResources.getColor(R.color.core_black);
        int hintColor = AppResources.getColor(R.color.edit_text_hint);
        searchView.setQueryTextColor(queryColor);
        searchView.setHintTextColor(hintColor);
        // A dismissed keyboard is handled by keyboardDismissedListener on the search input.


        final TextIconDrawable historyIcon = new TextIconDrawable(context, R.string.icon_history);
        historyIcon.setSizeDp(24);
        historyIcon.setColor(queryColor);

        final TextIconDrawable searchIcon = new TextIconDrawable(context, R.string.icon_search);
        searchIcon.setSizeDp(24);
        searchIcon.setColor(queryColor);

        final TextIconDrawable userIcon = new TextIconDrawable(context, R.string.icon_user);
        userIcon.setSizeDp(24);
        userIcon.setColor(queryColor);

        // Picks the row's icon and text by kind: offline history shows the raw query with a
        // history icon, find-friends shows its HTML label with a user icon, and remote suggestions
        // show their HTML or, when that is empty, the "query" value from the source JSON.
        searchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon,
                                         TextView textView, SearchSuggestion item, int itemPosition) {
                final SearchSuggestionItem suggestion = (SearchSuggestionItem) item;
                textView.setTextColor(titleColor);
                if (suggestion.isOffline()) {
                    leftIcon.setImageDrawable(historyIcon);
                    textView.setText(suggestion.query);
                } else if (suggestion.isFindFriends()) {
                    leftIcon.setImageDrawable(userIcon);
                    textView.setText(StringUtils.fromHtml(suggestion.html));
                } else {
                    leftIcon.setImageDrawable(searchIcon);
                    String html = suggestion.html;
                    JSONObject json = suggestion.source;
                    if (TextUtils.isEmpty(html)) {
                        textView.setText(json.optString("query"));
                    } else {
                        textView.setText(StringUtils.fromHtml(html));
                    }
                }
            }
        });

        // If the bar has no input view with this id, keyboard dismissal is not watched from the
        // start, and onFocus later assumes the view exists.
        searchBarText = (SearchInputView) searchView.findViewById(R.id.search_bar_text);
        if (searchBarText != null) {
            searchBarText.setOnKeyboardDismissedListener(keyboardDismissedListener);
        }

        // The bar's own left action is overridden so it collapses the search.
        View leftActionButton = searchView.findViewById(R.id.left_action);
        if (leftActionButton != null) {
            leftActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }

        this.initialized = true;
    }

    /**
     * Does nothing if already expanded. Otherwise it sets expanded at once so repeated taps are
     * ignored, fades the overlay in, and only after the fade shows and focuses the bar and runs
     * the reveal from the anchor. onOpening fires before any animation and onOpened after the
     * reveal.
     */
    private void revealFromAnchor(final View anchor) {
        if (!this.expanded) {

            if (listener != null) {
                listener.onOpening();
            }
            this.expanded = true;

            ViewAnimations.fadeIn(overlay, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The text is read before focusing so the choice after the reveal reflects
                    // what the bar held when it opened.
                    final String queryValue = SearchViewController.this.searchView.getQuery();

                    searchView.setVisibility(View.VISIBLE);
                    searchView.setSearchFocused(true);

                    ViewAnimations.revealFromAnchor(context, rootView, anchor, SearchViewController.this.searchView,
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (TextUtils.isEmpty(queryValue)) {
                                        loadSuggestions();
                                    } else {
                                        // Cached results for the same text are shown without a new
                                        // request; a request is made only when none are cached.
                                        if (remoteSuggestions != null) {
                                            searchView.swapSuggestions(remoteSuggestions);
                                        } else {
                                            fetchAutocomplete(queryValue);
                                        }
                                    }
                                    if (listener != null) {
                                        listener.onOpened();
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Expands without the reveal animation, with the same opening and opened callbacks as
     * revealFromAnchor; used by the standalone bar, which is already on screen.
     */
    private void showWithoutAnimation() {
        if (!expanded) {
            expanded = true;
            if (listener != null) {
                listener.onOpening();
            }
            ViewAnimations.fadeIn(overlay);
            if (listener != null) {
                listener.onOpened();
            }
        }
    }

    private void hideKeyboard() {
        // The keyboard can only be hidden through an Activity; other contexts are skipped.
        if (context != null && context instanceof Activity) {
            KeyboardUtils.hideKeyboardFor((Activity) context);
        }
    }

    /**
     * Marks that results were opened, which onStop checks. A standalone bar also sets
     * suppressFocus so it comes back expanded and focused when the user returns.
     */
    private void submitSearch(String query) {
        this.resultsOpened = true;
        this.hideKeyboard();
        if (this.standalone) {
            this.suppressFocus = true;
        }
        SearchResultsActivity.startSearch(this.context, query, this.searchSource);
    }

    /**
     * Builds the default list off the UI thread in this order: stored history items, then the
     * recent searches set by the host, then top searches. The field and the bar are updated in a
     * task posted to the bar, so both change on the UI thread.
     */
    protected void loadSuggestions() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchSuggestionItem> built = new ArrayList<>();
                for (JSONObject historyItem : SessionManager.getInstance().getSearchHistoryItems()) {
                    built.add(new SearchSuggestionItem(historyItem));
                }
                if (recentSearches.size() > 0) {
                    built.addAll(recentSearches);
                }
                for (JSONObject topSearch : SessionManager.getInstance().getTopSearches()) {
                    built.add(new SearchSuggestionItem(topSearch));
                }

                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestions = built;
                        searchView.swapSuggestions(built);
                    }
                });
            }
        });
    }

    /**
     * Requests suggestions for the text and applies them only if no newer fetch or clearing has
     * happened. For example, typing "ab" sends version 5 and then "abc" sends version 6, so a late
     * response for "ab" is dropped.
     */
    private void fetchAutocomplete(final String query) {
        // Responses to outdated queries are ignored
        final int version = ++this.queryVersion;
        ApiHelper.getUnsecured("/api/search/autocomplete.json", "q", query)
                .enqueue(new ContextApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // Checked both here and again inside the posted task, because a newer
                        // query can arrive between the response and the task running.
                        if (version == queryVersion) {
                            JSONObject json = response.getResult();
                            if (json != null) {
                                JSONArray array = json.optJSONArray("queries");
                                final ArrayList<SearchSuggestionItem> newSuggestions;
                                // A missing or empty "queries" array yields an empty list, so the
                                // find-friends row can still appear on its own.
                                if (array != null && array.length() > 0) {
                                    newSuggestions = SearchSuggestionItem.fromJsonArray(array);
                                } else {
                                    newSuggestions = new ArrayList<>();
                                }

                                MainThread.handler.post(() -> {
                                    if (version == queryVersion) {
                                        // remoteSuggestions and newSuggestions are the same list,
                                        // so the find-friends row added below is part of what gets
                                        // swapped in.
                                        remoteSuggestions = newSuggestions;
                                        if (!TextUtils.isEmpty(query)) {
                                            findFriendsSuggestion.setQuery(query);
                                            // The query is HTML-encoded before it goes inside the
                                            // strong tag, so typed markup shows as text. For
                                            // example, "a&b" becomes " <strong>a&amp;b</strong>"
                                            // after the label.
                                            findFriendsSuggestion.setHtml(findFriendsLabel + " <strong>" + TextUtils.htmlEncode(query) + "</strong>");
                                            remoteSuggestions.add(findFriendsSuggestion);
                                        }
                                        searchView.swapSuggestions(newSuggestions);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Clears the cached remote results, the text and the recent searches; before setup it does
     * nothing.
     */
    public void reset() {
        if (this.initialized) {
            this.remoteSuggestions = null;
            if (this.searchView != null) {
                this.searchView.clearQuery();
            }
            if (this.recentSearches != null && this.recentSearches.size() > 0) {
                // Passing null leaves an empty list, so the next default list has only history and
                // top searches.
                this.setRecentSearches(null);
            }
        }
    }

    /**
     * Drops the delayed hide from onStop and the delayed refocus from onResume.
     */
    public void cancelPendingActions() {
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Collapses with no animation. A standalone bar stays visible with its suggestions cleared and
     * reports onClosed, while an anchored bar is just hidden, without onClosed. Either way the
     * overlay is made transparent and gone.
     */
    public void hideImmediately() {
        if (expanded) {
            expanded = false;
            if (this.standalone) {
                searchView.clearSuggestions();
                if (listener != null) {
                    listener.onClosed();
                }
            } else {
                searchView.setVisibility(View.GONE);
            }
            overlay.setAlpha(0);
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Clears expanded first; the standalone branch's clearFocus triggers onFocusCleared, which
     * calls close again and then returns at once.
     */
    public void close() {
        if (expanded) {
            expanded = false;
            if (standalone) {
                searchView.clearFocus();
                // The suggestions are cleared only after the fade, so the list does not vanish
                // before the overlay does, but onClosed is sent straight away.
                ViewAnimations.fadeOut(overlay, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchView.clearSuggestions();
                    }
                });
                if (listener != null) {
                    listener.onClosed();
                }
            } else if (revealAnchor != null) {
                // The bar collapses back toward the reveal anchor; it is hidden, the overlay fades
                // and onClosed is sent only when that animation ends.
                ViewAnimations.revealFromCenter(context, rootView, revealAnchor, searchView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchView.setVisibility(View.GONE);
                        ViewAnimations.fadeOut(overlay);
                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });
            } else {
                // Without an anchor to collapse into, the bar is hidden at once and onClosed is
                // sent straight away.
                searchView.setVisibility(View.GONE);
                ViewAnimations.fadeOut(overlay, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchView.setVisibility(View.GONE);
                    }
                });
                if (listener != null) {
                    listener.onClosed();
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 1017 is handled, read as speech recognition
        // results, and only the first result is used.
        if (requestCode == 1017 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String query = results.get(0);
                if (!TextUtils.isEmpty(query)) {
                    // The standalone bar gets the text, requests its suggestions and expands
                    // without animation; an anchored bar only receives the text.
                    if (this.standalone) {
                        this.setQuery(query);
                        this.fetchAutocomplete(query);
                        this.showWithoutAnimation();
                    } else {
                        this.searchView.setSearchText(query);
                    }
                }
            }
        }
    }

    /**
     * Replaces the recent searches with a new list built from the array; null gives an empty list
     * and entries that are not JSON objects are skipped.
     */
    public void setRecentSearches(JSONArray recentSearches) {
        this.recentSearches = new ArrayList<>();
        if (recentSearches != null) {
            int len = recentSearches.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject obj = recentSearches.optJSONObject(i);
                    if (obj != null) {
                        this.recentSearches.add(new SearchSuggestionItem(obj));
                    }
                }
            }
        }
    }

    public void setCallback(SearchCallback callback) {
        this.listener = callback;
    }

    /**
     * Fills the bar with text and hides its menu view, which holds the mic, since text is now
     * present. A standalone bar also shows its clear button. Calls before setup are ignored.
     */
    public void setQuery(String query) {
        if (this.initialized) {
            this.searchView.setSearchText(query);
            this.searchView.findViewById(R.id.menu_view).setVisibility(View.GONE);
            this.searchView.findViewById(R.id.menu_view).setAlpha(0);
            if (this.standalone) {
                this.searchView.findViewById(R.id.clear_btn).setAlpha(1);
                this.searchView.findViewById(R.id.clear_btn).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An anchored bar is hidden while the screen is paused, and suppressFocus records whether it
     * was open so onResume can restore it. A standalone bar is left as is.
     */
    public void onPause() {
        if (this.initialized) {
            if (!this.standalone) {
                if (this.expanded) {
                    this.suppressFocus = true;
                }
                this.hideImmediately();
            }
        }
    }

    /**
     * When a submitted search caused the stop, an anchored bar is hidden after 300 ms; onResume
     * cancels that hide if the screen returns first. The keyboard is hidden whenever the bar was
     * expanded.
     */
    public void onStop() {
        if (this.initialized) {
            if (this.expanded) {
                if (this.resultsOpened) {
                    this.resultsOpened = false;
                    if (!this.standalone) {
                        this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideImmediately();
                            }
                        }, 300);
                    }
                }
                this.hideKeyboard();
            }
        }
    }

    /**
     * Returns true when an expanded bar was closed, so the host should not handle the back press
     * itself.
     */
    public boolean onBackPressed() {
        if (this.initialized) {
            if (this.expanded) {
                this.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels pending hides and refocuses first. If suppressFocus was set, the bar and overlay are
     * shown fully at once and expanded restored, and a standalone bar repeats its opening and
     * opened callbacks. In both expanded cases focus returns after 400 ms.
     */
    public void onResume() {
        if (this.initialized) {
            this.handler.removeCallbacksAndMessages(null);
            if (this.suppressFocus) {
                this.suppressFocus = false;
                this.expanded = true;
                this.searchView.setVisibility(View.VISIBLE);
                this.overlay.setAlpha(1);
                this.overlay.setVisibility(View.VISIBLE);

                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setSearchFocused(true);
                    }
                }, 400);

                if (this.standalone && listener != null) {
                    listener.onOpening();
                    listener.onOpened();
                }
            } else if (this.expanded) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setSearchFocused(true);
                    }
                }, 400);
            }
        }
    }

    /**
     * onOpening fires before the bar starts to expand, onOpened once it is shown, and onClosed
     * when it collapses, though not when hideImmediately hides an anchored bar.
     */
    public interface SearchCallback {
        void onOpened();

        void onClosed();

        void onOpening();
    }
}

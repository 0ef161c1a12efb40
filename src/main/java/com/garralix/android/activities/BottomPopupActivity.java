/*
 * Shows a bottom popup that either offers a menu of options for adding something new or opens
 * straight into a link-entry panel, depending on whether a link extra was passed. A web address
 * that is typed, pasted or passed in is turned into an http or https URL and sent to the import
 * endpoint. On success the returned item is broadcast and, when its id is positive, indexed. It
 * may also be saved into the collection given by collectionId, and it is then opened in the item
 * details screen. The fields linkUrl and collectionId are read once in onCreate and steer the
 * later close and submit paths. Each path that finishes the activity does so from an animation-end
 * callback, so the popup fades out before it goes away.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;

import org.json.JSONObject;

public class BottomPopupActivity extends BaseActivity {

    /**
     * Passes a null link, so the popup opens on the options menu.
     */
    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Passes -1 as the collection id, so a successful import is not saved into any collection.
     */
    public static void start(Context context, String link) {
        start(context, link, -1L);
    }

    /**
     * A null link shows the options menu. A collectionId of -1 means there is no target
     * collection, because only ids above zero are ever used.
     */
    public static void start(Context context, String link, long collectionId) {
        Intent intent = new Intent(context, BottomPopupActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("collectionId", collectionId);
        context.startActivity(intent);
    }

    private View mainContainer;
    private View optionsOverlay;
    private View optionsContainer;
    private View closeButton;
    private View newCraftOption;
    private View newLinkOption;
    private View linkContainer;
    private View linkAddButton;
    private View linkCloseButton;
    private View loadingView;
    private TextInputLayout linkInputLayout;
    private TextInputEditText linkInputEditText;

    /**
     * Set in onCreate and not changed after. When non-null, the link panel is the whole popup, so
     * closing that panel finishes the activity instead of going back to the options.
     */
    private String linkUrl;
    /**
     * Only values above zero start the collection save in submitLink. If there is no intent it
     * stays at the field default of 0, which also skips the save.
     */
    private long collectionId;

    private LoadingOverlay progressHelper;

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the activity resumes with the link panel showing and the field empty, the
        // field is filled from the clipboard, so a URL copied in another app is ready to submit.
        // Text that was typed or passed at launch is left alone.
        if (linkContainer.getVisibility() == View.VISIBLE && TextUtils.isEmpty(linkInputEditText.getText())) {
            CharSequence clipboardText = DeviceUtils2.getClipboardText(BottomPopupActivity.this);
            if (!TextUtils.isEmpty(clipboardText)) {
                linkInputEditText.setText(clipboardText);
            }
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.activity_bottom_popup);
        progressHelper = new LoadingOverlay(this);

        loadingView = findViewById(R.id.add_popup_loading_view);
        mainContainer = findViewById(R.id.add_popup_main_container);
        // A tap on the backdrop first closes an open link panel. Only when no link panel is
        // showing does the popup fade out and finish.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkContainer.getVisibility() == View.VISIBLE) {
                    closeLinkPanel();
                } else {
                    animateClose(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            closeActivity();
                        }
                    });
                }
            }
        });

        optionsOverlay = findViewById(R.id.add_popup_container_options_overlay);

        optionsContainer = findViewById(R.id.add_popup_container_options);

        closeButton = findViewById(R.id.add_popup_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateClose(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        closeActivity();
                    }
                });
            }
        });

        newCraftOption = findViewById(R.id.add_popup_option_new_craft);
        newCraftOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for the fade to end before opening the editor and finishing, passing the
                // string "bottompopup" to the launcher.
                animateClose(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        IntentLauncher.openNewEditor(getActivity(), "bottompopup");
                        closeActivity();
                    }
                });
            }
        });

        newLinkOption = findViewById(R.id.add_popup_option_new_link);
        newLinkOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims the options behind the overlay and fades in the link panel. Focus is
                // requested only after the fade ends, when the input is fully shown.
                ViewAnimations.fadeIn(optionsOverlay);
                ViewAnimations.fadeInFully(linkContainer, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linkInputLayout.requestFocus();
                    }
                });
            }
        });

        // This is assigned after the listeners above that use it, but they only run on later taps,
        // by which time onCreate has set every field.
        linkContainer = findViewById(R.id.add_popup_container_link);

        linkAddButton = findViewById(R.id.add_popup_link_btn_add);
        linkAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLink();
            }
        });

        linkCloseButton = findViewById(R.id.add_popup_link_btn_close);
        linkCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLinkPanel();
            }
        });

        linkInputLayout = (TextInputLayout) findViewById(R.id.add_popup_link_input_layout);
        linkInputEditText = (TextInputEditText) findViewById(R.id.add_popup_link_input_edit_text);
        linkInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the keyboard's send action. Returning false still lets the default
                // editor handling run.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    submitLink();
                }
                return false;
            }
        });

        linkUrl = null;
        if (getIntent() != null) {
            Intent intent = getIntent();
            linkUrl = intent.getStringExtra("link");
            collectionId = intent.getLongExtra("collectionId", -1L); // -1 is considered default/null
        }

        // The options start invisible and are faded in later by updateVisibility.
        optionsContainer.setVisibility(View.INVISIBLE);
        // With no link, the panel is emptied and hidden and the options are shown. With a link,
        // the panel is filled with it and left invisible, ready for the fade-in.
        if (linkUrl == null) {
            linkInputEditText.setText("");
            optionsOverlay.setVisibility(View.GONE);
            linkContainer.setVisibility(View.GONE);
            mainContainer.setVisibility(View.VISIBLE);
        } else {
            linkInputEditText.setText(linkUrl);
            linkContainer.setVisibility(View.INVISIBLE);
        }
        // Posting puts the fade-in on the main container's queue, so it runs after the view is
        // attached and laid out.
        mainContainer.post(this::updateVisibility);
    }

    /**
     * Fades in whichever panel onCreate prepared, chosen by whether linkUrl is null.
     */
    public void updateVisibility() {
        if (linkUrl == null) {
            ViewAnimations.fadeInFully(optionsContainer);
        } else {
            ViewAnimations.fadeInFully(linkContainer);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key acts like a backdrop tap: it closes an open link panel first, and otherwise
        // fades out and finishes.
        if (linkContainer.getVisibility() == View.VISIBLE) {
            closeLinkPanel();
        } else {
            dismiss();
        }
    }

    private void submitLink() {
        String query = linkInputEditText.getText().toString();

        if (!TextUtils.isEmpty(query) && Patterns.WEB_URL.matcher(query).matches()) {
            final String url;
            if (query.startsWith("http://") || query.startsWith("https://")) {
                url = query;
            } else {
                url = "http://" + query;
            }

            // The loading view is faded out again only on error. On success the whole popup fades
            // out instead.
            ViewAnimations.fadeIn(loadingView);

            // Sends the URL together with the current craft name as reqVertical, and the callback
            // is queued on the activity's context.
            ApiHelper
                    .getUnsecured("/api/secure/search/crawler/import.json",
                            "reqVertical", CraftApplication.getInstance().getCraftType().getCraftName(),
                            "url", url)
                    .enqueue(new ContextApiCallback() {
                        @Override
                        public void onError(ApiResponse response) {
                            ViewAnimations.fadeOutIfVisible(loadingView);
                            ToastUtils.showErrorToast(getActivity(), response.getFailure());
                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            final JSONObject object = response.getJson();
                            BroadcastManagerHelper.triggerItemUpdate(getBaseContext(), object, 0L);

                            // A missing JSON body or a missing id gives 0, so only items with a
                            // positive id are indexed.
                            long itemId = object != null ? object.optLong("id") : 0;
                            if (itemId > 0) {
                                AppIndexingService.indexSearchOrCraftItem(object);
                            }

                            // Stays true unless a background save into the target collection is
                            // started. It is then written into the item JSON that is handed to the
                            // details screen.
                            boolean shouldOpenFavorites = true;

                            // Save the imported item into the target collection; undo the cache change if saving fails
                            if (collectionId > 0) {
                                try {
                                    final long rootId = object.optLong("rootId", 0);
                                    // A save is started only when the root id is positive and the
                                    // folder cache does not already list that root under the
                                    // target collection. An item already there opens with
                                    // shouldOpenFavorites still true.
                                    if (!CollectionFolderCache.containsItemInParent(collectionId, rootId) && rootId > 0) {
                                        shouldOpenFavorites = false;
                                        final JSONObject folder = CollectionFolderCache.findFolderById(collectionId);

                                        // The cache is updated before the request is sent, so the
                                        // item shows in the folder at once. The failure path below
                                        // removes it again.
                                        CollectionFolderCache.addRootItem(rootId, folder);
                                        // The save calls execute on the single-thread executor,
                                        // off the main thread. Nothing waits for it, so the
                                        // details screen opens while the save may still be
                                        // running.
                                        CraftApplication.singleExecutor.submit(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ApiResponse saveResponse = ApiHelper
                                                        .getUnsecured("/api/secure/collection/item/save.json",
                                                                "folderId", collectionId, "craftItemRootId", rootId)
                                                        .execute();

                                                // On failure, the cache entry added above is removed
                                                // and the error toast is posted to the main thread,
                                                // because this code runs on the executor thread.
                                                if (saveResponse.getFailure() != null) {
                                                    CollectionFolderCache.removeRootItem(rootId, folder, null);
                                                    MainThread.handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ToastUtils.showErrorToast(getActivity(), saveResponse.getFailure());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    // An exception while setting up the save is logged, and the
                                    // item still opens below.
                                    CrashReporter.logException(e);
                                }
                            }

                            try {
                                object.put("shouldOpenFavorites", shouldOpenFavorites);
                            } catch (Exception e) {
                                CrashReporter.logException(e);
                            }

                            // The details screen opens and the activity finishes only once the
                            // fade-out ends.
                            animateClose(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(Animator animation) {
                                    IntentLauncher.openItemDetails(getActivity(), object);
                                    closeActivity();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Hides the keyboard and the link panel. A popup launched with a link has no options to go
     * back to, so it fades out and finishes. Otherwise the overlay fades away and the options show
     * again.
     */
    private void closeLinkPanel() {
        linkInputLayout.clearFocus();
        KeyboardUtils.hideKeyboard(linkInputEditText);

        if (linkUrl != null) {
            ViewAnimations.fadeOut(mainContainer, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    // linkUrl is checked again when the fade ends, and the activity finishes only
                    // if it is still non-null.
                    if (linkUrl != null) {
                        closeActivity();
                    }
                }
            });
        } else {
            ViewAnimations.fadeOutIfVisible(optionsOverlay);
        }
        ViewAnimations.hideAnimated(linkContainer, false);
    }

    private void closeActivity() {
        finish();
    }

    private void dismiss() {
        animateClose(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                closeActivity();
            }
        });
    }

    /**
     * The caller's listener, which usually finishes the activity, is attached only to the main
     * container's fade. The options container is hidden with no listener.
     */
    private void animateClose(Animator.AnimatorListener listener) {
        ViewAnimations.fadeOut(mainContainer, listener);
        ViewAnimations.hideAnimated(optionsContainer, false);
    }
}

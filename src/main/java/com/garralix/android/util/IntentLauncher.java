/*
 * Static helpers that build and start Android intents for image picking, the camera, other
 * vertical apps, sharing, email, SMS, URLs, speech input and profile screens, and that turn the
 * image picker's result into a local file. Vertical links go from handleVerticalLink or
 * openSearchQuery into buildVerticalIntent. When no app resolves that intent, the user is asked to
 * confirm, and resolveVerticalLink opens a generated link in a Custom Tab, remembering it per item
 * id in linkCache. openUrlInCustomTab lazily fills static colour and icon fields that
 * createCustomTabsBuilder then reads, so they must be set before a builder is made. Request codes
 * chosen here, such as 1000 for the picker, must match those checked by handleImagePickerResult
 * and by the callers' result handlers.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.garralix.android.R;
import com.garralix.android.activities.AttachmentPreviewActivity;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.activities.NewEditorActivity;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.activities.SearchResultsActivity;
import com.garralix.android.activities.UserProfileActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.views.components.TextIconDrawable;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * All members are static; the cached fields are shared across the process and filled on first use.
 */
public class IntentLauncher {

    /**
     * Maps a craft item id to the link created for it in resolveVerticalLink, so a later fallback
     * for the same item skips link creation. Id 0 is never stored, no entry is removed in this
     * class, and 50 is only the initial capacity.
     */
    private static final Map<Long, String> linkCache = new HashMap<>(50);

    /**
     * Read from resources on the first shareViaMessenger call and reused after that.
     */
    private static String facebookAppId;

    /**
     * Shared-element transition name for the profile picture, loaded on first use in
     * openUserProfile; it is public, so it can be read from outside this class once set.
     */
    public static String profileTransitionName = null;

    /**
     * Close-button bitmap for Custom Tabs, rendered once in openUrlInCustomTab and read by
     * createCustomTabsBuilder.
     */
    static Bitmap backIcon;
    /**
     * Bitmap for the translate action button, rendered only when a tab is opened with both
     * languages given.
     */
    static Bitmap translateIcon;

    /**
     * 0 means not loaded yet; openUrlInCustomTab fills it from resources.
     */
    static int accentColor = 0;
    /**
     * Secondary toolbar colour read by createCustomTabsBuilder; 0 marks it as not loaded, so a
     * resource colour whose value is 0 would be loaded again on every call.
     */
    static int coreDarkColor = 0;

    /**
     * Uses request code 1000, the only code handleImagePickerResult recognizes.
     */
    public static void startImagePicker(Fragment fragment) {
        Intent chooserIntent = defaultImagePickerIntent();
        fragment.startActivityForResult(chooserIntent, 1000);
    }

    /**
     * The caller chooses the request code, so it must handle the result itself unless it passes
     * 1000; photos=false also offers videos on KitKat and later.
     */
    public static void startImagePickerForResult(Fragment fragment, int requestCode, boolean photos) {
        Intent chooserIntent = createImagePickerIntent(photos);
        fragment.startActivityForResult(chooserIntent, requestCode);
    }

    /**
     * Same picker as the fragment version, but the result goes to the activity's onActivityResult.
     */
    public static void startImagePicker(Activity activity) {
        Intent chooserIntent = defaultImagePickerIntent();
        activity.startActivityForResult(chooserIntent, 1000);
    }

    /**
     * The camera app writes the photo to imageUri; any failure while building or starting the
     * intent, such as no camera app being present, is shown as a toast and reported instead of
     * being thrown.
     */
    public static void startCamera(Fragment fragment, int requestCode, Uri imageUri) {
        try {
            Intent cameraIntent = createCameraIntent(fragment.getContext(), imageUri);
            fragment.startActivityForResult(cameraIntent, requestCode);
        } catch (Exception e) {
            ToastUtils.showToast(fragment.getContext(), e.getLocalizedMessage());
            CrashReporter.logException(e);
        }
    }

    /**
     * Starts without expecting a result, which fits a plain Context that cannot receive one.
     */
    public static void openVerticalApp(Context context, String vertical, JSONObject subject) {
        Intent intent = buildVerticalIntent(vertical, subject);
        context.startActivity(intent);
    }

    /**
     * The request code comes from the subject type, so the activity can tell an item result (1007)
     * from a search result (1029).
     */
    public static void openVerticalAppForResult(Activity activity, String vertical, JSONObject subject) {
        Intent intent = buildVerticalIntent(vertical, subject);
        int requestCode = requestCodeFor(subject);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult.
     */
    public static void openVerticalAppForResult(Fragment fragment, String vertical, JSONObject subject) {
        Intent intent = buildVerticalIntent(vertical, subject);
        int requestCode = requestCodeFor(subject);

        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Maps the subject type to a request code: craft_item gives 1007, search_query gives 1029, and
     * any other type, a missing type or a null subject gives 0.
     */
    public static int requestCodeFor(JSONObject subject) {
        int requestCode = 0;

        if (subject != null) {
            String type = subject.optString("type");

            if ("craft_item".equals(type)) {
                requestCode = 1007;
            } else if ("search_query".equals(type)) {
                requestCode = 1029;
            }
        }

        return requestCode;
    }

    /**
     * resultHandler is passed to DialogHelper.showConfirm as the click handler, and the message
     * names the vertical.
     */
    public static void showLaunchVerticalDialog(Context context, String vertical, DialogInterface.OnClickListener resultHandler) {
        DialogHelper.showConfirm(context, StringResources.getString(R.string.launch_vertical_message, vertical), resultHandler);
    }

    /**
     * Builds an implicit intent whose action is the vertical's bundle id plus a suffix, so only an
     * app that declares that action can receive it. It returns null when CraftType.find does not
     * know the vertical or the subject type is neither search_query nor craft_item. Example: a
     * craft_item subject for a vertical with bundle id B gives action B.OPEN_CRAFT_ITEM, with the
     * item JSON, rootId and languageTag as extras.
     */
    public static Intent buildVerticalIntent(String vertical, JSONObject subject) {
        Intent intent = null;
        CraftType craftType = CraftType.find(vertical);

        if (craftType != null) {
            String action = null;
            // subject must be non-null once the vertical is known.
            String subjectType = subject.optString("type");
            if ("search_query".equals(subjectType)) {
                action = craftType.getBundleId() + ".OPEN_SEARCH_RESULTS";
            } else if ("craft_item".equals(subjectType)) {
                action = craftType.getBundleId() + ".OPEN_CRAFT_ITEM";
            }

            if (action != null) {
                intent = new Intent(action);
                // NEW_TASK lets the intent start from a non-activity Context, as openVerticalApp
                // may do.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if ("search_query".equals(subjectType)) {
                    // Search subjects carry the whole JSON, its type and the query text as
                    // separate extras.
                    intent.putExtra("com.garralix.android.SUBJECT_ITEM_JSON", subject.toString());
                    intent.putExtra("com.garralix.android.SUBJECT_TYPE", subjectType);
                    intent.putExtra("com.garralix.android.QUERY", subject.optString("query"));
                } else if ("craft_item".equals(subjectType)) {
                    intent.putExtra("com.garralix.android.CRAFT_ITEM_JSON", subject.toString());
                    // optLong and optString give 0 and an empty string when rootId or languageTag
                    // are missing.
                    intent.putExtra("com.garralix.android.EXTRA_CRAFT_ITEM_ROOT_ID", subject.optLong("rootId"));
                    intent.putExtra("com.garralix.android.EXTRA_CRAFT_ITEM_LANGUAGE_TAG", subject.optString("languageTag"));
                }

                // Every built intent gets the same fixed version code extra, whatever the subject
                // type.
                intent.putExtra("com.garralix.android.VERSION_CODE", 1000687);
            }
        }

        return intent;
    }

    /**
     * Cooking items open in this app's CraftItemTabActivity, and other verticals are handed to
     * their own app. When no app handles the intent, the user is offered the link fallback through
     * resolveVerticalLink, and any other failure becomes a toast.
     */
    public static void handleVerticalLink(Activity activity, final JSONObject subject) {
        if (subject != null) {
            final String vertical = subject.optString("vertical");

            if (vertical != null) {
                try {
                    if ("cooking".equals(vertical)) {
                        openCraftItemTab(activity, subject, true);

                    } else {
                        openVerticalAppForResult(activity, vertical, subject);
                    }

                } catch (ActivityNotFoundException e) {
                    // ActivityNotFoundException means no installed app declares the vertical's
                    // action; confirming opens a web link instead.
                    showLaunchVerticalDialog(activity, vertical, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resolveVerticalLink(activity, subject);
                        }
                    });

                } catch (Exception e) {
                    // Any other exception is only shown as a toast, not rethrown.
                    ToastUtils.showToast(activity, e.getLocalizedMessage());
                }
            }

        }
    }

    /**
     * Works like the activity version, except that a cooking item is shown inside the parent
     * container when the fragment is a BaseFragment that has one, so no new activity is started.
     */
    public static void handleVerticalLink(final Fragment fragment, final JSONObject subject) {
        if (subject != null) {
            final String vertical = subject.optString("vertical");

            if (vertical != null) {
                try {
                    if ("cooking".equals(vertical)) {
                        if (fragment != null && BaseFragment.class.isInstance(fragment) &&
                                ((BaseFragment) fragment).hasParentContainer()) {
                            CraftItemFragment.showItemInParent(((BaseFragment) fragment), subject);
                        } else {
                            openCraftItemTab(fragment, subject, true);
                        }
                    } else {
                        openVerticalAppForResult(fragment, vertical, subject);
                    }
                } catch (ActivityNotFoundException e) {
                    // The dialog and the later fallback both use fragment.getContext(), which is
                    // read at click time, so the fragment needs to be attached still when the user
                    // confirms.
                    showLaunchVerticalDialog(fragment.getContext(), vertical, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resolveVerticalLink(fragment.getContext(), subject);
                        }
                    });
                } catch (Exception e) {
                    ToastUtils.showToast(fragment.getContext(), e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Non-cooking verticals use openVerticalApp here, so no result comes back.
     */
    public static void handleVerticalLink(final Context context, final JSONObject subject) {
        if (subject != null) {
            final String vertical = subject.optString("vertical");

            if (vertical != null) {
                try {
                    if ("cooking".equals(vertical)) {
                        openCraftItemTab(context, subject, true);
                    } else {
                        openVerticalApp(context, vertical, subject);
                    }

                } catch (ActivityNotFoundException e) {
                    showLaunchVerticalDialog(context, vertical, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resolveVerticalLink(context, subject);
                        }
                    });

                } catch (Exception e) {
                    ToastUtils.showToast(context, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Accepts either a Context or a Fragment, using the fragment's context for the latter; any
     * other object, including null, is ignored.
     */
    public static void openCraftItemTab(Object context, JSONObject subject, boolean addToStack) {
        if (context instanceof Context) {
            CraftItemTabActivity.start((Context) context, subject, addToStack);

        } else if (context instanceof Fragment) {
            CraftItemTabActivity.start(((Fragment) context).getContext(), subject, addToStack);
        }
    }

    /**
     * Fallback for when the vertical's app cannot be launched: it opens the link cached for the
     * item id, or asks BranchHelper to create one, caches it and then opens it. optLong gives 0
     * when id is missing, and 0 turns off both lookup and caching, so such subjects create a new
     * link each time. If the tab cannot open, the toast asks the user to install the vertical's
     * app.
     */
    private static void resolveVerticalLink(final Context context, final JSONObject subject) {
        final String vertical = subject.optString("vertical");
        final Long id = subject.optLong("id");

        String cachedLink = id != 0 ? linkCache.get(id) : null;

        if (cachedLink != null) {
            try {
                openUrlInBrowser(context, cachedLink);
            } catch (Exception e) {
                ToastUtils.showToast(context, StringResources.getString(R.string.please_install_app, vertical));
            }

        } else {
            BranchHelper.createCraftItemLink(CraftType.find(vertical), subject, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    // Only a non-null url is cached and opened; when both url and error are null,
                    // nothing happens.
                    if (url != null) {
                        if (id != 0) {
                            linkCache.put(id, url);
                        }

                        try {
                            openUrlInBrowser(context, url);
                        } catch (Exception e) {
                            ToastUtils.showToast(context, StringResources.getString(R.string.please_install_app, vertical));
                        }

                    } else if (error != null) {
                        // Posting to MainThread.handler shows the toast on the main thread,
                        // whatever thread delivers the callback.
                        MainThread.handler.post(() -> ToastUtils.showToast(context, error.getMessage()));
                    }

                }
            });
        }
    }

    /**
     * Images only.
     */
    private static Intent defaultImagePickerIntent() {
        return createImagePickerIntent(true);
    }

    /**
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream, which
     * handleImagePickerResult needs in order to copy it. Video is offered only when photos is
     * false on KitKat or later, because EXTRA_MIME_TYPES is read from that release onward.
     */
    private static Intent createImagePickerIntent(boolean photos) {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.addCategory(Intent.CATEGORY_OPENABLE);

        if (photos || !DeviceUtils.isKitKatOrLater()) {
            getIntent.setType("image/*");

        } else {
            // The combined type string goes with EXTRA_MIME_TYPES, which carries the list of
            // accepted types.
            getIntent.setType("image/*, video/*");
            getIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        }

        // Wrapping the intent in a chooser lets the user pick the source app every time.
        return Intent.createChooser(getIntent, StringResources.getString(R.string.select_picture));
    }

    private static Intent createCameraIntent(Context context, Uri imageUri) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (DeviceUtils.requiresFileProvider()) {
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // EXTRA_OUTPUT tells the camera app where to write the full-size photo.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        return camera;
    }

    public static void sendEmail(Context context, String recipient, String subject, String body) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        // subject and body are URI-encoded, so "Hi there" becomes Hi%20there; recipient is
        // inserted as given and must already be valid in a mailto URI.
        emailIntent.setData(Uri.parse("mailto:" + recipient + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
        // ACTION_SENDTO with a mailto URI limits the choices to email apps.
        context.startActivity(Intent.createChooser(emailIntent, StringResources.getString(R.string.send_email)));
    }

    public static void sendSms(Context context, String recipient, String message) {
        Uri smsUri = Uri.parse("smsto:" + recipient);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // The sms_body extra pre-fills the message text.
        smsIntent.putExtra("sms_body", message);
        context.startActivity(smsIntent);
    }

    /**
     * setPackage targets a single messaging app directly; if it is not installed, the
     * ActivityNotFoundException is logged and shown as a toast.
     */
    public static void shareViaWhatsApp(Context context, String message) {
        try {
            Intent whatsappIntent = new Intent();

            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
            whatsappIntent.setType("text/plain");
            whatsappIntent.setPackage("com.whatsapp");

            context.startActivity(whatsappIntent);
        } catch (Exception e) {
            Logger.error("Error launching whatsapp", e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }

    }

    /**
     * Sends plain text to a single messaging package, together with a protocol version and the app
     * id extras; the app id is read from resources once and kept in facebookAppId.
     */
    public static void shareViaMessenger(Context context, String message) {
        try {
            if (facebookAppId == null) {
                facebookAppId = StringResources.getString(R.string.facebook_app_id);
            }

            Intent messengerIntent = new Intent(Intent.ACTION_SEND);
            messengerIntent.setPackage("com.facebook.orca");
            messengerIntent.setType("text/plain");
            messengerIntent.putExtra(Intent.EXTRA_TEXT, message);
            messengerIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
            messengerIntent.putExtra("com.facebook.orca.extra.APPLICATION_ID", facebookAppId);

            context.startActivity(messengerIntent);

        } catch (Exception e) {
            Logger.error("Error launching messenger", e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }
    }

    /**
     * Uses the share_with string as the chooser title.
     */
    public static void shareText(Context context, String text) {
        shareTextWithChooser(context, StringResources.getString(R.string.share_with), text);
    }

    public static void shareTextWithChooser(Context context, String title, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        // The chooser shows the app list every time instead of a remembered default.
        context.startActivity(Intent.createChooser(sendIntent, title));
    }

    /**
     * Routes by item type: craft_item goes through handleVerticalLink, collection_folder opens
     * CollectionItemsActivity, and any other type does nothing. item must not be null.
     */
    public static void openTypedItem(Fragment fragment, JSONObject item) {
        String type = item.optString("type");

        if (type.equals("craft_item")) {
            IntentLauncher.handleVerticalLink(fragment, item);

        } else if (type.equals("collection_folder")) {
            CollectionItemsActivity.start(fragment, item);
        }
    }

    /**
     * Uses the same routing as the fragment version.
     */
    public static void openTypedItem(Activity activity, JSONObject item) {
        String type = item.optString("type");

        if (type.equals("craft_item")) {
            IntentLauncher.handleVerticalLink(activity, item);

        } else if (type.equals("collection_folder")) {
            CollectionItemsActivity.start(activity, item);
        }
    }

    public static void openNewEditor(Activity activity, final String noteText) {
        // Passes a null item, fork set to true and offline id -1.
        openNewEditor(activity, null, true, -1, noteText);
    }

    public static void openCraftItem(final Activity activity, final JSONObject craftItem) {
        // Not a fork, and the offline id is -1.
        openCraftItem(activity, craftItem, false, -1L);
    }

    public static void openCraftItem(final Activity activity, final JSONObject craftItem,
                                     final boolean fork, final long offlineCraftId) {
        // No note text.
        openNewEditor(activity, craftItem, fork, offlineCraftId, null);
    }

    /**
     * Only a BaseActivity can put off the editor until the user is logged in through
     * runAfterLogin; any other activity is sent to signup instead. The int after offlineCraftId is
     * 1 when forking and 0 otherwise.
     */
    public static void openNewEditor(final Activity activity, final JSONObject craftItem,
                                     final boolean fork, final long offlineCraftId, final String noteText) {
        if (BaseActivity.class.isInstance(activity)) {
            ((BaseActivity) activity).runAfterLogin(new Runnable() {
                @Override
                public void run() {
                    NewEditorActivity.start(activity, craftItem, false, fork,
                            offlineCraftId, fork ? 1 : 0, noteText);
                }
            });

        } else {
            OnboardingSignupActivity.start(activity);
        }
    }

    /**
     * Broadcasts the file so the media scanner indexes it; a null context or a null file is
     * ignored.
     */
    public static void scanMediaFile(Context context, File file) {
        if (context != null && file != null) {
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Uri uri = Uri.parse(url.trim().startsWith("http") ? url : "http://" + url);
            context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));

        } catch (Exception e) {
            CrashReporter.logException(e);
            ToastUtils.showToast(context, e.getLocalizedMessage());
        }
    }

    /**
     * Opens a Custom Tab without the translate action; exceptions reach the caller, and the
     * callers in this class catch them and show a toast.
     */
    public static void openUrlInBrowser(Context context, String url) throws Exception {
        openUrlInCustomTab(context, url, null, null);
    }

    /**
     * Opens a URL in a Custom Tab
     *
     * @param source the language of the page, used for the translate action
     * @param target the language to translate the page to
     */
    public static void openUrlInCustomTab(Context context, String url, CraftLocale source, CraftLocale target) throws Exception {
        try {

            url = url.trim().startsWith("http") ? url : "http://" + url;
            Uri uri = Uri.parse(url);

            // These cached values must be set before createCustomTabsBuilder runs below, because
            // the builder reads coreDarkColor and backIcon.
            if (accentColor == 0) {
                accentColor = AppResources.getColor(R.color.accent);
            }

            if (coreDarkColor == 0) {
                coreDarkColor = AppResources.getColor(R.color.core_dark);
            }

            if (backIcon == null) {

                // Rendering the icon text into a bitmap needs a Context, so it happens on the
                // first call rather than at class load.
                backIcon = new TextIconDrawable(context, R.string.icon_arrow_left).toBitmap();
            }

            CustomTabsIntent.Builder builder = createCustomTabsBuilder(context);

            // When both languages are given, a translate action is added to the tab
            if (source != null && target != null) {
                if (translateIcon == null) {
                    translateIcon = new TextIconDrawable(context, R.string.icon_translate).toBitmap();
                }

                // A second builder gives a Custom Tabs intent whose data is replaced with the
                // translation URL, so the translated page also opens in a styled tab.
                Intent translateIntent = createCustomTabsBuilder(context).build().intent;
                // Language names are shown in their own language and capitalized, so Portuguese
                // becomes "Português".
                String targetLanguage = StringUtils.capitalizeFirst(target.getLocale().getDisplayLanguage(target.getLocale()));
                String menuTitle = StringResources.getString(R.string.translate_from_to,
                        StringUtils.capitalizeFirst(source.getLocale().getDisplayLanguage(source.getLocale())),
                        targetLanguage);

                // Example: source "en", target "pt" gives "...translate?hl=pt&sl=en&u=" followed
                // by the page URL, encoded.
                translateIntent.setData(Uri.parse("https://translate.google.com.br/translate?hl=" + target.getLocale().getLanguage()
                        + "&sl=" + source.getLocale().getLanguage() + "&u=" + Uri.encode(url)));

                // The menu item and the action button both open translateIntent with request code
                // 0. PendingIntent matching compares the intent's data, so each page URL gets its
                // own PendingIntent.
                builder.addMenuItem(menuTitle,
                        PendingIntent.getActivity(context, 0, translateIntent, 0));
                builder.setActionButton(translateIcon, menuTitle,
                        PendingIntent.getActivity(context, 0, translateIntent, 0));
            }

            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, uri);

        } catch (Exception e) {
            // The failure is reported and then rethrown, so callers such as resolveVerticalLink
            // can show their own fallback toast.
            CrashReporter.logException(e);
            throw e;
        }
    }

    /**
     * Helper method to centralize the customization of the Custom Tabs Intent
     *
     * @return a new Builder
     */
    public static CustomTabsIntent.Builder createCustomTabsBuilder(Context context) {
        // Reads coreDarkColor and backIcon as they are at call time, so call it only after
        // openUrlInCustomTab has set them.
        return new CustomTabsIntent.Builder()
                .setStartAnimations(context, R.anim.push_in, R.anim.scale_out)
                .setExitAnimations(context, R.anim.scale_in, R.anim.push_out)
                .setToolbarColor(Color.WHITE)
                .setSecondaryToolbarColor(coreDarkColor)
                .setCloseButtonIcon(backIcon)
                .addDefaultShareMenuItem();
    }

    public static void openItemDetails(final Context context, final JSONObject item) {
        // No callback is notified.
        openItemDetails(context, item, null);
    }

    /**
     * Any type other than craft_item is treated as a link: its preview is fetched by id and opened
     * through openAttachment. Craft items are loaded by id through openCraftItem, and an id of 0
     * or less, including a missing one, does nothing and never calls the callback.
     */
    public static void openItemDetails(final Context context, final JSONObject item, final ApiCallback callback) {
        String type = item.optString("type");

        if (! "craft_item".equals(type)) {
            LinkPreviewCache.fetchLinkPreview(item.optString("id"), new LinkPreviewCache.PreviewCallback() {
                @Override
                public void onResult(JSONObject linkPreview, boolean fromCache, ApiFailure failure) {
                    if (failure != null) {
                        ToastUtils.showErrorToast(context, failure);
                        if (callback != null) {
                            // The callback gets null instead of an ApiResponse on both error and
                            // success, because no API response exists on this path.
                            callback.onError(null);
                        }
                    } else {
                        openAttachment(context, linkPreview, item.optString("type"));
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                }
            });

        } else {
            long id = item.optLong("id", 0);
            if (id > 0) {
                openCraftItem(context, id, callback);
            }
        }
    }

    /**
     * shouldOpenPreview defaults to true, and in that case only link items open
     * AttachmentPreviewActivity while other types do nothing. When it is false, the item's url
     * opens in a Custom Tab, and failures are reported and shown as a toast.
     */
    public static void openAttachment(Context context, JSONObject item, String type) {
        if (item != null) {
            if (item.optBoolean("shouldOpenPreview", true)) {
                if ("link".equals(type)) {
                    AttachmentPreviewActivity.open(context, item, type);
                }

            } else {
                try {
                    openUrlInBrowser(context, item.optString("url", ""));

                } catch (Exception e) {
                    CrashReporter.logException(e);
                    ToastUtils.showToast(context.getApplicationContext(), e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Handle the result from the Picker selector from the Gallery
     *
     * @param requestCode the request code passed to the launch selector
     * @param resultCode  the result code from the result
     * @param data        the result intent carrying the URI of the image/file
     * @return true if the request code belongs to the picker
     */
    @SneakyThrows
    public static boolean handleImagePickerResult(Context context, int requestCode, int resultCode, Intent data, ImagePickerCallback callback) {
        // Returns false only for request codes other than 1000, so callers can try other result
        // handlers. A RESULT_OK with no data URI still counts as handled, without any callback.
        boolean handled = true;

        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI of the selected file
                    if (data != null && data.getData() != null) {
                        final Uri uri = data.getData();
                        FileOutputStream out = null;
                        InputStream in = null;

                        boolean isVideo = false;

                        String mime = data.getType();
                        try {
                            // The file counts as video when the returned MIME type starts with
                            // video/ or the URI's last path segment contains "video". If that
                            // segment is null, the exception is logged and the file is treated as
                            // an image.
                            isVideo = mime != null && mime.startsWith("video/") || uri.getLastPathSegment().toLowerCase().contains("video");
                            if (mime == null && !isVideo) {

                                // Only when the intent has no type and the name gave no hint is
                                // the content probed, so MediaMetadataRetriever reads the MIME
                                // type from the data itself.
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(context, uri);
                                String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                                isVideo = mimeType != null && mimeType.startsWith("video/");
                            }
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }

                        try {
                            in = context.getContentResolver().openInputStream(uri);
                            // Videos are copied to an mp4 file and everything else to an image
                            // file from StorageUtils, so callers get a local File whatever
                            // provider the URI came from.
                            final File outputFile;
                            if (isVideo) {
                                outputFile = StorageUtils.getVideoFile(context, "mp4");
                            } else {
                                outputFile = StorageUtils.getImageFile(context);
                            }

                            out = new FileOutputStream(outputFile);

                            // Copies in 4096-byte chunks.
                            StreamUtils.copyStream(in, out, 4096);

                            if (outputFile != null) {
                                if (callback != null) {
                                    callback.onImageSelected(Uri.fromFile(outputFile), outputFile, isVideo);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onError(new Exception(StringResources.getString(R.string.gallery_image_select_error)));
                                }
                            }

                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        } finally {
                            // Both streams are closed on every path, including when opening or
                            // copying failed.
                            StorageUtils.closeQuietly(in);
                            StorageUtils.closeQuietly(out);
                        }
                    }

                } else {
                    //User cancelled the picker
                    if (callback != null) {
                        // Any result code other than RESULT_OK, including RESULT_CANCELED, is
                        // reported as a cancel.
                        callback.onCancelled();
                    }
                }
                break;

            default:
                // Other request codes are left to the caller.
                handled = false;
        }

        return handled;
    }

    /**
     * Opens a specific craft item
     *
     * @param id the id of the craft item
     */
    public static void openCraftItem(Context context, long id) {
        // Loads without a callback.
        openCraftItem(context, id, null);
    }

    /**
     * Loads a specific craft item and opens it
     *
     * @param id the id of the craft item
     */
    public static void openCraftItem(final Context context, final long id, final ApiCallback callback) {

        // The loading dialog is shown only when a BaseActivity can be found from context;
        // cancelling the dialog cancels the request.
        final BaseActivity activity = ContextUtils.findBaseActivity(context);
        // getUnsecured builds the request with id and refreshCache as parameters.
        final ApiCall call = ApiHelper.getUnsecured("/api/item/get-by-item.json",
                "id", id, "refreshCache", "true");

        final WeakReference<BaseActivity> reference;
        if (activity != null) {
            activity.showLoadingDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    call.cancel();
                }
            });
            // Only a weak reference is kept in the callback, so a pending request does not hold a
            // finished activity in memory; the dialog is hidden only if the activity still exists.
            reference = new WeakReference<>(activity);
        } else {
            reference = null;
        }

        call.enqueue(new ContextApiCallback(context, true) {

            void hideLoading() {
                if (reference != null) {
                    BaseActivity activity = reference.get();
                    if (activity != null) {
                        activity.hideLoadingDialog();
                    }
                }
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // The loaded item goes through handleVerticalLink, so a cooking item opens in
                // CraftItemTabActivity and others in their vertical's app, before the dialog is
                // hidden.
                handleVerticalLink(context, response.getResult());
                hideLoading();

                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(ApiResponse response) {
                // The dialog is hidden on failure as well as on success.
                hideLoading();

                if (callback != null) {
                    callback.onError(response);
                }
            }

            @Override
            public void onStart(ApiRequest request) {
                // Only forwards to the callback, since the dialog was already shown before
                // enqueue.
                if (callback != null) {
                    callback.onStart(request);
                }
            }
        });
    }

    public static void openUserProfile(Context context, JSONObject user, int targetTab, View profileImage) {
        // Uses the "projects" tab name by default.
        openUserProfile(context, user, targetTab, profileImage, "projects");
    }

    /**
     * context must be an Activity; otherwise the cast fails, the exception is only reported, and
     * nothing opens. With a profileImage, the picture becomes a shared element named by
     * profileTransitionName, and system bars are left out of the fade on devices that support
     * transitions.
     */
    public static void openUserProfile(Context context, JSONObject user, int targetTab, View profileImage, String tabName) {
        try {
            Activity activity = (Activity) context;
            ActivityOptionsCompat options = null;

            if (profileImage != null) {
                if (profileTransitionName == null) {
                    profileTransitionName = StringResources.getString(R.string.transition_profile_picture);
                }

                if (DeviceUtils.supportsTransitions()) {
                    TransitionUtils.excludeSystemBarsFromTransition(activity, new android.transition.Fade(), LinearLayout.class);
                }

                options = TransitionUtils.makeSharedElementOptions(activity, android.support.v4.util.Pair.create(profileImage, profileTransitionName));
            }

            UserProfileActivity.startWithOptions(activity, user, tabName, targetTab, options);

        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Uses the language tag of the given locale, for example pt-BR for Portuguese in Brazil, or
     * the device default when locale or its Locale is null. The result comes back with request
     * code 1017 to parent, which must be an Activity or a Fragment; any other parent starts
     * nothing. A failed start, such as no recognizer being installed, shows a toast when context
     * is non-null.
     */
    public static void startSpeechRecognition(Context context, Object parent, CraftLocale locale) {
        Locale speechLocale;
        if (locale != null) {
            if (locale.getLocale() == null) {
                speechLocale = Locale.getDefault();
            } else {
                speechLocale = locale.getLocale();
            }
        } else {
            speechLocale = Locale.getDefault();
        }

        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLocale.toLanguageTag());
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speech.putExtra(RecognizerIntent.EXTRA_PROMPT, StringResources.getString(R.string.speech_to_text_prompt_msg));

        try {

            if (parent instanceof Activity) {
                ((Activity) parent).startActivityForResult(speech, 1017);

            } else if (parent instanceof Fragment) {
                ((Fragment) parent).startActivityForResult(speech, 1017);
            }

        } catch (Exception e) {
            if (context != null) {
                ToastUtils.showToast(context.getApplicationContext(), "Sorry! Speech recognition is not supported in this device.");
            }
        }
    }


    /**
     * Ignores anything that is not a search_query subject. Cooking queries run in this app's
     * SearchResultsActivity, and other verticals launch their own app with request code 1029, with
     * the same install dialog and link fallback as handleVerticalLink.
     */
    public static void openSearchQuery(final Activity activity, final JSONObject searchQuery) {
        if (searchQuery != null && "search_query".equals(searchQuery.optString("type"))) {
            final String query = searchQuery.optString("query");
            final String vertical = searchQuery.optString("vertical");

            if (vertical != null) {
                try {
                    if ("cooking".equals(vertical)) {
                        SearchResultsActivity.startSearch(activity, query);

                    } else {
                        openVerticalAppForResult(activity, vertical, searchQuery);
                    }

                } catch (ActivityNotFoundException e) {
                    showLaunchVerticalDialog(activity, vertical, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resolveVerticalLink(activity, searchQuery);
                        }
                    });

                } catch (Exception e) {
                    ToastUtils.showToast(activity, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Receives the outcome of handleImagePickerResult: a local copy of the picked file, an error,
     * or a cancel. A RESULT_OK without data triggers none of these.
     */
    public interface ImagePickerCallback {
        /**
         * image is the file URI of imageFile, the local copy; video tells whether it was stored as
         * a video or an image file.
         */
        public void onImageSelected(Uri image, File imageFile, boolean video);

        public void onError(Exception e);

        public void onCancelled();

    }
}

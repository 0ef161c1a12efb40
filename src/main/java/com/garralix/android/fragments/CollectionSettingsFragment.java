/*
 * Shows and edits the settings of one collection held as a JSON object: a 16:9 cover image grid,
 * the member list with roles, rename, invite, and a delete or leave button. onCreate reads the
 * collection from the arguments and onCreateView builds every view only when it is present, so
 * later callbacks rely on that JSON being non-null. The collection object is shared state: a
 * rename result writes its "name", and each access update replaces its "accessList" and redraws
 * the member adapter from it. Member actions, delete and leave each queue an API request, and
 * their callbacks check that the host activity is still alive before touching it.
 */
package com.garralix.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.CollectionNameEditActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.SingleItemAdapter;
import com.garralix.android.views.cards.CollectionUserHolder;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.TextIconDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionSettingsFragment extends BaseFragment {

    /**
     * Request codes for screens this fragment may start; onActivityResult tells the returning
     * screen apart by these values.
     */
    private static final int ADD_USER_REQUEST_CODE = 1005;
    private static final int EDIT_COLLECTION_REQUEST_CODE = 1003;
    /**
     * Result code set on the host activity after a delete or leave, distinct from the standard OK
     * (-1) and canceled (0) codes.
     */
    private static final int COLLECTION_DELETED = 6667;
    private Long collectionId;
    /**
     * Shared JSON for the collection, updated in place after a rename or access change, so later
     * edit screens and dialogs see current values.
     */
    private JSONObject collection;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private ImageViewGrid coverPhoto;
    private int screenWidth;
    /**
     * Cover height derived from the screen width in onCreateView, also passed to the image grid so
     * images load at the drawn size.
     */
    private int coverHeight;
    private SingleItemAdapter usersAdapter;
    private RecyclerView usersRecyclerView;
    private LoadingOverlay loadingIndicator;
    private IconTextView addUserIcon;
    private IconTextView editIcon;

    /**
     * Two copies of the up arrow whose colors are swapped as the app bar collapses, so the arrow
     * stays visible over the dark cover and the light bar.
     */
    private TextIconDrawable whiteUpIndicator;
    private TextIconDrawable blackUpIndicator;
    /**
     * True only when the signed-in user's access entry carries the admin bit; decides whether the
     * bottom button deletes the collection or leaves it.
     */
    private boolean isAdmin = false;

    /**
     * With a null collection no arguments are set, so onCreate leaves collection null and
     * onCreateView returns the bare layout with nothing bound.
     */
    public static CollectionSettingsFragment newInstance(JSONObject collection) {
        CollectionSettingsFragment fragment = new CollectionSettingsFragment();
        if (collection != null) {
            Bundle bundle = new Bundle(1);
            IntentCache.putCollectionInBundle(bundle, collection);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    public CollectionSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Arguments are absent when newInstance got null, which leaves both fields null.
        if (getArguments() != null) {
            collectionId = getArguments().getLong("collectionId");
            collection = IntentCache.getCollectionFromBundle(getArguments());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_collection_settings, null);

        // Every view lookup and listener below depends on the collection, so without it the screen
        // stays empty and toolbar stays null.
        if (collection != null) {
            loadingIndicator = new LoadingOverlay(getActivity());
            appBarLayout = (AppBarLayout) layout.findViewById(R.id.app_bar_layout);
            collapsingToolbarLayout = (CollapsingToolbarLayout) layout.findViewById(R.id.collapsing_toolbar_layout);
            toolbar = (Toolbar) layout.findViewById(R.id.toolbar);
            editIcon = (IconTextView) layout.findViewById(R.id.toolbar_icon_edit);
            addUserIcon = (IconTextView) layout.findViewById(R.id.toolbar_icon_user_add);
            coverPhoto = (ImageViewGrid) layout.findViewById(R.id.cover_photo);
            coverPhoto.setMask(R.color.transparent_black_60);
            DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(getContext());
            screenWidth = displayMetrics.widthPixels;
            // Height is width divided by 16/9, e.g. a 720 px wide screen gives a 405 px cover.
            coverHeight = Math.round(screenWidth / (16f / 9f));
            coverPhoto.getLayoutParams().height = coverHeight;
            JSONArray coverPhotos = collection.optJSONArray("coverMedias");
            // Images are set only when the cover list exists and is non-empty; otherwise the grid
            // keeps its masked empty look at the computed height.
            if (coverPhotos != null && coverPhotos.length() > 0) {
                coverPhoto.setImages(coverPhotos, screenWidth, coverHeight);
            }
            
            editIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the shared collection object, which is why onActivityResult writes
                    // the new name back into it.
                    CollectionNameEditActivity.start(CollectionSettingsFragment.this, EDIT_COLLECTION_REQUEST_CODE, collection);
                }
            });

            layout.findViewById(R.id.text_view_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The invite text and the add-user icon below run the same share action.
                    CollectionFolderCache.shareCollectionInvite(getActivity(), collection);
                }
            });

            addUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CollectionFolderCache.shareCollectionInvite(getActivity(), collection);
                }
            });
            
            usersRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view_users);
            // Turned off so the member list scrolls together with the collapsing layout rather
            // than on its own.
            usersRecyclerView.setNestedScrollingEnabled(false);
            // Labels are read once here and captured by the click listener instead of being looked
            // up on every tap.
            final String giveAdminLabel = StringResources.getString(R.string.give_admin_access);
            final String removeAdminLabel = StringResources.getString(R.string.remove_admin_access);
            final String removeLabel = StringResources.getString(R.string.remove);
            final String viewProfileLabel = StringResources.getString(R.string.view_profile);
            usersAdapter = new SingleItemAdapter(usersRecyclerView);
            usersAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(final JSONObject item, int position, RecyclerView.ViewHolder holder) {
                    final int roles = item.optInt("roles");
                    // The owner row opens no dialog, so the owner's access cannot be changed from
                    // this screen.
                    boolean isOwner = (roles & AccessRoles.OWNER) == AccessRoles.OWNER;
                    if (!isOwner) {
                        //Show dialog with all options (ie. give admin access, remove user)
                        final CustomImageView avatarView = ((CollectionUserHolder) holder).getAvatarView();
                        final Long userId = item.optJSONObject("user").optLong("id");
                        // The current admin bit picks both the dialog label and the target role:
                        // an admin is set back to member, anyone else is raised to admin.
                        final boolean wasAdminRole = (roles & AccessRoles.ADMIN) == AccessRoles.ADMIN;
                        String setAccess = wasAdminRole ? removeAdminLabel : giveAdminLabel;
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indices follow the label order passed to showItemsDialog: 0 view
                                // profile, 1 change admin access, 2 remove.
                                switch (which) {
                                    case 0:
                                        // View profile
                                        IntentLauncher.openUserProfile(getActivity(), item.optJSONObject("user"),
                                                avatarView.getLayoutParams().width, avatarView);
                                        break;
                                    // Granting admin needs a confirmation dialog first; taking it
                                    // away is sent at once.
                                    case 1:
                                        // Set/Remove admin access
                                        int role = wasAdminRole ? AccessRoles.MEMBER : AccessRoles.ADMIN;
                                        // Confirm first when granting admin access
                                        if (role == AccessRoles.ADMIN ) {
                                            // updateAccess runs only from the confirm listener, so
                                            // dismissing the dialog sends nothing.
                                            DialogHelper.showConfirmResource(CollectionSettingsFragment.this.getActivity(),
                                                    R.string.set_admin_confirmation_message,new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    updateAccess(userId, role);
                                                }
                                            });
                                        } else {
                                            updateAccess(userId, role);
                                        }
                                        break;
                                    // -1 is the marker updateAccess reads as removal, sending the
                                    // request without a roles value.
                                    case 2:
                                        // Remove user
                                        updateAccess(userId, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // No title is given; the middle label changes with the member's current
                        // role.
                        DialogHelper.showItemsDialog(getContext(), null, onClickListener, viewProfileLabel, setAccess, removeLabel);
                    }
                }
            });

            // Show all users with access
            List<JSONObject> users = JsonUtils.toObjectList(collection.optJSONArray("accessList"));
            // When the list is null nothing is bound and isAdmin keeps its false default, so the
            // button offers leaving.
            if (users != null) {
                setAccessList(users);

                // Determine if the current user has admin access
                for (JSONObject object : users) {
                    if (object != null) {
                        JSONObject memberUser = object.optJSONObject("user");
                        JSONObject user = SessionManager.getInstance().getUser();
                        // Matches the session user to an access entry by id; the loop stops at the
                        // first match, and if none is found isAdmin stays false.
                        if (memberUser != null && user != null && memberUser.optInt("id") == user.optInt("id")) {
                            int roles = object.optInt("roles");
                            // Both bits of the flag test must be set, so a roles value holding
                            // other bits without the admin bit counts as non-admin.
                            isAdmin = (roles & AccessRoles.ADMIN) == AccessRoles.ADMIN;
                            break;
                        }
                    }
                }
            }

            // Update delete button label and bind
            Button deleteButton = (Button) layout.findViewById(R.id.btn_delete);
            // The label is chosen once here from isAdmin; the confirm callback reads the same flag
            // to pick the request.
            if (isAdmin) {
                deleteButton.setText(R.string.delete_collection);
            }
            else {
                deleteButton.setText(R.string.leave_collection);
            }
            deleteButton.setOnClickListener(v -> {
                // Nothing is sent unless the user confirms.
                DialogHelper.showConfirmResource(getContext(), R.string.are_you_sure, (dialog, which) -> {
                    if (isAdmin) {
                        deleteCollection();
                    }
                    else {
                        leaveCollection();
                    }
                });
            });

            // Scroll distance, in pixels, after which icons turn black; 120 dp is 240 px on a
            // density-2 screen.
            int fadeInDistance = DisplayUtils.dpToPx(getContext(), 120);
            final int whiteColor = AppResources.getColor(R.color.white);
            final int blackColor = AppResources.getColor(R.color.core_black);
            // Arrow direction follows the locale so it points back in right-to-left layouts too.
            whiteUpIndicator = TextIconDrawable.createArrowIcon(getActivity(), isLocaleRtl()).setColor(whiteColor);
            blackUpIndicator = TextIconDrawable.createArrowIcon(getActivity(), isLocaleRtl()).setColor(blackColor);

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The action bar is fetched on each offset change; null is checked before the
                    // arrow is replaced.
                    ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

                    // verticalOffset goes negative as the bar collapses, so its absolute value is
                    // the distance scrolled; at or past the threshold the icons switch to black
                    // over the collapsed bar.
                    if (Math.abs(verticalOffset) >= fadeInDistance) {
                        editIcon.setTextColor(blackColor);
                        addUserIcon.setTextColor(blackColor);
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(blackUpIndicator);
                        }
                    } else {
                        editIcon.setTextColor(whiteColor);
                        addUserIcon.setTextColor(whiteColor);
                        if (actionBar != null) {
                            actionBar.setHomeAsUpIndicator(whiteUpIndicator);
                        }
                    }
                }
            });
        }
        return layout;
    }

    private void setAccessList(List<JSONObject> users) {
        // The empty view is shown only for a zero-size list, and the whole list is redrawn rather
        // than single rows.
        usersAdapter.setShowEmptyView(users.size() == 0);
        usersAdapter.setItems(users);
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // toolbar is non-null only when onCreateView bound a collection, so this check also guards
        // the collection read for the title.
        if (getActivity() instanceof BaseActivity && toolbar != null) {
            ((BaseActivity) getActivity()).setupToolbarWithTitle(toolbar, collection.optString("name"), true);
            ((BaseActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(whiteUpIndicator);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful rename stores the new name, updates both toolbar titles, then broadcasts so
        // other collection lists refresh.
        if (requestCode == EDIT_COLLECTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            try {
                String name = data.getStringExtra("name");
                // Storing the new name in collection means a later edit screen opens with it,
                // since the same object is passed to CollectionNameEditActivity.start.
                collection.put("name", name);
                updateTitle(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BroadcastManagerHelper.triggerCollectionsUpdate(getActivity());
        }
        else if (requestCode == ADD_USER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing user id extra reads as -1; the chosen user is then added with the member
            // role.
            Long userId = data.getLongExtra("UserSearchActivity.USER_ID", -1L);
            updateAccess(userId, AccessRoles.MEMBER);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateTitle(String title) {
        // The title is set only while the host is an AppCompatActivity that is not finishing and
        // has an action bar, covering both the collapsing title and the bar title.
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof AppCompatActivity &&
                ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            collapsingToolbarLayout.setTitle(title);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Sends the delete request with the collection id; on success the collections refresh, the
     * host gets COLLECTION_DELETED and closes.
     */
    private void deleteCollection() {
        loadingIndicator.show();
        ApiHelper.getUnsecured("/api/secure/collection/folder/delete.json",
                "folderId", collectionId).enqueue(new ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                // Callbacks can arrive after the user has left, so the activity is checked before
                // it is used.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ApiService.startRefreshCollections(getActivity());
                    getActivity().setResult(COLLECTION_DELETED);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(ApiResponse response) {
                // An error dialog appears only when the response carries a failure; otherwise the
                // request fails silently.
                if (response.getFailure() != null) {
                    DialogHelper.showResponseError(CollectionSettingsFragment.this.getContext(), response.getFailure());
                }
            }

            @Override
            public void onStart(ApiRequest request) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loadingIndicator.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as deleteCollection but against the leave endpoint, ending with the same result
     * code so callers treat leaving like deleting.
     */
    private void leaveCollection() {
        loadingIndicator.show();
        ApiHelper.getUnsecured("/api/secure/collection/folder/leave.json",
                "folderId", collectionId).enqueue(new ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ApiService.startRefreshCollections(getActivity());
                    getActivity().setResult(COLLECTION_DELETED);
                    getActivity().finish();
                }
            }

            @Override
            public void onError(ApiResponse response) {
                if (response.getFailure() != null) {
                    DialogHelper.showResponseError(CollectionSettingsFragment.this.getContext(), response.getFailure());
                }
            }

            @Override
            public void onStart(ApiRequest request) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    loadingIndicator.dismiss();
                }
            }
        });
    }

    /**
     * Sends an access change for one user: a role value sets that role, -1 removes the user. The
     * server reply's access list then replaces the local one.
     */
    private void updateAccess(Long userId, int roles) {
        Object[] params;
        // -1 removes the user's access
        if (roles != -1) {
            // Parameters alternate name and value; removal simply omits the roles pair.
            params = new Object[] { "folderId", collectionId, "userId", userId, "roles", Integer.valueOf(roles) };
        }
        else {
            params = new Object[] { "folderId", collectionId, "userId", userId };
        }
        ApiHelper.getUnsecured("/api/secure/collection/folder/update-access.json", params)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        try {
                            JSONObject result = response.getResult();
                            if (result != null) {
                                // The collection keeps the returned array so that it and the
                                // member list show the same state.
                                JSONArray array = result.optJSONArray("accessList");
                                collection.put("accessList", array);
                                ArrayList<JSONObject> users = JsonUtils.toObjectList(array);
                                // The adapter is rebuilt from the server list instead of patching
                                // the tapped row, so changes made elsewhere also show.
                                setAccessList(users);
                            }
                        }
                        catch (Exception e) {}
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        if (response.getFailure() != null) {
                            // As with delete and leave, only responses with a failure show an
                            // error dialog.
                            DialogHelper.showResponseError(getContext(), response.getFailure());
                        }
                    }

                    @Override
                    public void onStart(ApiRequest request) {
                    }
                });
    }
}

package com.garralix.android.common;

/**
 * App-wide constants: the collection access roles, keys and types shared with the server, feature
 * switches and a few fixed sizes and durations.
 */
public class AccessRoles {

    /**
     * Collection roles are bit flags, and each role holds the bits of the ones below it, so a test
     * like (roles & ADMIN) == ADMIN also passes for the owner.
     */
    public static final Integer MEMBER = 1;
    public static final Integer ADMIN = 3;
    public static final Integer OWNER = 7;

    /**
     * A request parameter naming a timeout in milliseconds; ApiCall aborts the call with a timeout
     * error when no answer came in that time.
     */
    public static final String TIMEOUT_PARAM = "timeout";

    /**
     * Role of private-message notifications, also the notification type the server sends for them.
     */
    public static final String PRIVATE_MESSAGE_TYPE = "pm";

    /**
     * Notification collapse keys start with these.
     */
    public static final String statsKey = "stats";
    public static final String followKey = "follow";

    /**
     * The reaction that counts as a like.
     */
    public static final String likeKey = "like";

    /**
     * Types of the filters of a video project.
     */
    public static final String VENUE_FILTER = "venue";
    public static final String SHADER_FILTER = "shader";

    /**
     * Media in the app's own resources, played like local files.
     */
    public static final String RESOURCE_SCHEME = "android.resource://";

    /**
     * Hosts of the app shortcuts' links.
     */
    public static final String searchShortcutHost = "open-search";
    public static final String editorShortcutHost = "open-editor";

    public static final boolean homeTabsEnabled = true;
    public static final boolean scrollAnimationEnabled = true;
    public static final boolean feedScrollEnabled = true;
    public static final boolean collapsingHeader = true;
    public static final boolean gifsDisabled = false;
    /**
     * Turns animations off on every device when set.
     */
    public static final boolean restricted = false;

    /**
     * Milliseconds.
     */
    public static final int animDuration = 200;
    public static final int HIDE_DELAY = 3000;

    /**
     * Pixels. Recorded video frames are scaled to videoWidth x videoHeight; previews taller than
     * scaledVideoHeight by 200 or more are scaled down to it.
     */
    public static final int MAX_IMAGE_HEIGHT = 2048;
    public static final int videoWidth = 640;
    public static final int videoHeight = 480;
    public static final int scaledVideoHeight = 480;
}

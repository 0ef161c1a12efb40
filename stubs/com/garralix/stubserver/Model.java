// Part of the stand-in for the app's own API server (which can't be had here): the records the
// server keeps in memory.
package com.garralix.stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records of the stand-in API server. Store keeps them and turns them into the JSON shapes the
 * app reads; the fields are the server's own, not what the app sees.
 */
public class Model {

    /** A member, with the password and profile fields the sign-up and profile screens send. */
    public static class User {
        public long id;
        public String username;
        public String name;
        public String email;
        public String password;
        public String gender = "";
        public String timezone = "";
        public String location = "";
        public String about = "";
        public String instagramLink = "";
        public String youtubeLink = "";
        public String personalLink = "";
        public String languageTag = "en-US";
        public Long avatarMediaId;
        public Long backgroundMediaId;
        public long created;
        /** 2 for members; 4 and up for staff, who may delete any comment. */
        public int roles = 2;
        public final Set<String> emailSubscriptions = new LinkedHashSet<>();
    }

    /** An uploaded photo, video or sound, served back at its url. */
    public static class Media {
        public long id;
        public long userId;
        public byte[] bytes;
        public String contentType;
        public int width;
        public int height;
        public double duration;
        public boolean video;
        public boolean gif;
        public long created;
    }

    /**
     * One language version of a craft. Versions of one craft share rootId; the first version's id
     * is the rootId. published is 0 for a draft.
     */
    public static class Craft {
        public long id;
        public long rootId;
        public long authorId;
        public String languageTag = "en-US";
        public String title = "";
        public String subtitle = "";
        public String description = "";
        public String vertical = "cooking";
        public String translatedFrom;
        public String aii;
        public JSONObject verticalDetail = new JSONObject();
        public JSONObject experience;
        public Long coverMediaId;
        public boolean external;
        public JSONObject externalLink;
        public long created;
        public long lastUpdated;
        public long published;
        public int viewCount;
    }

    /** A collection: folderType 2 for favourite boards, 4 for personal ones. */
    public static class Folder {
        public long id;
        public long ownerId;
        public String name;
        public int folderType;
        public long created;
        public long lastUpdated;
        /** Member id to role bits (1 member, 3 admin, 7 owner), in joining order. */
        public final Map<Long, Integer> access = new LinkedHashMap<>();
        public final List<Entry> entries = new ArrayList<>();
    }

    /** A craft saved in a collection. */
    public static class Entry {
        public long id;
        public long folderId;
        public long rootId;
        public long userId;
        public long created;
        public Long threadId;
    }

    public static class Forum {
        public long id;
        public String title;
        public String description = "";
        public String languageTag = "en-US";
        public String vertical = "cooking";
        public long created;
    }

    /**
     * A discussion: in a forum, about a subject (a craft or a collection item), or private between
     * its members.
     */
    public static class Thread {
        public long id;
        public long forumId;
        public long userId;
        public String title = "";
        public String message = "";
        public String languageTag = "en-US";
        public long created;
        public long lastCommented;
        public boolean isPrivate;
        public boolean deleted;
        public int viewCount;
        public int flags;
        public String subjectType;
        public long subjectId;
        public final Set<Long> members = new LinkedHashSet<>();
        public final List<Long> mediaIds = new ArrayList<>();
    }

    public static class Comment {
        public long id;
        public long threadId;
        public long parentId;
        public long userId;
        public String message = "";
        public String language = "en-US";
        public long created;
        public long lastUpdated;
        public boolean deleted;
        public int flags;
        public final List<Long> mediaIds = new ArrayList<>();
        public final List<Long> attachmentIds = new ArrayList<>();
        public final Map<String, String> translations = new LinkedHashMap<>();
    }

    /** A web link met in a comment or imported, with what its page says about itself. */
    public static class Link {
        public long id;
        public String url;
        public String title;
        public String description = "";
        public String imageUrl = "";
        public boolean fetched;
    }

    public static class Reaction {
        public long id;
        public long userId;
        /** "craft_item_root" (id is the rootId), "forum_comment", "forum_thread" ... */
        public String subjectType;
        public long subjectId;
        public String reaction;
        public long created;
    }

    /** userId follows a subject: a user (subjectId is the user id) or a search query. */
    public static class Follow {
        public long userId;
        public String type;
        public String subjectId;
        public long created;
    }

    public static class Notification {
        public long id;
        public long userId;
        public String type;
        public String collapseKey;
        public String title;
        public String message;
        public Long fromUserId;
        public String subjectType;
        public long subjectId;
        public long created;
        public long read;
    }
}

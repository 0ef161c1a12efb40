// Part of the stand-in for the app's own API server (which can't be had here): the data it keeps in
// memory, its starting data (seed.json), and the JSON shapes the app reads.
package com.garralix.stubserver;

import com.garralix.stubserver.Model.Comment;
import com.garralix.stubserver.Model.Craft;
import com.garralix.stubserver.Model.Entry;
import com.garralix.stubserver.Model.Folder;
import com.garralix.stubserver.Model.Follow;
import com.garralix.stubserver.Model.Forum;
import com.garralix.stubserver.Model.Link;
import com.garralix.stubserver.Model.Media;
import com.garralix.stubserver.Model.Notification;
import com.garralix.stubserver.Model.Reaction;
import com.garralix.stubserver.Model.Thread;
import com.garralix.stubserver.Model.User;
import com.garralix.stubserver.StubServer.Req;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Everything the stand-in API server knows, in memory: members and their sessions, crafts and their
 * versions, uploads, collections, forums, threads and comments, reactions, follows and
 * notifications. Callers hold the Store's lock while they use it (StubServer answers one call at a
 * time). The *Json methods give the objects in the shapes the app's screens read.
 */
public class Store {

    /** The server's own address; media urls are built on it. */
    String baseUrl = "http://127.0.0.1";
    private long nextId = 1000;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    /** Member id to the last time one of their sessions made a call. */
    final Map<Long, Long> lastSeen = new HashMap<>();
    /** Tokens of the sign-in stand-ins (Facebook, Google) to the member they belong to. */
    final Map<String, Long> socialLinks = new HashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    /** The onboarding screens' background video, /m/ve/CRAFT-onboarding.mp4, and the clip of every craft's video. */
    Media onboardingVideo;
    final Map<Long, Craft> crafts = new LinkedHashMap<>();
    /** rootId to the id of the craft's comment thread. */
    final Map<Long, Long> craftThreads = new HashMap<>();
    final Map<Long, Folder> folders = new LinkedHashMap<>();
    final Map<String, Long> invites = new HashMap<>();
    /** user id to the crafts (rootIds) they opened from a collection, with the time. */
    final Map<Long, LinkedHashMap<Long, Long>> opened = new HashMap<>();
    final Map<Long, Forum> forums = new LinkedHashMap<>();
    final Map<Long, Thread> threads = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Link> links = new LinkedHashMap<>();
    final List<Reaction> reactions = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    /** "forum:id:user" and "thread:id:user" for subscriptions. */
    final Set<String> subscriptions = new LinkedHashSet<>();
    /** "thread:user" to when the user last viewed the thread. */
    final Map<String, Long> threadViews = new HashMap<>();
    /** rootId to day (yyyyMMdd) to {views, reactions}. */
    final Map<Long, TreeMap<String, int[]>> stats = new HashMap<>();
    /** Searched queries to how often they were searched, seeded with the top queries. */
    final Map<String, Integer> queryCounts = new LinkedHashMap<>();
    final Map<String, JSONObject> queryInfo = new LinkedHashMap<>();
    final Map<Long, List<JSONObject>> devices = new HashMap<>();
    final List<JSONObject> trackedEvents = new ArrayList<>();
    final Set<String> uploadLinks = new LinkedHashSet<>();
    JSONArray emailDefinitions = new JSONArray();
    JSONArray audioTracks = new JSONArray();
    JSONArray themes = new JSONArray();

    long newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /* ------------------------------------------------------------- *
     * Starting data
     * ------------------------------------------------------------- */

    /**
     * A store holding the starting data of seed.json, next to this class, and onboarding.mp4 (a
     * solid placeholder clip) as the onboarding video.
     */
    public static Store seeded() {
        Store store = new Store();
        try (InputStream in = Store.class.getResourceAsStream("seed.json");
             InputStream video = Store.class.getResourceAsStream("onboarding.mp4")) {
            if (in != null) {
                store.load(new JSONObject(new String(StubServer.Req.readAll(in), StandardCharsets.UTF_8)));
            }
            if (video != null) {
                store.onboardingVideo = store.addMedia(0, StubServer.Req.readAll(video), "video/mp4");
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
        return store;
    }

    /**
     * Loads starting data. Users name their session token; crafts, threads and follows name
     * their authors by username; pictures are made as solid placeholder images of the colours
     * given.
     */
    public void load(JSONObject seed) throws JSONException {
        long time = now() - 30L * 24 * 3600 * 1000;
        Map<String, User> byName = new HashMap<>();
        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = new User();
            user.id = newId();
            user.username = u.getString("username");
            user.name = u.optString("name", user.username);
            user.email = u.optString("email", user.username + "@mail.example");
            user.password = u.optString("password", "password");
            user.location = u.optString("location");
            user.about = u.optString("about");
            user.languageTag = u.optString("languageTag", "en-US");
            user.created = time;
            if (u.has("color")) {
                user.avatarMediaId = placeholder(user.id, u.getString("color"), u.optString("shapeColor", "#ffffff"), 200, 200).id;
            }
            users.put(user.id, user);
            byName.put(user.username, user);
            if (u.has("token")) {
                tokens.put(u.getString("token"), user.id);
            }
        }
        list = seed.optJSONArray("crafts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            User author = byName.get(c.getString("author"));
            Craft craft = new Craft();
            craft.id = craft.rootId = newId();
            craft.authorId = author.id;
            craft.title = c.getString("title");
            craft.subtitle = c.optString("subtitle");
            craft.description = c.optString("description");
            craft.languageTag = c.optString("languageTag", "en-US");
            craft.created = craft.lastUpdated = time + i * 3600000L;
            craft.published = craft.created;
            JSONArray colors = c.getJSONArray("colors");
            craft.coverMediaId = placeholder(author.id, colors.getString(0), colors.optString(1, "#ffffff"), 640, 480).id;
            JSONArray directions = new JSONArray();
            JSONArray steps = c.optJSONArray("steps");
            for (int s = 0; steps != null && s < steps.length(); s++) {
                JSONObject direction = new JSONObject().put("text", steps.getString(s));
                String color = colors.optString(s + 1, null);
                if (color != null) {
                    Media m = placeholder(author.id, color, colors.getString(0), 640, 480);
                    direction.put("mediaIds", new JSONArray().put(m.id));
                }
                directions.put(direction);
            }
            craft.verticalDetail = new JSONObject().put("directionGroups", new JSONObject()
                    .put("list", new JSONArray().put(new JSONObject().put("directions", directions))));
            crafts.put(craft.id, craft);
        }
        list = seed.optJSONArray("forums");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            Forum forum = new Forum();
            forum.id = newId();
            forum.title = f.getString("title");
            forum.description = f.optString("description");
            forum.languageTag = f.optString("languageTag", "en-US");
            forum.created = time;
            forums.put(forum.id, forum);
            JSONArray seedThreads = f.optJSONArray("threads");
            for (int t = 0; seedThreads != null && t < seedThreads.length(); t++) {
                JSONObject st = seedThreads.getJSONObject(t);
                Thread thread = newThread(byName.get(st.getString("author")).id, forum.id, st.getString("title"), st.optString("message"));
                thread.languageTag = forum.languageTag;
                JSONArray seedComments = st.optJSONArray("comments");
                for (int k = 0; seedComments != null && k < seedComments.length(); k++) {
                    JSONObject sc = seedComments.getJSONObject(k);
                    addComment(thread, byName.get(sc.getString("author")).id, 0, sc.getString("message"), new ArrayList<Long>());
                }
            }
        }
        list = seed.optJSONArray("follows");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray pair = list.getJSONArray(i);
            follow(byName.get(pair.getString(0)).id, "user", String.valueOf(byName.get(pair.getString(1)).id));
        }
        list = seed.optJSONArray("topQueries");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject q = list.getJSONObject(i);
            queryCounts.put(q.getString("query"), q.optInt("count", 1));
            queryInfo.put(q.getString("query"), q);
        }
        list = seed.optJSONArray("gifs");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray colors = list.getJSONArray(i);
            placeholder(0, colors.getString(0), colors.getString(1), 320, 240).gif = true;
        }
        if (seed.has("emailSubscriptions")) {
            emailDefinitions = seed.getJSONArray("emailSubscriptions");
        }
        if (seed.has("themes")) {
            themes = seed.getJSONArray("themes");
        }
        list = seed.optJSONArray("audioTracks");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject track = new JSONObject(list.getJSONObject(i).toString());
            Media tone = addMedia(0, tone(track.optInt("hz", 440), track.optInt("seconds", 2)), "audio/wav");
            tone.duration = track.optInt("seconds", 2);
            audioTracks.put(track.put("id", String.valueOf(tone.id)));
        }
    }

    /* ------------------------------------------------------------- *
     * Media
     * ------------------------------------------------------------- */

    Media addMedia(long userId, byte[] bytes, String contentType) {
        Media m = new Media();
        m.id = newId();
        m.userId = userId;
        m.bytes = bytes;
        m.contentType = contentType == null ? "application/octet-stream" : contentType;
        m.video = m.contentType.startsWith("video/");
        m.gif = m.contentType.equals("image/gif");
        m.created = now();
        int[] size = imageSize(bytes);
        m.width = size[0];
        m.height = size[1];
        media.put(m.id, m);
        return m;
    }

    Media placeholder(long userId, String background, String shape, int width, int height) {
        return addMedia(userId, png(width, height, color(background), color(shape)), "image/png");
    }

    /**
     * A craft's video: the set-up its author saved (theme, sound track), and, for a craft with a
     * cover, the video made of it. No video is rendered here: its url serves the placeholder clip.
     */
    JSONObject experience(Craft c) throws JSONException {
        if (c.coverMediaId == null) {
            return c.experience;
        }
        return new JSONObject(c.experience == null ? "{}" : c.experience.toString()).put("enabled", true)
                .put("urlPattern", baseUrl + "/m/ve/" + c.rootId + "-video.mp4?q={b64Query}");
    }

    String mediaUrl(Media m) {
        return baseUrl + (m.video ? "/m/v/" : m.contentType.startsWith("audio/") ? "/m/a/" : "/m/i/") + m.id;
    }

    /**
     * The stored media behind a url the server handed out: /m/i/ID (images), /m/v/ID (videos),
     * /m/iv/ID/MS (an image shown as a video clip), /m/a/ID (sounds), /media/ID, the onboarding
     * video /m/ve/CRAFT-onboarding.mp4, a craft's video /m/ve/ROOTID-video.mp4 and the image clips /m/iv/ (the same clip), and the explore
     * pictures /m/e/COUNTRY/VERTICAL/SLUG (the cover of the best craft for the slug's words).
     * Size options the app appends to an image url ("=s350=h262.webp") are ignored.
     */
    Media mediaForPath(String path) {
        String[] parts = path.split("/");
        try {
            if (parts.length >= 3 && "media".equals(parts[1])) {
                return media.get(Long.parseLong(parts[2].replaceAll("^(\\d+).*$", "$1")));
            }
            if (parts.length >= 4 && "m".equals(parts[1])) {
                if ("ve".equals(parts[2]) || "iv".equals(parts[2])) {
                    return onboardingVideo;
                }
                if ("e".equals(parts[2])) {
                    List<Craft> found = search(parts[parts.length - 1].replaceAll("[=.].*$", "").replace('-', ' '), 0, null);
                    return found.isEmpty() || found.get(0).coverMediaId == null ? null : media.get(found.get(0).coverMediaId);
                }
                return media.get(Long.parseLong(parts[3].replaceAll("^(\\d+).*$", "$1")));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * The stored media behind a url of this server, or null for any other url. The server reads
     * its own pictures from here: fetching them over HTTP would wait for the lock its caller holds.
     */
    Media mediaForUrl(String url) {
        return url != null && url.startsWith(baseUrl + "/") ? mediaForPath(url.substring(baseUrl.length()).replaceAll("[?#].*$", "")) : null;
    }

    /** Width and height of a PNG, GIF or JPEG; 0 x 0 for anything else. */
    static int[] imageSize(byte[] b) {
        try {
            if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
                return new int[]{readInt(b, 16), readInt(b, 20)};
            }
            if (b.length > 10 && b[0] == 'G' && b[1] == 'I') {
                return new int[]{(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8};
            }
            if (b.length > 4 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
                int i = 2;
                while (i + 9 < b.length && (b[i] & 0xff) == 0xff) {
                    int marker = b[i + 1] & 0xff;
                    int length = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
                    if (marker >= 0xc0 && marker <= 0xc3) {
                        return new int[]{(b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff)};
                    }
                    i += 2 + length;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new int[]{0, 0};
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static int color(String hex) {
        return (int) Long.parseLong(hex.replace("#", ""), 16);
    }

    /** A PNG of one colour with a centred disc of another: the placeholder pictures of the seed. */
    static byte[] png(int width, int height, int background, int shape) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int cx = width / 2, cy = height / 2, r = Math.min(width, height) / 3;
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    int c = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r ? shape : background;
                    raw.write(c >> 16 & 0xff);
                    raw.write(c >> 8 & 0xff);
                    raw.write(c & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                packed.write(buffer, 0, deflater.deflate(buffer));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A mono 8 kHz WAV of a sine tone: the seed's sound tracks for the video editor. */
    static byte[] tone(int hz, int seconds) {
        int samples = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DataOutputStream d = new DataOutputStream(out);
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + samples * 2));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(8000));
            d.writeInt(Integer.reverseBytes(16000));
            d.writeShort(Short.reverseBytes((short) 2));
            d.writeShort(Short.reverseBytes((short) 16));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                d.writeShort(Short.reverseBytes((short) (Math.sin(2 * Math.PI * hz * i / 8000.0) * 8000)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /* ------------------------------------------------------------- *
     * Members, sessions and follows
     * ------------------------------------------------------------- */

    /** The member with this username or email (case-insensitive), or null. */
    public User findUser(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        for (User user : users.values()) {
            if (usernameOrEmail.equalsIgnoreCase(user.username) || usernameOrEmail.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    public User user(long id) {
        return users.get(id);
    }

    /** A new session for the user: the authToken object the app saves. */
    JSONObject newSession(User user) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        long time = now();
        return new JSONObject().put("token", token).put("userId", user.id).put("roles", user.roles)
                .put("created", time).put("lastUsed", time);
    }

    boolean follow(long userId, String type, String subjectId) {
        if (isFollowing(userId, type, subjectId)) {
            return false;
        }
        Follow f = new Follow();
        f.userId = userId;
        f.type = type;
        f.subjectId = subjectId;
        f.created = now();
        follows.add(f);
        return true;
    }

    boolean isFollowing(long userId, String type, String subjectId) {
        for (Follow f : follows) {
            if (f.userId == userId && f.type.equals(type) && f.subjectId.equals(subjectId)) {
                return true;
            }
        }
        return false;
    }

    List<User> followers(long userId) {
        List<User> out = new ArrayList<>();
        for (Follow f : Req.reversed(follows)) {
            if ("user".equals(f.type) && f.subjectId.equals(String.valueOf(userId)) && users.containsKey(f.userId)) {
                out.add(users.get(f.userId));
            }
        }
        return out;
    }

    List<Follow> followings(long userId, String type) {
        List<Follow> out = new ArrayList<>();
        for (Follow f : Req.reversed(follows)) {
            if (f.userId == userId && (type == null || f.type.equals(type))) {
                out.add(f);
            }
        }
        return out;
    }

    /** Records a notification for userId, unless it is about the user's own doing. */
    void notify(long userId, Long fromUserId, String type, String collapseKey, String title, String message,
                String subjectType, long subjectId) {
        if (fromUserId != null && fromUserId == userId || !users.containsKey(userId)) {
            return;
        }
        Notification n = new Notification();
        n.id = newId();
        n.userId = userId;
        n.fromUserId = fromUserId;
        n.type = type;
        n.collapseKey = collapseKey;
        n.title = title;
        n.message = message;
        n.subjectType = subjectType;
        n.subjectId = subjectId;
        n.created = now();
        notifications.add(n);
    }

    int unreadNotifications(long userId, boolean privateMessages) {
        int count = 0;
        for (Notification n : notifications) {
            if (n.userId == userId && n.read == 0 && "pm".equals(n.type) == privateMessages) {
                count++;
            }
        }
        return count;
    }

    /* ------------------------------------------------------------- *
     * Crafts
     * ------------------------------------------------------------- */

    /** The versions of a craft, first version first. */
    List<Craft> versions(long rootId) {
        List<Craft> out = new ArrayList<>();
        for (Craft c : crafts.values()) {
            if (c.rootId == rootId) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * The version of a craft to show: id may be a version's id or the craft's rootId; the
     * version in languageTag wins, then the first one. Drafts are only the author's.
     */
    Craft craft(long id, String languageTag, long viewer) {
        Craft byId = crafts.get(id);
        long rootId = byId != null ? byId.rootId : id;
        Craft best = null;
        for (Craft c : versions(rootId)) {
            if (c.published == 0 && c.authorId != viewer) {
                continue;
            }
            if (languageTag != null && c.languageTag.equalsIgnoreCase(languageTag.replace('_', '-'))) {
                return c;
            }
            if (best == null || c.id == id) {
                best = c;
            }
        }
        return best;
    }

    /**
     * Published crafts, one version each (the one in the first matching language), newest first.
     * Imported links are crafts too, but stay out of the feed and search.
     */
    List<Craft> publishedCrafts(List<String> languages) {
        Map<Long, Craft> byRoot = new LinkedHashMap<>();
        for (Craft c : crafts.values()) {
            if (c.published > 0 && !c.external) {
                Craft seen = byRoot.get(c.rootId);
                if (seen == null || rank(c.languageTag, languages) < rank(seen.languageTag, languages)) {
                    byRoot.put(c.rootId, c);
                }
            }
        }
        List<Craft> out = new ArrayList<>(byRoot.values());
        out.sort((a, b) -> Long.compare(b.published, a.published));
        return out;
    }

    static int rank(String tag, List<String> languages) {
        if (languages != null) {
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).equalsIgnoreCase(tag)) {
                    return i * 2;
                }
                if (language(languages.get(i)).equals(language(tag))) {
                    return i * 2 + 1;
                }
            }
        }
        return 1000;
    }

    static String language(String tag) {
        return tag == null ? "" : tag.split("[-_]")[0].toLowerCase(Locale.ROOT);
    }

    /** The text of a craft that search looks in: title, subtitle, description and steps. */
    static String text(Craft c) {
        StringBuilder text = new StringBuilder(c.title).append(' ').append(c.subtitle).append(' ').append(c.description);
        JSONObject groups = c.verticalDetail.optJSONObject("directionGroups");
        JSONArray list = groups != null ? groups.optJSONArray("list") : null;
        for (int g = 0; list != null && g < list.length(); g++) {
            JSONArray directions = list.optJSONObject(g) != null ? list.optJSONObject(g).optJSONArray("directions") : null;
            for (int d = 0; directions != null && d < directions.length(); d++) {
                JSONObject direction = directions.optJSONObject(d);
                if (direction != null) {
                    text.append(' ').append(direction.optString("text"));
                }
            }
        }
        return text.toString();
    }

    /**
     * Published crafts holding every word of the query (by authorId when not 0), best first:
     * more hits in the title, then newest.
     */
    List<Craft> search(String query, long authorId, List<String> languages) {
        List<String> words = Req.words(query);
        List<Craft> found = new ArrayList<>();
        final Map<Craft, Integer> score = new HashMap<>();
        for (Craft c : publishedCrafts(languages)) {
            if (authorId != 0 && c.authorId != authorId) {
                continue;
            }
            List<String> text = Req.words(text(c));
            List<String> title = Req.words(c.title);
            int hits = 0;
            boolean all = true;
            for (String word : words) {
                boolean hit = false;
                for (String t : text) {
                    hit |= t.startsWith(word);
                }
                all &= hit;
                for (String t : title) {
                    hits += t.startsWith(word) ? 1 : 0;
                }
            }
            if (all) {
                found.add(c);
                score.put(c, hits);
            }
        }
        found.sort((a, b) -> score.get(b) - score.get(a));
        return found;
    }

    /** The comment thread of a craft, made on first use. */
    Thread craftThread(Craft craft) {
        Long id = craftThreads.get(craft.rootId);
        if (id != null && threads.containsKey(id)) {
            return threads.get(id);
        }
        Thread thread = newThread(craft.authorId, 0, craft.title, "");
        thread.subjectType = "craft_item_root";
        thread.subjectId = craft.rootId;
        thread.languageTag = craft.languageTag;
        craftThreads.put(craft.rootId, thread.id);
        return thread;
    }

    void count(long rootId, int metric) {
        TreeMap<String, int[]> days = stats.get(rootId);
        if (days == null) {
            days = new TreeMap<>();
            stats.put(rootId, days);
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!days.containsKey(day)) {
            days.put(day, new int[2]);
        }
        days.get(day)[metric]++;
    }

    /* ------------------------------------------------------------- *
     * Threads and comments
     * ------------------------------------------------------------- */

    Thread newThread(long userId, long forumId, String title, String message) {
        Thread thread = new Thread();
        thread.id = newId();
        thread.userId = userId;
        thread.forumId = forumId;
        thread.title = title;
        thread.message = message;
        thread.created = thread.lastCommented = now();
        threads.put(thread.id, thread);
        subscriptions.add("thread:" + thread.id + ":" + userId);
        return thread;
    }

    Comment addComment(Thread thread, long userId, long parentId, String message, List<Long> mediaIds) {
        Comment c = new Comment();
        c.id = newId();
        c.threadId = thread.id;
        c.parentId = parentId;
        c.userId = userId;
        c.message = message;
        c.language = users.get(userId).languageTag;
        c.created = c.lastUpdated = now();
        c.mediaIds.addAll(mediaIds);
        for (String url : urls(message)) {
            c.attachmentIds.add(link(url).id);
        }
        comments.put(c.id, c);
        thread.lastCommented = c.created;
        return c;
    }

    List<Comment> comments(long threadId, long parentId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.threadId == threadId && c.parentId == parentId && !c.deleted) {
                out.add(c);
            }
        }
        return out;
    }

    static List<String> urls(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("https?://[^\\s<>\"]+").matcher(text == null ? "" : text);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    Link link(String url) {
        for (Link l : links.values()) {
            if (l.url.equals(url)) {
                return l;
            }
        }
        Link l = new Link();
        l.id = newId();
        l.url = url;
        l.title = url.replaceFirst("^https?://(www\\.)?", "").replaceFirst("/.*$", "");
        links.put(l.id, l);
        return l;
    }

    /* ------------------------------------------------------------- *
     * Collections and reactions
     * ------------------------------------------------------------- */

    List<Folder> foldersOf(long userId) {
        List<Folder> out = new ArrayList<>();
        for (Folder f : folders.values()) {
            if (f.access.containsKey(userId)) {
                out.add(f);
            }
        }
        return out;
    }

    Map<String, Integer> reactionCounts(String subjectType, long subjectId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Reaction r : reactions) {
            if (r.subjectType.equals(subjectType) && r.subjectId == subjectId) {
                counts.put(r.reaction, counts.containsKey(r.reaction) ? counts.get(r.reaction) + 1 : 1);
            }
        }
        return counts;
    }

    /** A subject's reactions by emoji, the members' ids under each. */
    JSONObject reactionsByEmoji(String subjectType, long subjectId) throws JSONException {
        JSONObject reacted = new JSONObject();
        for (Reaction r : reactions) {
            if (r.subjectType.equals(subjectType) && r.subjectId == subjectId) {
                JSONArray ids = reacted.optJSONArray(r.reaction);
                reacted.put(r.reaction, (ids == null ? new JSONArray() : ids).put(r.userId));
            }
        }
        return reacted;
    }

    /* ------------------------------------------------------------- *
     * JSON shapes
     * ------------------------------------------------------------- */

    /**
     * A new object of a kind with its id, also under the empty name: the app reads the id of
     * crafts, collections and their items, threads, comments, media and members under "" as well as
     * under "id" (e.g. CollectionFolderCache and CollectionItemsFragment, whose copy lost the name).
     */
    static JSONObject typed(String type, long id) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("", id);
    }

    JSONObject mediaJson(Long id) throws JSONException {
        Media m = id == null ? null : media.get(id);
        if (m == null) {
            return null;
        }
        JSONObject json = typed("media", m.id).put("url", mediaUrl(m))
                .put("isVideo", m.video).put("mediaType", m.video ? 3 : 2).put("created", m.created);
        if (m.width > 0 && m.height > 0) {
            json.put("width", m.width).put("height", m.height).put("p", (double) m.width / m.height);
        }
        if (m.video) {
            json.put("duration", m.duration);
        }
        return json;
    }

    /** A member as lists and cards show them. */
    JSONObject userJson(User u) throws JSONException {
        if (u == null) {
            return null;
        }
        int published = 0;
        JSONArray lastPublished = new JSONArray();
        for (Craft c : publishedCrafts(null)) {
            if (c.authorId == u.id) {
                published++;
                if (lastPublished.length() < 3) {
                    JSONObject cover = mediaJson(c.coverMediaId);
                    lastPublished.put(typed("craft_item", c.id).put("rootId", c.rootId)
                            .put("title", c.title).put("previewImage", cover != null ? cover.getString("url") : ""));
                }
            }
        }
        int reactionCount = 0;
        for (Reaction r : reactions) {
            reactionCount += r.userId == u.id ? 1 : 0;
        }
        JSONObject avatar = mediaJson(u.avatarMediaId);
        JSONObject background = mediaJson(u.backgroundMediaId);
        return typed("user", u.id).put("username", u.username).put("name", u.name)
                .put("url", "/@" + u.username).put("created", u.created)
                .put("avatarMediaId", u.avatarMediaId).put("avatarUrl", avatar != null ? avatar.getString("url") : null)
                .put("backgroundMediaId", u.backgroundMediaId).put("backgroundUrl", background != null ? background.getString("url") : null)
                .put("location", u.location).put("about", u.about).put("instagramLink", u.instagramLink)
                .put("youtubeLink", u.youtubeLink).put("personalLink", u.personalLink)
                .put("preferedLanguageTag", u.languageTag)
                .put("publishedItemCount", published).put("followersCount", followers(u.id).size())
                .put("followingCount", followings(u.id, "user").size()).put("reactionCount", reactionCount)
                .put("lastPublished", lastPublished);
    }

    /** The signed-in member's own record: the public one plus email and unread counts. */
    JSONObject privateUserJson(User u) throws JSONException {
        return userJson(u).put("email", u.email).put("gender", u.gender).put("timezone", u.timezone)
                .put("unreadNotificationCount", unreadNotifications(u.id, false))
                .put("unreadPrivateMessageCount", unreadNotifications(u.id, true));
    }

    /**
     * A craft as the feed, the craft screen and the editor read it. Step media are given in full
     * ("medias") from their ids ("mediaIds"); languages lists the craft's other versions.
     */
    JSONObject craftJson(Craft c, long viewer) throws JSONException {
        JSONObject detail = new JSONObject(c.verticalDetail.toString());
        JSONObject groups = detail.optJSONObject("directionGroups");
        JSONArray list = groups != null ? groups.optJSONArray("list") : null;
        for (int g = 0; list != null && g < list.length(); g++) {
            JSONArray directions = list.optJSONObject(g) != null ? list.optJSONObject(g).optJSONArray("directions") : null;
            for (int d = 0; directions != null && d < directions.length(); d++) {
                JSONObject direction = directions.optJSONObject(d);
                JSONArray ids = direction != null ? direction.optJSONArray("mediaIds") : null;
                if (ids != null) {
                    JSONArray medias = new JSONArray();
                    for (int m = 0; m < ids.length(); m++) {
                        JSONObject mj = mediaJson(ids.optLong(m));
                        if (mj != null) {
                            medias.put(mj);
                        }
                    }
                    direction.put("medias", medias);
                }
            }
        }
        JSONArray approved = new JSONArray();
        JSONArray draft = new JSONArray();
        for (Craft v : versions(c.rootId)) {
            if (v.published > 0) {
                approved.put(v.languageTag);
            } else if (v.authorId == viewer) {
                draft.put(v.languageTag);
            }
        }
        JSONObject reactionsCount = new JSONObject();
        for (Map.Entry<String, Integer> e : reactionCounts("craft_item_root", c.rootId).entrySet()) {
            reactionsCount.put(e.getKey(), e.getValue());
        }
        User author = users.get(c.authorId);
        String slug = String.join("-", Req.words(c.title));
        JSONObject json = typed("craft_item", c.id).put("rootId", c.rootId)
                .put("title", c.title).put("subtitle", c.subtitle).put("description", c.description)
                .put("languageTag", c.languageTag).put("vertical", c.vertical).put("translatedFrom", c.translatedFrom)
                .put("created", c.created).put("lastUpdated", c.lastUpdated)
                .put("slug", slug).put("url", "/@" + (author != null ? author.username : "") + "/" + slug + "-" + c.rootId)
                .put("coverMedia", mediaJson(c.coverMediaId)).put("author", userJson(author))
                .put("verticalDetail", detail).put("experience", experience(c)).put("aii", c.aii)
                .put("isVideo", c.experience != null && c.experience.length() > 0)
                .put("languages", new JSONObject().put("approved", approved).put("published", approved).put("draft", draft))
                .put("reactionsCount", reactionsCount).put("viewCount", c.viewCount);
        if (c.published > 0) {
            json.put("published", c.published);
        }
        if (c.external) {
            json.put("external", true).put("externalLink", c.externalLink);
        }
        // a published craft has its thread (made on first use), so its first comment can be written
        Thread thread = c.published > 0 ? craftThread(c) : threads.get(craftThreads.get(c.rootId));
        if (thread != null) {
            // the thread names its craft as its subject, as the comments screen reads it
            JSONObject subject = new JSONObject(json.toString());
            json.put("threadReference", threadReference(thread, viewer).put("subject", subject));
            json.put("commentCount", comments(thread.id, 0).size());
        } else {
            json.put("commentCount", 0);
        }
        return json;
    }

    /** A thread as a craft or collection item points to it: id, count and the latest comments. */
    JSONObject threadReference(Thread t, long viewer) throws JSONException {
        List<Comment> top = comments(t.id, 0);
        JSONArray latest = new JSONArray();
        for (int i = Math.max(0, top.size() - 3); i < top.size(); i++) {
            latest.put(commentJson(top.get(i), viewer, true));
        }
        return typed("forum_thread", t.id).put("title", t.title)
                .put("commentCount", top.size()).put("comments", latest);
    }

    JSONObject threadJson(Thread t, long viewer) throws JSONException {
        Forum forum = forums.get(t.forumId);
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.threadId == t.id && !c.deleted) {
                all.add(c);
            }
        }
        JSONArray lastBy = new JSONArray();
        Set<Long> seen = new LinkedHashSet<>();
        for (Comment c : Req.reversed(all)) {
            if (seen.add(c.userId) && lastBy.length() < 5) {
                lastBy.put(userJson(users.get(c.userId)));
            }
        }
        JSONArray medias = new JSONArray();
        for (Long id : t.mediaIds) {
            JSONObject mj = mediaJson(id);
            if (mj != null) {
                medias.put(mj);
            }
        }
        String title = t.title;
        JSONArray members = new JSONArray();
        for (Long id : t.members) {
            members.put(userJson(users.get(id)));
            if (t.isPrivate && id != viewer) {
                title = users.get(id).name;
            }
        }
        Long viewed = threadViews.get(t.id + ":" + viewer);
        JSONObject json = typed("forum_thread", t.id).put("forumId", t.forumId)
                .put("title", title).put("message", t.message).put("created", t.created).put("lastCommented", t.lastCommented)
                .put("languageTag", t.languageTag).put("forumLanguageTag", forum != null ? forum.languageTag : t.languageTag)
                .put("user", userJson(users.get(t.userId))).put("commentCount", all.size()).put("viewCount", t.viewCount)
                .put("lastCommentedBy", lastBy).put("medias", medias).put("isPrivate", t.isPrivate)
                .put("invisible", t.flags >= 3)
                .put("read", viewer != 0 && viewed != null && viewed >= t.lastCommented)
                .put("subscribed", subscriptions.contains("thread:" + t.id + ":" + viewer));
        if (t.isPrivate) {
            json.put("members", members);
        }
        if (t.subjectType != null) {
            Craft craft = "craft_item_root".equals(t.subjectType) ? craft(t.subjectId, t.languageTag, viewer) : null;
            json.put("subject", craft != null ? craftJson(craft, viewer) : new JSONObject().put("type", t.subjectType).put("id", t.subjectId));
        }
        return json;
    }

    JSONObject commentJson(Comment c, long viewer, boolean withReplies) throws JSONException {
        Thread thread = threads.get(c.threadId);
        Forum forum = thread != null ? forums.get(thread.forumId) : null;
        JSONArray medias = new JSONArray();
        for (Long id : c.mediaIds) {
            JSONObject mj = mediaJson(id);
            if (mj != null) {
                medias.put(mj);
            }
        }
        JSONArray attachments = new JSONArray();
        for (Long id : c.attachmentIds) {
            attachments.put(linkJson(links.get(id)));
        }
        JSONObject reacted = reactionsByEmoji("forum_comment", c.id);
        JSONObject translations = new JSONObject();
        for (Map.Entry<String, String> e : c.translations.entrySet()) {
            translations.put(e.getKey(), e.getValue());
        }
        List<Comment> replies = comments(c.threadId, c.id);
        JSONObject json = typed("forum_comment", c.id).put("threadId", c.threadId)
                .put("parentId", c.parentId).put("message", c.message).put("created", c.created).put("lastUpdated", c.lastUpdated)
                .put("language", Locale.forLanguageTag(c.language).getLanguage()).put("languageTag", c.language)
                .put("forumId", thread != null ? thread.forumId : 0)
                .put("forumLanguageTag", forum != null ? forum.languageTag : c.language)
                .put("user", userJson(users.get(c.userId))).put("medias", medias).put("attachments", attachments)
                .put("reactions", reacted).put("translations", translations).put("subCommentCount", replies.size())
                .put("invisible", c.flags >= 3);
        if (withReplies) {
            JSONArray sub = new JSONArray();
            for (Comment r : replies) {
                sub.put(commentJson(r, viewer, false));
            }
            json.put("subComments", sub);
        }
        return json;
    }

    JSONObject linkJson(Link l) throws JSONException {
        return new JSONObject().put("type", "link").put("id", l.id).put("url", l.url).put("title", l.title)
                .put("text", l.description).put("description", l.description).put("previewImage", l.imageUrl)
                .put("imageUrl", l.imageUrl).put("faviconUrl", l.url.replaceFirst("^(https?://[^/]+).*$", "$1/favicon.ico"));
    }

    JSONObject forumJson(Forum f) throws JSONException {
        long last = f.created;
        for (Thread t : threads.values()) {
            if (t.forumId == f.id && !t.deleted) {
                last = Math.max(last, t.lastCommented);
            }
        }
        return new JSONObject().put("type", "forum").put("id", f.id).put("title", f.title).put("description", f.description)
                .put("languageTag", f.languageTag).put("vertical", f.vertical).put("lastCommented", last);
    }

    /** A collection with its members (accessList), its crafts' rootIds and up to four covers. */
    JSONObject folderJson(Folder f) throws JSONException {
        JSONArray access = new JSONArray();
        for (Map.Entry<Long, Integer> e : f.access.entrySet()) {
            access.put(new JSONObject().put("user", userJson(users.get(e.getKey()))).put("roles", e.getValue()));
        }
        JSONArray rootIds = new JSONArray();
        JSONArray covers = new JSONArray();
        for (Entry e : Req.reversed(f.entries)) {
            rootIds.put(e.rootId);
            Craft c = craft(e.rootId, null, 0);
            if (c != null && covers.length() < 4 && c.coverMediaId != null) {
                covers.put(mediaJson(c.coverMediaId));
            }
        }
        return typed("collection_folder", f.id).put("name", f.name)
                .put("folderType", f.folderType).put("created", f.created).put("lastUpdated", f.lastUpdated)
                .put("user", userJson(users.get(f.ownerId))).put("accessList", access)
                .put("craftItemRootIds", rootIds).put("coverMedias", covers).put("itemCount", f.entries.size());
    }

    JSONObject entryJson(Entry e, long viewer) throws JSONException {
        Craft c = craft(e.rootId, null, viewer);
        JSONObject json = typed("collection_item", e.id).put("folderId", e.folderId)
                .put("rootId", e.rootId).put("created", e.created).put("user", userJson(users.get(e.userId)))
                .put("subject", c != null ? craftJson(c, viewer) : null);
        if (e.threadId != null && threads.containsKey(e.threadId)) {
            json.put("threadReference", threadReference(threads.get(e.threadId), viewer));
        }
        return json;
    }

    JSONObject notificationJson(Notification n) throws JSONException {
        JSONObject subject = null;
        if ("user".equals(n.subjectType)) {
            subject = userJson(users.get(n.subjectId));
        } else if ("craft_item".equals(n.subjectType) && crafts.containsKey(n.subjectId)) {
            subject = craftJson(crafts.get(n.subjectId), n.userId);
        } else if ("forum_thread".equals(n.subjectType) && threads.containsKey(n.subjectId)) {
            subject = threadJson(threads.get(n.subjectId), n.userId);
        } else if ("collection_folder".equals(n.subjectType) && folders.containsKey(n.subjectId)) {
            subject = folderJson(folders.get(n.subjectId));
        }
        JSONObject json = new JSONObject().put("type", n.type).put("id", n.id).put("collapseKey", n.collapseKey)
                .put("title", n.title).put("message", n.message).put("created", n.created)
                .put("from", n.fromUserId != null ? userJson(users.get(n.fromUserId)) : null).put("subject", subject);
        if (n.read > 0) {
            json.put("read", n.read);
        }
        return json;
    }

    /** The search query object the explore grid, follow lists and suggestions read. */
    JSONObject queryJson(String query, String languageTag) throws JSONException {
        JSONObject info = queryInfo.get(query);
        String slug = String.join("-", Req.words(query));
        String tag = info != null ? info.optString("languageTag", languageTag) : languageTag;
        String country = tag.contains("-") ? tag.substring(tag.indexOf('-') + 1).toLowerCase(Locale.ROOT) : "us";
        String imageUrl = baseUrl + "/m/e/" + country + "/cooking/" + slug;
        return new JSONObject().put("type", "search_query").put("id", query).put("query", query)
                .put("label", info != null ? info.optString("label", query) : query).put("canonical", slug).put("slug", slug)
                .put("language", tag).put("languageTag", tag).put("vertical", "cooking").put("country", country)
                .put("imageUrl", imageUrl).put("media", new JSONObject().put("url", imageUrl))
                .put("count", queryCounts.containsKey(query) ? queryCounts.get(query) : 0);
    }

    /** Keys of a JSONObject as a list. */
    static List<String> keys(JSONObject json) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }
}

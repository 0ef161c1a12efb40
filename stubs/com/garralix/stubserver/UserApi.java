// Part of the stand-in for the app's own API server (which can't be had here): members, sign-up and
// log-in, profiles, follows, notifications, email settings and the health and tracking calls.
package com.garralix.stubserver;

import com.garralix.stubserver.Model.Craft;
import com.garralix.stubserver.Model.Follow;
import com.garralix.stubserver.Model.Media;
import com.garralix.stubserver.Model.Notification;
import com.garralix.stubserver.Model.User;
import com.garralix.stubserver.StubServer.Failure;
import com.garralix.stubserver.StubServer.Reply;
import com.garralix.stubserver.StubServer.Req;
import com.garralix.stubserver.StubServer.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The member paths of the stand-in API server. Sign-up makes the member that log-in then finds; the
 * Facebook and Google paths take the token the sign-in stand-ins hand over and find the member who
 * linked it at sign-up.
 */
class UserApi {

    private final Store store;

    UserApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Route> routes) {
        routes.put("/api/health/latency/ping.json", this::ping);
        routes.put("/api/health/latency/track.json", this::track);
        routes.put("/api/stats/track.json", this::track);
        routes.put("/api/user/email-check.json", this::emailCheck);
        routes.put("/api/user/signup-android.json", r -> Reply.atTop(signup(r)));
        routes.put("/api/user/login-android.json", this::login);
        routes.put("/api/user/login-fb.json", r -> socialLogin(r, "facebook:" + r.str("accessToken", ""), "Facebook"));
        routes.put("/api/user/login-google.json", r -> socialLogin(r, "google:" + r.str("idToken", ""), "Google"));
        routes.put("/api/user/get.json", this::getUser);
        routes.put("/api/user/profile/get.json", this::getProfile);
        routes.put("/api/secure/user/get-private.json", r -> store.privateUserJson(store.user(r.me())));
        routes.put("/api/user/search.json", this::searchUsers);
        routes.put("/api/secure/user/profile/update.json", this::updateProfile);
        routes.put("/api/secure/user/profile/update-avatar.json", r -> updatePicture(r, true));
        routes.put("/api/secure/user/profile/update-background.json", r -> updatePicture(r, false));
        routes.put("/api/secure/user/update-avatar.json", r -> Reply.atTop(downloadAvatar(r)));
        routes.put("/api/secure/graph/follow/create.json", r -> follow(r, true));
        routes.put("/api/secure/graph/follow/delete.json", r -> follow(r, false));
        routes.put("/api/secure/graph/follow/create-multi.json", this::followMany);
        routes.put("/api/secure/graph/follow/my-followings.json", this::myFollowings);
        routes.put("/api/graph/follow/recommendation.json", this::recommendUsers);
        routes.put("/api/secure/graph/search-mutual-follower.json", this::mutualFollowers);
        routes.put("/api/user/followers.json", this::followers);
        routes.put("/api/user/followings-by-type.json", this::followings);
        routes.put("/api/secure/notification/list.json", this::notifications);
        routes.put("/api/secure/notification/read.json", this::readNotification);
        routes.put("/api/secure/notification/device/register.json", this::registerDevice);
        routes.put("/api/email/content/subscriptions.json", this::emailSubscriptions);
        routes.put("/api/email/content/subscribe.json", r -> emailSubscribe(r, true));
        routes.put("/api/email/content/unsubscribe.json", r -> emailSubscribe(r, false));
        routes.put("/ajax/graph/status/list-online-user-ids.txt", this::onlineUserIds);
    }

    private Object ping(Req r) throws JSONException {
        return new JSONObject().put("time", Store.now());
    }

    /** Latency reports and analytics events are kept as they come. */
    private Object track(Req r) throws JSONException {
        JSONObject event = new JSONObject().put("path", r.path).put("userId", r.viewer()).put("created", Store.now());
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            event.put(e.getKey(), e.getValue().get(0));
        }
        store.trackedEvents.add(event);
        return new JSONObject();
    }

    /** Whether a member has this username or email. */
    private Object emailCheck(Req r) {
        return store.findUser(r.str("usernameOrEmail")) != null;
    }

    private JSONObject signup(Req r) throws Failure, JSONException {
        String name = r.need("name", "Please, tell us your name.");
        String username = r.need("username", "Please, choose a username.");
        String email = r.need("email", "Please, enter your email.").toLowerCase();
        String social = !r.str("facebookAccessToken", "").isEmpty() ? "facebook:" + r.str("facebookAccessToken")
                : !r.str("googleIdToken", "").isEmpty() ? "google:" + r.str("googleIdToken") : null;
        String password = r.str("password", "");
        if (!username.matches("[A-Za-z0-9_.-]+")) {
            throw new Failure(400, "Usernames can only have letters, numbers, dots, dashes and underscores.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(400, "Please, enter a valid email.");
        }
        if (password.isEmpty() && social == null) {
            throw new Failure(400, "Please, choose a password.");
        }
        if (store.findUser(email) != null) {
            throw new Failure(409, "An account with this email already exists.");
        }
        if (store.findUser(username) != null) {
            throw new Failure(409, "This username is already taken.");
        }
        User user = newUser(name, username, email);
        user.password = password;
        user.gender = r.str("gender", "");
        user.timezone = r.str("timezone", "");
        if (social != null) {
            store.socialLinks.put(social, user.id);
        }
        String avatar = r.str("avatarDownloadUrl", "");
        if (!avatar.isEmpty()) {
            Media m = download(user.id, avatar);
            if (m != null) {
                user.avatarMediaId = m.id;
            }
        }
        return session(user);
    }

    private User newUser(String name, String username, String email) throws JSONException {
        User user = new User();
        user.id = store.newId();
        user.name = name;
        user.username = username;
        user.email = email;
        user.created = Store.now();
        for (int i = 0; i < store.emailDefinitions.length(); i++) {
            JSONObject definition = store.emailDefinitions.getJSONObject(i);
            if (definition.optBoolean("enabledDefault")) {
                user.emailSubscriptions.add(definition.getString("type"));
            }
        }
        store.users.put(user.id, user);
        return user;
    }

    private JSONObject session(User user) throws JSONException {
        return new JSONObject().put("user", store.privateUserJson(user)).put("authToken", store.newSession(user));
    }

    private Object login(Req r) throws Failure, JSONException {
        User user = store.findUser(r.need("usernameOrEmail", "Please, enter your username or email."));
        if (user == null) {
            throw new Failure(404, "There is no account with this username or email.");
        }
        if (user.password == null || !user.password.equals(r.str("password", ""))) {
            throw new Failure(401, "The password is incorrect.");
        }
        return session(user);
    }

    /**
     * Logs in the member a Facebook or Google account was linked to at sign-up. An account no
     * member has linked fails: the app then goes on to sign-up with the account's token.
     */
    private Object socialLogin(Req r, String key, String provider) throws Failure, JSONException {
        Long id = store.socialLinks.get(key);
        User user = id != null ? store.user(id) : null;
        if (user == null) {
            throw new Failure(404, "There is no account linked to this " + provider + " account.");
        }
        return session(user);
    }

    /** The ids of the members whose sessions made a call in the last five minutes, comma separated. */
    private Object onlineUserIds(Req r) {
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<Long, Long> e : store.lastSeen.entrySet()) {
            if (e.getValue() > Store.now() - 5 * 60 * 1000L) {
                ids.append(ids.length() > 0 ? "," : "").append(e.getKey());
            }
        }
        return ids.toString();
    }

    private User userParam(Req r) throws Failure {
        long id = r.id("id");
        User user = store.user(id);
        if (user == null) {
            throw new Failure(404, "This member could not be found.");
        }
        return user;
    }

    private Object getUser(Req r) throws Failure, JSONException {
        return store.userJson(userParam(r));
    }

    private Object getProfile(Req r) throws Failure, JSONException {
        User user = userParam(r);
        return store.userJson(user).put("isFollowing", store.isFollowing(r.viewer(), "user", String.valueOf(user.id)));
    }

    private Object searchUsers(Req r) throws JSONException {
        List<String> words = Req.words(r.str("q"));
        JSONArray out = new JSONArray();
        for (User u : store.users.values()) {
            String text = (u.name + " " + u.username).toLowerCase();
            boolean all = true;
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all && out.length() < r.size(50)) {
                out.put(store.userJson(u));
            }
        }
        return out;
    }

    private Object updateProfile(Req r) throws Failure, JSONException {
        User user = store.user(r.me());
        user.name = r.need("name", "Please, tell us your name.");
        user.location = r.str("location", "");
        user.about = r.str("about", "");
        user.instagramLink = r.str("instagramLink", "");
        user.youtubeLink = r.str("youtubeLink", "");
        user.personalLink = r.str("personalLink", "");
        return store.privateUserJson(user);
    }

    private Object updatePicture(Req r, boolean avatar) throws Failure, JSONException {
        User user = store.user(r.me());
        Media m = store.media.get(r.lng("mediaId", 0));
        if (m == null || m.userId != user.id) {
            throw new Failure(404, "This picture could not be found.");
        }
        if (avatar) {
            user.avatarMediaId = m.id;
        } else {
            user.backgroundMediaId = m.id;
        }
        return store.privateUserJson(user);
    }

    /** Takes the avatar of a social account from its url. */
    private JSONObject downloadAvatar(Req r) throws Failure, JSONException {
        User user = store.user(r.me());
        Media m = download(user.id, r.need("avatarDownloadUrl", "No picture given."));
        if (m == null) {
            throw new Failure(502, "The picture could not be downloaded.");
        }
        user.avatarMediaId = m.id;
        return store.mediaJson(m.id);
    }

    /** Fetches a picture from the web for the member; null when it can't be had. */
    private Media download(long userId, String url) {
        if (url.startsWith(store.baseUrl + "/")) {
            Media local = store.mediaForUrl(url);
            return local != null ? store.addMedia(userId, local.bytes, local.contentType) : null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (c.getResponseCode() == 200) {
                return store.addMedia(userId, Req.readAll(c.getInputStream()), c.getContentType());
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    private Object follow(Req r, boolean create) throws Failure, JSONException {
        long me = r.me();
        String type = r.need("subjectType", "Nothing to follow.");
        String subjectId = r.need("subjectId", "Nothing to follow.");
        if ("user".equals(type) && (store.user(r.lng("subjectId", 0)) == null || r.lng("subjectId", 0) == me)) {
            throw new Failure(404, "This member could not be found.");
        }
        if (create) {
            if (store.follow(me, type, subjectId) && "user".equals(type)) {
                User follower = store.user(me);
                store.notify(Long.parseLong(subjectId), me, "follow", "follow_" + me, follower.name,
                        follower.name + " started following you", "user", me);
            }
        } else {
            List<Follow> kept = new ArrayList<>();
            for (Follow f : store.follows) {
                if (!(f.userId == me && f.type.equals(type) && f.subjectId.equals(subjectId))) {
                    kept.add(f);
                }
            }
            store.follows.clear();
            store.follows.addAll(kept);
        }
        return new JSONObject().put("userId", me).put("subjectType", type).put("subjectId", subjectId)
                .put("following", create).put("created", Store.now());
    }

    private Object followMany(Req r) throws Failure, JSONException {
        long me = r.me();
        String type = r.need("subjectType", "Nothing to follow.");
        JSONArray ids = new JSONArray();
        List<String> values = r.params.get("subjectId");
        for (String id : values == null ? new ArrayList<String>() : values) {
            if (!id.trim().isEmpty()) {
                store.follow(me, type, id.trim());
                ids.put(id.trim());
            }
        }
        return new JSONObject().put("subjectType", type).put("subjectIds", ids).put("count", ids.length());
    }

    /** What the member follows, by type: {"user": [ids], "search_query": [queries]}. */
    private Object myFollowings(Req r) throws Failure, JSONException {
        long me = r.me();
        List<String> types = r.strs("type");
        JSONObject out = new JSONObject();
        for (Follow f : store.followings(me, null)) {
            if (types.isEmpty() || types.contains(f.type)) {
                JSONArray ids = out.optJSONArray(f.type);
                out.put(f.type, (ids == null ? new JSONArray() : ids).put(f.subjectId));
            }
        }
        return out;
    }

    /** Members the viewer does not follow yet, the ones with most crafts first. */
    private Object recommendUsers(Req r) throws JSONException {
        long viewer = r.viewer();
        List<JSONObject> users = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u.id != viewer && !store.isFollowing(viewer, "user", String.valueOf(u.id))) {
                users.add(store.userJson(u));
            }
        }
        users.sort((a, b) -> b.optInt("publishedItemCount") * 1000 + b.optInt("followersCount")
                - a.optInt("publishedItemCount") * 1000 - a.optInt("followersCount"));
        return new JSONArray(users);
    }

    /** Members who follow the signed-in member and are followed back, matching q. */
    private Object mutualFollowers(Req r) throws Failure, JSONException {
        long me = r.me();
        List<String> words = Req.words(r.str("q"));
        JSONArray out = new JSONArray();
        for (User u : store.followers(me)) {
            String text = (u.name + " " + u.username).toLowerCase();
            boolean all = store.isFollowing(me, "user", String.valueOf(u.id));
            for (String w : words) {
                all &= text.contains(w);
            }
            if (all) {
                out.put(store.userJson(u));
            }
        }
        return out;
    }

    private Object followers(Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (User u : store.followers(r.lng("userId", 0))) {
            list.add(store.userJson(u));
        }
        return r.page(list, 20);
    }

    private Object followings(Req r) throws JSONException {
        List<String> types = r.strs("type");
        List<JSONObject> list = new ArrayList<>();
        for (Follow f : store.followings(r.lng("userId", 0), null)) {
            if (!types.isEmpty() && !types.contains(f.type)) {
                continue;
            }
            if ("user".equals(f.type)) {
                User u = store.user(Long.parseLong(f.subjectId));
                if (u != null) {
                    list.add(store.userJson(u));
                }
            } else if ("search_query".equals(f.type)) {
                list.add(store.queryJson(f.subjectId, "en-US").put("created", f.created));
            }
        }
        return r.page(list, 20);
    }

    private Object notifications(Req r) throws Failure, JSONException {
        long me = r.me();
        List<JSONObject> list = new ArrayList<>();
        for (Notification n : Req.reversed(store.notifications)) {
            if (n.userId == me) {
                list.add(store.notificationJson(n));
            }
        }
        return new Reply(r.page(list, 10), new JSONObject().put("unreadCount", store.unreadNotifications(me, false)));
    }

    /** Marks read the member's notifications of one collapse key. */
    private Object readNotification(Req r) throws Failure, JSONException {
        long me = r.me();
        String key = r.str("collapseKey", "");
        Notification last = null;
        for (Notification n : store.notifications) {
            if (n.userId == me && n.collapseKey.equals(key)) {
                if (n.read == 0) {
                    n.read = Store.now();
                }
                last = n;
            }
        }
        return new JSONObject().put("notification", last != null ? store.notificationJson(last) : null)
                .put("unreadCount", store.unreadNotifications(me, false));
    }

    private Object registerDevice(Req r) throws Failure, JSONException {
        long me = r.me();
        List<JSONObject> devices = store.devices.get(me);
        if (devices == null) {
            devices = new ArrayList<>();
            store.devices.put(me, devices);
        }
        JSONObject device = new JSONObject().put("type", r.lng("type", 2)).put("deviceId", r.str("deviceId"))
                .put("token", r.str("token")).put("appVersion", r.str("appVersion")).put("deviceModel", r.str("deviceModel"))
                .put("timezone", r.str("timezone"));
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).optString("deviceId").equals(device.optString("deviceId"))) {
                devices.remove(i);
            }
        }
        devices.add(device);
        return device;
    }

    /** Each email the member may get: {"definition": {...}, "status": {"enabled"}}. */
    private Object emailSubscriptions(Req r) throws Failure, JSONException {
        User user = store.user(r.me());
        JSONArray out = new JSONArray();
        for (int i = 0; i < store.emailDefinitions.length(); i++) {
            JSONObject definition = store.emailDefinitions.getJSONObject(i);
            out.put(new JSONObject().put("definition", definition).put("status", new JSONObject()
                    .put("enabled", user.emailSubscriptions.contains(definition.getString("type")))));
        }
        return out;
    }

    /** Turns one email on (and the others of its group off) or off. */
    private Object emailSubscribe(Req r, boolean on) throws Failure, JSONException {
        User user = store.user(r.me());
        String type = r.need("type", "No email given.");
        JSONObject definition = null;
        for (int i = 0; i < store.emailDefinitions.length(); i++) {
            if (store.emailDefinitions.getJSONObject(i).getString("type").equals(type)) {
                definition = store.emailDefinitions.getJSONObject(i);
            }
        }
        if (definition == null) {
            throw new Failure(404, "There is no such email.");
        }
        if (on) {
            String group = definition.optString("group");
            for (int i = 0; i < store.emailDefinitions.length() && !group.isEmpty(); i++) {
                JSONObject other = store.emailDefinitions.getJSONObject(i);
                if (group.equals(other.optString("group"))) {
                    user.emailSubscriptions.remove(other.getString("type"));
                }
            }
            user.emailSubscriptions.add(type);
        } else {
            user.emailSubscriptions.remove(type);
        }
        return new JSONObject().put("type", type).put("enabled", on);
    }

    /** A craft for a digest notification: the newest one the member has not written. */
    static JSONObject digest(Store store, long viewer) throws JSONException {
        for (Craft c : store.publishedCrafts(null)) {
            if (c.authorId != viewer) {
                JSONObject cover = store.mediaJson(c.coverMediaId);
                return new JSONObject().put("title", c.title)
                        .put("message", c.subtitle.isEmpty() ? "by " + store.user(c.authorId).name : c.subtitle)
                        .put("imageUrl", cover != null ? cover.getString("url") : "").put("subject", store.craftJson(c, viewer));
            }
        }
        return null;
    }
}

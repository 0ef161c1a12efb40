// Part of the stand-in for the app's own API server (which can't be had here): forums, threads and
// comments, private messages, reactions, and collections with their members and invites.
package com.garralix.stubserver;

import com.garralix.stubserver.Model.Comment;
import com.garralix.stubserver.Model.Craft;
import com.garralix.stubserver.Model.Entry;
import com.garralix.stubserver.Model.Folder;
import com.garralix.stubserver.Model.Forum;
import com.garralix.stubserver.Model.Notification;
import com.garralix.stubserver.Model.Reaction;
import com.garralix.stubserver.Model.Thread;
import com.garralix.stubserver.Model.User;
import com.garralix.stubserver.StubServer.Failure;
import com.garralix.stubserver.StubServer.Reply;
import com.garralix.stubserver.StubServer.Req;
import com.garralix.stubserver.StubServer.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The community paths of the stand-in API server: a comment made shows in its thread's list and
 * notifies the thread's subscribers, a reaction counts on its craft or comment, and a collection
 * keeps its crafts, members and invites.
 */
class SocialApi {

    /** Collection roles, as the app's AccessRoles has them. */
    private static final int MEMBER = 1;
    private static final int ADMIN = 3;
    private static final int OWNER = 7;

    private final Store store;

    SocialApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Route> routes) {
        routes.put("/api/forum/list.json", this::forums);
        routes.put("/api/forum/thread/list.json", this::threads);
        routes.put("/api/forum/thread/get.json", r -> store.threadJson(thread(r, false), r.viewer()));
        routes.put("/api/forum/thread/comment/list.json", this::comments);
        routes.put("/api/secure/forum/thread/create.json", r -> Reply.atTop(saveThread(r)));
        routes.put("/api/secure/forum/thread/create-by-subject.json", this::threadBySubject);
        routes.put("/api/secure/forum/thread/delete.json", this::deleteThread);
        routes.put("/api/secure/forum/thread/flag.json", r -> flag(thread(r, false)));
        routes.put("/api/secure/forum/thread/view.json", this::viewThread);
        routes.put("/api/secure/forum/thread/subscribe.json", r -> subscribe(r, "thread:" + thread(r, false).id));
        routes.put("/api/secure/forum/subscribe.json", r -> subscribe(r, "forum:" + forum(r.lng("forumId", 0)).id));
        routes.put("/api/secure/forum/thread/comment/create.json", this::saveComment);
        routes.put("/api/secure/forum/thread/comment/flag.json", r -> flag(comment(r)));
        routes.put("/api/admin/forum/thread/comment/delete.json", this::deleteComment);
        routes.put("/api/secure/forum/thread/private/list.json", this::privateThreads);
        routes.put("/api/secure/forum/thread/private/get.json", this::privateThread);
        routes.put("/api/secure/reaction/react.json", this::react);
        routes.put("/api/reaction/list-by-subject.json", this::reactionsBySubject);
        routes.put("/api/reaction/list-for-profile.json", this::reactionsForProfile);
        routes.put("/api/secure/reaction/list-by-user.json", this::myReactions);
        routes.put("/api/secure/collection/folder/create.json", r -> Reply.atTop(createFolder(r)));
        routes.put("/api/secure/collection/folder/update.json", this::renameFolder);
        routes.put("/api/secure/collection/folder/delete.json", this::deleteFolder);
        routes.put("/api/secure/collection/folder/leave.json", this::leaveFolder);
        routes.put("/api/secure/collection/folder/update-access.json", this::updateAccess);
        routes.put("/api/secure/collection/folder/get.json", r -> store.folderJson(folder(r, r.lng("id", 0), MEMBER)));
        routes.put("/api/secure/collection/folder/list-all-for-user.json", r -> folders(store.foldersOf(r.me()), -1));
        routes.put("/api/collection/folder/list-by-user.json", r -> folders(store.foldersOf(r.lng("userId", 0)), r.lng("userId", 0)));
        routes.put("/api/secure/collection/folder/create-invite.json", r -> Reply.atTop(createInvite(r)));
        routes.put("/api/collection/folder/get-by-invite.json", r -> Reply.atTop(store.folderJson(invited(r))));
        routes.put("/api/secure/collection/folder/redeem-invite.json", this::redeemInvite);
        routes.put("/api/secure/collection/item/save.json", r -> saveEntry(r, true));
        routes.put("/api/secure/collection/item/delete.json", r -> saveEntry(r, false));
        routes.put("/api/secure/collection/item/get.json", r -> store.entryJson(entry(r, r.lng("collectionItemId", 0)), r.viewer()));
        routes.put("/api/secure/collection/item/list-with-threads.json", this::entries);
        routes.put("/api/secure/collection/item/open.json", this::openEntry);
        routes.put("/api/secure/collection/item/last-opened.json", this::lastOpened);
    }

    /* ------------------------------------------------------------- *
     * Forums, threads and comments
     * ------------------------------------------------------------- */

    private Forum forum(long id) throws Failure {
        Forum forum = store.forums.get(id);
        if (forum == null) {
            throw new Failure(404, "This forum could not be found.");
        }
        return forum;
    }

    /** The thread named by "threadId"; a private one only for its members. */
    private Thread thread(Req r, boolean own) throws Failure {
        Thread t = store.threads.get(r.lng("threadId", 0));
        if (t == null || t.deleted || t.isPrivate && !t.members.contains(r.viewer())) {
            throw new Failure(404, "This discussion could not be found.");
        }
        if (own && t.userId != r.me() && store.user(r.me()).roles < 4) {
            throw new Failure(403, "Only its author can change this discussion.");
        }
        return t;
    }

    private Comment comment(Req r) throws Failure {
        Comment c = store.comments.get(r.lng("commentId", 0));
        if (c == null || c.deleted) {
            throw new Failure(404, "This comment could not be found.");
        }
        return c;
    }

    /** Forums of the asked language first, then the busiest. */
    private Object forums(Req r) throws JSONException {
        String tag = r.str("languageTag", "en-US");
        List<JSONObject> list = new ArrayList<>();
        for (Forum f : store.forums.values()) {
            list.add(store.forumJson(f));
        }
        list.sort((a, b) -> {
            int la = Store.language(a.optString("languageTag")).equals(Store.language(tag)) ? 0 : 1;
            int lb = Store.language(b.optString("languageTag")).equals(Store.language(tag)) ? 0 : 1;
            return la != lb ? la - lb : Long.compare(b.optLong("lastCommented"), a.optLong("lastCommented"));
        });
        return new Reply(r.page(list, 20), new JSONObject());
    }

    private Object threads(Req r) throws Failure, JSONException {
        Forum forum = forum(r.lng("forumId", 0));
        List<Thread> list = new ArrayList<>();
        for (Thread t : store.threads.values()) {
            if (t.forumId == forum.id && !t.deleted && !t.isPrivate) {
                list.add(t);
            }
        }
        return new Reply(threadPage(r, list), new JSONObject()
                .put("subscribed", store.subscriptions.contains("forum:" + forum.id + ":" + r.viewer())));
    }

    private JSONObject threadPage(Req r, List<Thread> list) throws JSONException {
        list.sort((a, b) -> Long.compare(b.lastCommented, a.lastCommented));
        List<JSONObject> out = new ArrayList<>();
        for (Thread t : list) {
            out.add(store.threadJson(t, r.viewer()));
        }
        return r.page(out, 20);
    }

    /** The comments of a thread (or the replies to parentId), oldest first, each with its replies. */
    private Object comments(Req r) throws Failure, JSONException {
        Thread t = thread(r, false);
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : store.comments(t.id, Math.max(0, r.lng("parentId", 0)))) {
            list.add(store.commentJson(c, r.viewer(), true));
        }
        JSONObject extras = new JSONObject().put("subscribed", store.subscriptions.contains("thread:" + t.id + ":" + r.viewer()))
                .put("thread", store.threadJson(t, r.viewer()));
        return new Reply(r.page(list, 20), extras);
    }

    /** Starts a thread in a forum, or changes one ("threadId") of the signed-in member. */
    private JSONObject saveThread(Req r) throws Failure, JSONException {
        long me = r.me();
        String title = r.need("title", "Please, give your discussion a title.");
        Thread t;
        if (r.lng("threadId", 0) > 0) {
            t = thread(r, true);
            t.title = title;
            t.message = r.str("message", "");
        } else {
            Forum forum = forum(r.lng("forumId", 0));
            t = store.newThread(me, forum.id, title, r.str("message", ""));
            t.languageTag = forum.languageTag;
        }
        t.mediaIds.clear();
        t.mediaIds.addAll(ownMedia(r, me));
        return store.threadJson(t, me);
    }

    private List<Long> ownMedia(Req r, long me) {
        List<Long> ids = new ArrayList<>();
        for (Long id : r.longs("mediaIds")) {
            if (store.media.containsKey(id) && store.media.get(id).userId == me) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The thread about a craft or a collection item, made on first use. */
    private Object threadBySubject(Req r) throws Failure, JSONException {
        long me = r.me();
        String type = r.str("subjectType", "");
        long id = r.lng("subjectId", 0);
        Thread t;
        if ("collection_item".equals(type)) {
            Entry e = entry(r, id);
            if (e.threadId == null || !store.threads.containsKey(e.threadId)) {
                Craft c = store.craft(e.rootId, null, me);
                t = store.newThread(me, 0, c != null ? c.title : "", "");
                t.subjectType = type;
                t.subjectId = e.id;
                t.members.addAll(store.folders.get(e.folderId).access.keySet());
                for (Long member : t.members) {
                    store.subscriptions.add("thread:" + t.id + ":" + member);
                }
                e.threadId = t.id;
            }
            t = store.threads.get(e.threadId);
        } else {
            Craft c = store.craft(id, null, me);
            if (c == null) {
                throw new Failure(404, "This craft could not be found.");
            }
            t = store.craftThread(c);
        }
        return store.threadJson(t, me);
    }

    private Object deleteThread(Req r) throws Failure, JSONException {
        Thread t = thread(r, true);
        t.deleted = true;
        return new JSONObject().put("id", t.id);
    }

    private Object flag(Object flagged) throws JSONException {
        if (flagged instanceof Thread) {
            ((Thread) flagged).flags++;
            return new JSONObject().put("id", ((Thread) flagged).id).put("flagged", true);
        }
        ((Comment) flagged).flags++;
        return new JSONObject().put("id", ((Comment) flagged).id).put("flagged", true);
    }

    /** The signed-in member has seen the thread: it counts a view and its notifications are read. */
    private Object viewThread(Req r) throws Failure, JSONException {
        long me = r.me();
        Thread t = thread(r, false);
        t.viewCount++;
        store.threadViews.put(t.id + ":" + me, Store.now());
        for (Notification n : store.notifications) {
            if (n.userId == me && n.read == 0 && "forum_thread".equals(n.subjectType) && n.subjectId == t.id) {
                n.read = Store.now();
            }
        }
        return new JSONObject().put("id", t.id).put("viewCount", t.viewCount);
    }

    private Object subscribe(Req r, String key) throws Failure, JSONException {
        String subscription = key + ":" + r.me();
        if (r.bool("subscribed")) {
            store.subscriptions.add(subscription);
        } else {
            store.subscriptions.remove(subscription);
        }
        return new JSONObject().put("subscribed", r.bool("subscribed"));
    }

    /**
     * Adds a comment (or a reply, with parentId), or changes the member's own one (commentId).
     * The commenter follows the thread from then on; its other followers, and for private threads
     * its members, get a notification.
     */
    private Object saveComment(Req r) throws Failure, JSONException {
        long me = r.me();
        Thread t = thread(r, false);
        String message = r.str("message", "");
        List<Long> mediaIds = ownMedia(r, me);
        if (message.isEmpty() && mediaIds.isEmpty()) {
            throw new Failure(400, "Please, write something.");
        }
        Comment c;
        if (r.lng("commentId", 0) > 0) {
            c = comment(r);
            if (c.userId != me) {
                throw new Failure(403, "Only its author can change this comment.");
            }
            c.message = message;
            c.lastUpdated = Store.now();
            c.mediaIds.clear();
            c.mediaIds.addAll(mediaIds);
            c.attachmentIds.clear();
            for (String url : Store.urls(message)) {
                c.attachmentIds.add(store.link(url).id);
            }
            return store.commentJson(c, me, true);
        }
        long parentId = Math.max(0, r.lng("parentId", 0));
        if (parentId > 0 && (!store.comments.containsKey(parentId) || store.comments.get(parentId).threadId != t.id)) {
            throw new Failure(404, "The comment you answer could not be found.");
        }
        c = store.addComment(t, me, parentId, message, mediaIds);
        store.subscriptions.add("thread:" + t.id + ":" + me);
        store.threadViews.put(t.id + ":" + me, c.created);
        User author = store.user(me);
        String text = message.isEmpty() ? author.name + " sent a picture" : message;
        if (t.isPrivate) {
            for (Long member : t.members) {
                store.notify(member, me, "pm", "pm_" + t.id, author.name, text, "forum_thread", t.id);
            }
        } else {
            for (User u : new ArrayList<>(store.users.values())) {
                boolean replyTo = parentId > 0 && store.comments.get(parentId).userId == u.id;
                if (replyTo || store.subscriptions.contains("thread:" + t.id + ":" + u.id)) {
                    store.notify(u.id, me, "comment", "thread_" + t.id, author.name + " on " + t.title, text, "forum_thread", t.id);
                }
            }
        }
        return store.commentJson(c, me, true);
    }

    /** Removes a comment: its author, the thread's author or staff may. */
    private Object deleteComment(Req r) throws Failure, JSONException {
        long me = r.me();
        Comment c = comment(r);
        Thread t = store.threads.get(c.threadId);
        if (c.userId != me && (t == null || t.userId != me) && store.user(me).roles < 4) {
            throw new Failure(403, "You can't delete this comment.");
        }
        c.deleted = true;
        return new JSONObject().put("id", c.id).put("deleted", true);
    }

    private Object privateThreads(Req r) throws Failure, JSONException {
        long me = r.me();
        List<Thread> list = new ArrayList<>();
        for (Thread t : store.threads.values()) {
            if (t.isPrivate && !t.deleted && t.members.contains(me)) {
                list.add(t);
            }
        }
        return new Reply(threadPage(r, list), new JSONObject());
    }

    /** The private thread between the signed-in member and userId, started on first use. */
    private Object privateThread(Req r) throws Failure, JSONException {
        long me = r.me();
        User other = store.user(r.lng("userId", 0));
        if (other == null || other.id == me) {
            throw new Failure(404, "This member could not be found.");
        }
        for (Thread t : store.threads.values()) {
            if (t.isPrivate && !t.deleted && t.members.size() == 2 && t.members.contains(me) && t.members.contains(other.id)) {
                return store.threadJson(t, me);
            }
        }
        Thread t = store.newThread(me, 0, "", "");
        t.isPrivate = true;
        t.members.add(me);
        t.members.add(other.id);
        store.subscriptions.add("thread:" + t.id + ":" + other.id);
        return store.threadJson(t, me);
    }

    /* ------------------------------------------------------------- *
     * Reactions
     * ------------------------------------------------------------- */

    /** Crafts are reacted to as a whole: "craft_item" with its rootId counts as "craft_item_root". */
    private static String subjectType(String type) {
        return "craft_item".equals(type) ? "craft_item_root" : type;
    }

    private Object react(Req r) throws Failure, JSONException {
        long me = r.me();
        String type = subjectType(r.need("subjectType", "Nothing to react to."));
        long id = r.lng("subjectId", 0);
        String reaction = r.need("reaction", "No reaction given.");
        Craft craft = "craft_item_root".equals(type) ? store.craft(id, null, me) : null;
        Comment comment = "forum_comment".equals(type) ? store.comments.get(id) : null;
        if (craft == null && comment == null) {
            throw new Failure(404, "This could not be found.");
        }
        boolean had = false;
        for (Iterator<Reaction> it = store.reactions.iterator(); it.hasNext(); ) {
            Reaction x = it.next();
            if (x.userId == me && x.subjectType.equals(type) && x.subjectId == id && x.reaction.equals(reaction)) {
                had = true;
                if (r.bool("delete")) {
                    it.remove();
                }
            }
        }
        if (!had && !r.bool("delete")) {
            Reaction x = new Reaction();
            x.id = store.newId();
            x.userId = me;
            x.subjectType = type;
            x.subjectId = id;
            x.reaction = reaction;
            x.created = Store.now();
            store.reactions.add(x);
            User from = store.user(me);
            if (craft != null) {
                store.count(craft.rootId, 1);
                store.notify(craft.authorId, me, "reaction", "reaction_" + type + "_" + id, from.name,
                        from.name + " reacted to " + craft.title, "craft_item", craft.id);
            } else {
                store.notify(comment.userId, me, "reaction", "reaction_" + type + "_" + id, from.name,
                        from.name + " reacted to your comment", "forum_thread", comment.threadId);
            }
        }
        // the comment screen keeps the answer as the comment's "reactions"
        return store.reactionsByEmoji(type, id);
    }

    private JSONObject reactionJson(Reaction x, long viewer) throws JSONException {
        JSONObject subject = null;
        if ("craft_item_root".equals(x.subjectType)) {
            Craft c = store.craft(x.subjectId, null, viewer);
            subject = c != null ? store.craftJson(c, viewer) : null;
        } else if ("forum_comment".equals(x.subjectType) && store.comments.containsKey(x.subjectId)) {
            subject = store.commentJson(store.comments.get(x.subjectId), viewer, false);
        }
        return new JSONObject().put("type", "reaction").put("id", x.id).put("reaction", x.reaction).put("created", x.created)
                .put("author", store.userJson(store.user(x.userId))).put("subject", subject);
    }

    private Object reactionsBySubject(Req r) throws JSONException {
        String type = subjectType(r.str("subjectType", ""));
        long id = r.lng("subjectId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (Reaction x : Req.reversed(store.reactions)) {
            if (x.subjectType.equals(type) && x.subjectId == id) {
                list.add(reactionJson(x, r.viewer()));
            }
        }
        return r.page(list, 30);
    }

    private Object reactionsForProfile(Req r) throws JSONException {
        long userId = r.lng("userId", 0);
        List<JSONObject> list = new ArrayList<>();
        for (Reaction x : Req.reversed(store.reactions)) {
            JSONObject json = x.userId == userId ? reactionJson(x, r.viewer()) : null;
            if (json != null && json.has("subject")) {
                list.add(json);
            }
        }
        return r.page(list, 20);
    }

    /** The signed-in member's reactions: {subjectType: {subjectId: [reactions]}}. */
    private Object myReactions(Req r) throws Failure, JSONException {
        long me = r.me();
        JSONObject out = new JSONObject();
        for (Reaction x : store.reactions) {
            if (x.userId == me) {
                JSONObject byId = out.optJSONObject(x.subjectType);
                if (byId == null) {
                    byId = new JSONObject();
                    out.put(x.subjectType, byId);
                }
                String key = String.valueOf(x.subjectId);
                byId.put(key, (byId.has(key) ? byId.getJSONArray(key) : new JSONArray()).put(x.reaction));
            }
        }
        return out;
    }

    /* ------------------------------------------------------------- *
     * Collections
     * ------------------------------------------------------------- */

    /** A collection in which the signed-in member has at least the role given. */
    private Folder folder(Req r, long id, int role) throws Failure {
        Folder f = store.folders.get(id);
        long me = r.me();
        if (f == null || !f.access.containsKey(me)) {
            throw new Failure(404, "This collection could not be found.");
        }
        if ((f.access.get(me) & role) != role) {
            throw new Failure(403, "You are not allowed to do this in this collection.");
        }
        return f;
    }

    private Object folders(List<Folder> list, long owner) throws JSONException {
        JSONArray out = new JSONArray();
        for (Folder f : list) {
            if (owner < 0 || f.ownerId == owner) {
                out.put(store.folderJson(f));
            }
        }
        return out;
    }

    private JSONObject createFolder(Req r) throws Failure, JSONException {
        Folder f = new Folder();
        f.id = store.newId();
        f.ownerId = r.me();
        f.name = r.need("name", "Please, give your collection a name.");
        f.folderType = (int) r.lng("type", 4);
        f.created = f.lastUpdated = Store.now();
        f.access.put(f.ownerId, OWNER);
        store.folders.put(f.id, f);
        return store.folderJson(f);
    }

    private Object renameFolder(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), ADMIN);
        f.name = r.need("name", "Please, give your collection a name.");
        f.lastUpdated = Store.now();
        return store.folderJson(f);
    }

    private Object deleteFolder(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), OWNER);
        store.folders.remove(f.id);
        return new JSONObject().put("id", f.id);
    }

    private Object leaveFolder(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), MEMBER);
        if (f.ownerId == r.me()) {
            throw new Failure(400, "The owner of a collection can delete it, but not leave it.");
        }
        f.access.remove(r.me());
        return new JSONObject().put("id", f.id);
    }

    /** Gives a member other roles, or takes them out of the collection when no roles are sent. */
    private Object updateAccess(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), ADMIN);
        long userId = r.lng("userId", 0);
        if (userId == f.ownerId || store.user(userId) == null) {
            throw new Failure(400, "The owner's access can't be changed.");
        }
        long roles = r.lng("roles", -1);
        if (roles < 0) {
            f.access.remove(userId);
        } else {
            f.access.put(userId, (int) roles == ADMIN ? ADMIN : MEMBER);
        }
        return store.folderJson(f);
    }

    private JSONObject createInvite(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), MEMBER);
        String token = UUID.randomUUID().toString().replace("-", "");
        store.invites.put(token, f.id);
        return new JSONObject().put("token", token).put("folderId", f.id).put("url", store.baseUrl + "/collection-invite/" + token);
    }

    private Folder invited(Req r) throws Failure {
        Long id = store.invites.get(r.str("token", ""));
        Folder f = id != null ? store.folders.get(id) : null;
        if (f == null) {
            throw new Failure(404, "This invitation is no longer valid.");
        }
        return f;
    }

    private Object redeemInvite(Req r) throws Failure, JSONException {
        long me = r.me();
        Folder f = invited(r);
        if (!f.access.containsKey(me)) {
            f.access.put(me, MEMBER);
            User user = store.user(me);
            store.notify(f.ownerId, me, "collection", "collection_" + f.id, f.name,
                    user.name + " joined " + f.name, "collection_folder", f.id);
        }
        return store.folderJson(f);
    }

    private Entry entry(Req r, long id) throws Failure {
        for (Folder f : store.folders.values()) {
            for (Entry e : f.entries) {
                if (e.id == id) {
                    folder(r, f.id, MEMBER);
                    return e;
                }
            }
        }
        throw new Failure(404, "This craft is not in the collection.");
    }

    /** Adds a craft to a collection, or takes it out; 505 when it already is (or isn't) there. */
    private Object saveEntry(Req r, boolean add) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), MEMBER);
        long rootId = r.lng("craftItemRootId", 0);
        Entry found = null;
        for (Entry e : f.entries) {
            if (e.rootId == rootId) {
                found = e;
            }
        }
        if (add) {
            if (found != null) {
                throw new Failure(505, "This craft is already in the collection.");
            }
            if (store.craft(rootId, null, r.me()) == null) {
                throw new Failure(404, "This craft could not be found.");
            }
            found = new Entry();
            found.id = store.newId();
            found.folderId = f.id;
            found.rootId = rootId;
            found.userId = r.me();
            found.created = Store.now();
            f.entries.add(found);
        } else {
            if (found == null) {
                throw new Failure(505, "This craft is not in the collection.");
            }
            f.entries.remove(found);
        }
        f.lastUpdated = Store.now();
        return store.entryJson(found, r.me());
    }

    private Object entries(Req r) throws Failure, JSONException {
        Folder f = folder(r, r.lng("folderId", 0), MEMBER);
        List<JSONObject> list = new ArrayList<>();
        for (Entry e : Req.reversed(f.entries)) {
            list.add(store.entryJson(e, r.me()));
        }
        return r.page(list, 20);
    }

    private Object openEntry(Req r) throws Failure, JSONException {
        long me = r.me();
        folder(r, r.lng("folderId", 0), MEMBER);
        LinkedHashMap<Long, Long> mine = store.opened.get(me);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            store.opened.put(me, mine);
        }
        long rootId = r.lng("craftItemRootId", 0);
        mine.remove(rootId);
        mine.put(rootId, Store.now());
        return new JSONObject().put("rootId", rootId);
    }

    /** The crafts the member last opened from their collections, the latest first. */
    private Object lastOpened(Req r) throws Failure, JSONException {
        long me = r.me();
        List<JSONObject> list = new ArrayList<>();
        LinkedHashMap<Long, Long> mine = store.opened.get(me);
        for (Long rootId : mine == null ? new ArrayList<Long>() : Req.reversed(new ArrayList<>(mine.keySet()))) {
            Craft c = store.craft(rootId, r.locales().get(0), me);
            if (c != null) {
                list.add(store.craftJson(c, me).put("last_opened", mine.get(rootId)));
            }
        }
        return r.page(list, 50);
    }
}

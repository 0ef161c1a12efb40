// Part of the stand-in for the app's own API server (which can't be had here): crafts, the home
// feed, search, recommendations, uploads, statistics, the video editor's automations and imported
// links.
package com.garralix.stubserver;

import com.garralix.stubserver.Model.Comment;
import com.garralix.stubserver.Model.Craft;
import com.garralix.stubserver.Model.Follow;
import com.garralix.stubserver.Model.Link;
import com.garralix.stubserver.Model.Media;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The craft paths of the stand-in API server. A saved craft is kept with its steps, media and
 * language, comes back from item/get, and once published shows in the feed, in search and on its
 * author's profile.
 */
class ItemApi {

    private static final int SECTION_SIZE = 12;

    private final Store store;

    ItemApi(Store store) {
        this.store = store;
    }

    void register(Map<String, Route> routes) {
        routes.put("/api/home/sections/pages.json", this::sections);
        routes.put("/api/item/get-list.json", this::getList);
        routes.put("/api/item/get.json", r -> Reply.atTop(get(r)));
        routes.put("/api/item/get-by-item.json", this::get);
        routes.put("/api/item/view.json", this::view);
        routes.put("/api/item/delete.json", this::delete);
        routes.put("/api/item/list-for-profile.json", this::listForProfile);
        routes.put("/api/secure/item/list-for-offline.json", this::listForOffline);
        routes.put("/api/secure/item/save.json", this::save);
        routes.put("/api/secure/item/publish.json", this::publish);
        routes.put("/api/recommendation/craft-item/list.json", this::recommend);
        routes.put("/api/recommendation/home/notification.json", r -> {
            JSONObject digest = UserApi.digest(store, r.viewer());
            return digest != null ? digest : JSONObject.NULL;
        });
        routes.put("/api/search/query.json", this::search);
        routes.put("/api/search/autocomplete.json", this::autocomplete);
        routes.put("/api/search/top-queries.json", this::topQueries);
        routes.put("/api/search/track.json", this::trackSearch);
        routes.put("/api/search/session/track.json", this::trackSearch);
        routes.put("/api/secure/upload/create-link.json", this::createLink);
        routes.put("/api/secure/upload/media.json", r -> Reply.atTop(upload(r)));
        routes.put("/api/secure/upload/list-by-user.json", this::listUploads);
        routes.put("/api/secure/media/delete.json", this::deleteMedia);
        routes.put("/api/secure/stats/get-for-item-author.json", this::stats);
        routes.put("/api/translation/translate.json", this::translate);
        routes.put("/api/video/list-gifs.json", this::gifs);
        routes.put("/api/video/editor/create-automations.json", this::automations);
        routes.put("/api/video/editor/create-automations-simple.json", this::automations);
        routes.put("/api/attachment/external/link/preview.json", this::linkPreview);
        routes.put("/api/secure/search/crawler/import.json", r -> Reply.atTop(importLink(r)));
    }

    private List<JSONObject> json(List<Craft> crafts, long viewer) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Craft c : crafts) {
            out.add(store.craftJson(c, viewer));
        }
        return out;
    }

    /**
     * The home feed in sections: crafts of followed members, then one section per language the
     * device asks for, then the others. With "section" (and "languageTag"), one page of that
     * section alone, as the section's nextUrl asks for it.
     */
    private Object sections(Req r) throws JSONException {
        long viewer = r.viewer();
        List<String> languages = r.locales();
        List<Craft> all = store.publishedCrafts(languages);
        Set<Long> placed = new HashSet<>();
        List<Object[]> sections = new ArrayList<>();
        if (viewer != 0) {
            Set<Long> followed = new HashSet<>();
            for (Follow f : store.followings(viewer, "user")) {
                followed.add(Long.parseLong(f.subjectId));
            }
            List<Craft> list = new ArrayList<>();
            for (Craft c : all) {
                if (followed.contains(c.authorId)) {
                    list.add(c);
                }
            }
            sections.add(new Object[]{"followings", languages.get(0), list});
        }
        for (String tag : languages) {
            List<Craft> list = new ArrayList<>();
            for (Craft c : all) {
                if (!placed.contains(c.rootId) && Store.language(c.languageTag).equals(Store.language(tag))) {
                    list.add(c);
                    placed.add(c.rootId);
                }
            }
            sections.add(new Object[]{"language", tag, list});
        }
        List<Craft> others = new ArrayList<>();
        for (Craft c : all) {
            if (!placed.contains(c.rootId)) {
                others.add(c);
            }
        }
        sections.add(new Object[]{"others", languages.get(0), others});

        String only = r.str("section");
        JSONArray out = new JSONArray();
        JSONObject result = new JSONObject();
        for (Object[] s : sections) {
            @SuppressWarnings("unchecked")
            List<Craft> list = (List<Craft>) s[2];
            String type = (String) s[0];
            String tag = (String) s[1];
            if (only == null ? list.isEmpty() : !(only.equals(type) && tag.equals(r.str("languageTag", tag)))) {
                continue;
            }
            int start = only == null ? 0 : (int) r.lng("start", 0);
            int size = only == null ? SECTION_SIZE : r.size(SECTION_SIZE);
            JSONArray items = new JSONArray();
            for (int i = start; i < list.size() && i < start + size; i++) {
                items.put(store.craftJson(list.get(i), viewer));
            }
            JSONObject page = new JSONObject().put("list", items);
            if (start + size < list.size()) {
                try {
                    page.put("nextUrl", "/api/home/sections/pages.json?section=" + type + "&languageTag="
                            + URLEncoder.encode(tag, "UTF-8") + "&size=" + size + "&start=" + (start + size));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            String title = "followings".equals(type) ? "From people you follow" : "";
            out.put(new JSONObject().put("type", type).put("languageTag", tag).put("title", title).put("page", page));
            if (only != null) {
                result.put("list", items).put("nextUrl", page.opt("nextUrl"));
            }
        }
        return result.put("sections", out);
    }

    /** The crafts of a list of rootIds ("ids", comma separated), in that order. */
    private Object getList(Req r) throws JSONException {
        List<Craft> list = new ArrayList<>();
        for (Long id : r.longs("ids")) {
            Craft c = store.craft(id, r.locales().get(0), r.viewer());
            if (c != null) {
                list.add(c);
            }
        }
        return r.page(json(list, r.viewer()), 20);
    }

    private Craft craftParam(Req r, String key) throws Failure {
        Craft c = store.craft(r.id(key), r.str("languageTag"), r.viewer());
        if (c == null) {
            throw new Failure(404, "This craft could not be found.");
        }
        return c;
    }

    private JSONObject get(Req r) throws Failure, JSONException {
        return store.craftJson(craftParam(r, "id"), r.viewer());
    }

    private Object view(Req r) throws JSONException {
        Craft c = store.crafts.get(r.lng("craftItemId", 0));
        if (c == null) {
            c = store.craft(r.lng("craftRootId", 0), null, r.viewer());
        }
        if (c != null) {
            c.viewCount++;
            store.count(c.rootId, 0);
        }
        return new JSONObject().put("viewed", c != null);
    }

    private Craft ownCraft(Req r, long id) throws Failure {
        Craft c = store.crafts.get(id);
        if (c == null) {
            throw new Failure(404, "This craft could not be found.");
        }
        User me = store.user(r.me());
        if (c.authorId != me.id && me.roles < 4) {
            throw new Failure(403, "Only its author can change this craft.");
        }
        return c;
    }

    private Object delete(Req r) throws Failure, JSONException {
        Craft c = ownCraft(r, r.lng("id", 0));
        store.crafts.remove(c.id);
        return new JSONObject().put("id", c.id).put("rootId", c.rootId);
    }

    /**
     * A member's published crafts, and their drafts too when they look at their own profile; the
     * page holds their number ("count") for the profile's header.
     */
    private Object listForProfile(Req r) throws JSONException {
        long userId = r.lng("userId", 0);
        List<Craft> list = new ArrayList<>();
        for (Craft c : Req.reversed(new ArrayList<>(store.crafts.values()))) {
            if (c.authorId == userId && !c.external && (c.published > 0 || userId == r.viewer())) {
                list.add(c);
            }
        }
        return r.page(json(list, r.viewer()), 20).put("count", list.size());
    }

    private Object listForOffline(Req r) throws Failure, JSONException {
        long me = r.me();
        JSONArray out = new JSONArray();
        for (Craft c : store.crafts.values()) {
            if (c.authorId == me) {
                out.put(store.craftJson(c, me));
            }
        }
        return out;
    }

    /**
     * Saves a craft as the editor sends it (ApiHelper.buildVideoParams): a new craft without id, a
     * new language version of a craft with rootId, or changes to a version with id. Steps come in
     * verticalDetailJson; their media are kept by id ("mediaIds").
     */
    private Object save(Req r) throws Failure, JSONException {
        long me = r.me();
        long id = r.lng("id", 0);
        long rootId = r.lng("rootId", 0);
        String languageTag = r.str("languageTag", "en-US");
        Craft named = store.crafts.get(id);
        if (named != null && !named.languageTag.equalsIgnoreCase(languageTag)) {
            // A translation EditorActivity opens keeps the id of the version it was made from (it
            // marks its own id -1 under the empty name): a version keeps its language, so the save
            // goes to the version in the language sent.
            id = 0;
            rootId = named.rootId;
        }
        Craft c = null;
        if (id > 0) {
            c = ownCraft(r, id);
        } else if (rootId > 0 && !store.versions(rootId).isEmpty()) {
            for (Craft v : store.versions(rootId)) {
                if (v.languageTag.equalsIgnoreCase(languageTag) && v.authorId == me) {
                    c = v;
                }
            }
        }
        if (c == null) {
            c = new Craft();
            c.id = store.newId();
            c.rootId = rootId > 0 && !store.versions(rootId).isEmpty() ? rootId : c.id;
            c.authorId = me;
            c.created = Store.now();
            if (c.rootId != c.id) {
                c.translatedFrom = store.versions(rootId).get(0).languageTag;
            }
            store.crafts.put(c.id, c);
        }
        c.title = r.str("title", "");
        c.subtitle = r.str("subtitle", "");
        c.description = r.str("description", "");
        c.vertical = r.str("vertical", "cooking");
        c.languageTag = languageTag;
        c.aii = r.str("aii");
        long cover = r.lng("coverMediaUploadId", 0);
        c.coverMediaId = store.media.containsKey(cover) ? cover : null;
        String experience = r.str("videoConfigJson", "");
        c.experience = experience.startsWith("{") ? new JSONObject(experience) : null;
        String detail = r.str("verticalDetailJson", "{}");
        c.verticalDetail = keepMediaIds(new JSONObject(detail.startsWith("{") ? detail : "{}"));
        c.lastUpdated = Store.now();
        return store.craftJson(c, me);
    }

    /** Each step keeps the ids of its media; the media themselves are given out from the uploads. */
    private JSONObject keepMediaIds(JSONObject detail) throws JSONException {
        JSONObject groups = detail.optJSONObject("directionGroups");
        JSONArray list = groups != null ? groups.optJSONArray("list") : null;
        for (int g = 0; list != null && g < list.length(); g++) {
            JSONArray directions = list.optJSONObject(g) != null ? list.optJSONObject(g).optJSONArray("directions") : null;
            for (int d = 0; directions != null && d < directions.length(); d++) {
                JSONObject direction = directions.optJSONObject(d);
                if (direction == null) {
                    continue;
                }
                JSONArray ids = new JSONArray();
                JSONArray given = direction.optJSONArray("mediaIds");
                JSONArray medias = direction.optJSONArray("medias");
                for (int m = 0; given != null && m < given.length(); m++) {
                    ids.put(given.optLong(m));
                }
                for (int m = 0; given == null && medias != null && m < medias.length(); m++) {
                    JSONObject media = medias.optJSONObject(m);
                    if (media != null && media.optLong("id", 0) > 0) {
                        ids.put(media.optLong("id"));
                    }
                }
                direction.remove("medias");
                direction.put("mediaIds", ids);
            }
        }
        return detail;
    }

    /** Publishes a craft (it needs a title and a cover photo) or takes it back to the drafts. */
    private Object publish(Req r) throws Failure, JSONException {
        Craft c = ownCraft(r, r.lng("itemId", 0));
        if (!"false".equals(r.str("publish", "true"))) {
            if (c.title.isEmpty() || c.coverMediaId == null) {
                throw new Failure(400, "A craft needs a title and a cover photo to be published.");
            }
            if (c.published == 0) {
                c.published = Store.now();
                User author = store.user(c.authorId);
                for (User follower : store.followers(c.authorId)) {
                    store.notify(follower.id, author.id, "publish", "publish_" + c.rootId, author.name,
                            author.name + " published " + c.title, "craft_item", c.id);
                }
            }
        } else {
            c.published = 0;
        }
        return store.craftJson(c, r.viewer());
    }

    /** Other crafts like this one: more title words in common first, the same language next. */
    private Object recommend(Req r) throws JSONException {
        long rootId = r.lng("rootId", 0);
        final List<String> words = Req.words(r.str("title"));
        final String tag = r.str("languageTag", "en-US");
        List<Craft> list = new ArrayList<>();
        final Map<Craft, Integer> score = new HashMap<>();
        for (Craft c : store.publishedCrafts(Arrays.asList(tag))) {
            if (c.rootId != rootId) {
                int s = Store.language(c.languageTag).equals(Store.language(tag)) ? 1 : 0;
                for (String w : Req.words(Store.text(c))) {
                    s += words.contains(w) ? 10 : 0;
                }
                score.put(c, s);
                list.add(c);
            }
        }
        list.sort((a, b) -> score.get(b) - score.get(a));
        return r.page(json(list, r.viewer()), 4);
    }

    private Object search(Req r) throws JSONException {
        String query = r.str("q", "");
        List<Craft> found = store.search(query, r.lng("userId", 0), r.locales());
        JSONArray terms = new JSONArray();
        for (String w : Req.words(query)) {
            terms.put(new JSONObject().put("t", w));
        }
        JSONArray related = new JSONArray();
        for (String known : store.queryCounts.keySet()) {
            if (!known.equalsIgnoreCase(query) && !Collections.disjoint(Req.words(known), Req.words(query))) {
                related.put(store.queryJson(known, r.locales().get(0)));
            }
        }
        String slug = String.join("-", Req.words(query));
        JSONObject extras = new JSONObject().put("query", query).put("matchedTerms", terms).put("relatedQueries", related)
                .put("canonical", slug).put("canonicalUrl", "/explore/" + slug).put("count", found.size());
        return new Reply(r.page(json(found, r.viewer()), 12), extras);
    }

    /** Known queries and craft titles that hold what was typed, the typed part in bold. */
    private Object autocomplete(Req r) throws JSONException {
        String q = r.str("q", "").toLowerCase(Locale.ROOT);
        List<String> candidates = new ArrayList<>(store.queryCounts.keySet());
        for (Craft c : store.publishedCrafts(null)) {
            candidates.add(c.title);
        }
        JSONArray queries = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (String candidate : candidates) {
            int at = candidate.toLowerCase(Locale.ROOT).indexOf(q);
            if (!q.isEmpty() && at >= 0 && seen.add(candidate.toLowerCase(Locale.ROOT)) && queries.length() < 8) {
                String html = candidate.substring(0, at) + "<b>" + candidate.substring(at, at + q.length()) + "</b>"
                        + candidate.substring(at + q.length());
                queries.put(new JSONObject().put("type", "search_query").put("query", candidate).put("html", html));
            }
        }
        return new JSONObject().put("queries", queries);
    }

    /**
     * The most searched queries first; extras name the top one ("track", with its canonical
     * address) for the app's indexing.
     */
    private Object topQueries(Req r) throws JSONException {
        List<String> queries = new ArrayList<>(store.queryCounts.keySet());
        queries.sort((a, b) -> store.queryCounts.get(b) - store.queryCounts.get(a));
        JSONArray out = new JSONArray();
        for (String q : queries.subList(0, Math.min(queries.size(), r.size(96)))) {
            out.put(store.queryJson(q, r.locales().get(0)));
        }
        JSONObject extras = new JSONObject().put("count", out.length());
        if (out.length() > 0) {
            String slug = out.getJSONObject(0).getString("canonical");
            extras.put("track", new JSONObject().put("query", out.getJSONObject(0).getString("query")))
                    .put("canonical", slug).put("canonicalUrl", "/explore/" + slug);
        }
        return new Reply(out, extras);
    }

    private Object trackSearch(Req r) throws JSONException {
        String query = r.str("query", "").trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            store.queryCounts.put(query, store.queryCounts.containsKey(query) ? store.queryCounts.get(query) + 1 : 1);
        }
        JSONObject event = new JSONObject().put("path", r.path).put("query", query).put("userId", r.str("userId"))
                .put("searchSession", r.str("searchSession")).put("created", Store.now());
        store.trackedEvents.add(event);
        return new JSONObject();
    }

    /** Where the next upload goes: a one-time url on this server. */
    private Object createLink(Req r) throws JSONException {
        String link = UUID.randomUUID().toString();
        store.uploadLinks.add(link);
        return new JSONObject().put("url", store.baseUrl + "/api/secure/upload/media.json?link=" + link);
    }

    /** Keeps the multipart "file" and answers with the media object, url included. */
    private JSONObject upload(Req r) throws Failure, JSONException {
        long me = r.me();
        String link = r.str("link");
        if (link != null && !store.uploadLinks.remove(link)) {
            throw new Failure(410, "This upload link was already used.");
        }
        if (r.fileBytes == null || r.fileBytes.length == 0) {
            throw new Failure(400, "No file was uploaded.");
        }
        String type = r.fileType;
        String name = r.fileName == null ? "" : r.fileName.toLowerCase(Locale.ROOT);
        if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
            type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".gif") ? "image/gif" : name.endsWith(".webp") ? "image/webp" : "image/jpeg";
        }
        Media m = store.addMedia(me, r.fileBytes, type);
        return store.mediaJson(m.id);
    }

    private Object listUploads(Req r) throws Failure, JSONException {
        long me = r.me();
        List<JSONObject> list = new ArrayList<>();
        for (Media m : Req.reversed(new ArrayList<>(store.media.values()))) {
            if (m.userId == me && !m.contentType.startsWith("audio/")) {
                list.add(store.mediaJson(m.id));
            }
        }
        return r.page(list, 30);
    }

    private Object deleteMedia(Req r) throws Failure, JSONException {
        long me = r.me();
        Media m = store.media.get(r.lng("id", 0));
        if (m == null || m.userId != me) {
            throw new Failure(404, "This media could not be found.");
        }
        store.media.remove(m.id);
        return new JSONObject().put("id", m.id);
    }

    /** Views and reactions per day of a craft, for its author, in the chart's format. */
    private Object stats(Req r) throws Failure, JSONException {
        Craft c = store.craft(r.lng("id", 0), null, r.me());
        if (c == null || c.authorId != r.me()) {
            throw new Failure(403, "Only its author can see the statistics of a craft.");
        }
        TreeMap<String, int[]> days = store.stats.get(c.rootId);
        JSONObject perDay = new JSONObject();
        int[] sum = new int[2];
        String last = null;
        for (Map.Entry<String, int[]> e : days == null ? new TreeMap<String, int[]>().entrySet() : days.entrySet()) {
            perDay.put(e.getKey(), new JSONObject().put("1", e.getValue()[0]).put("2", e.getValue()[1]));
            sum[0] += e.getValue()[0];
            sum[1] += e.getValue()[1];
            last = e.getKey();
        }
        JSONArray out = new JSONArray();
        if (last != null) {
            out.put(new JSONObject().put("lastUpdatedDay", Long.parseLong(last)).put("dayPerMetricPerCount", perDay)
                    .put("metricPerCountSum", new JSONObject().put("1", sum[0]).put("2", sum[1]))
                    .put("metricIndexes", new JSONObject().put("view", 1).put("react", 2)).put("lastMetricIndex", 2));
        }
        return out;
    }

    /**
     * A comment in another language. No translation engine stands behind this server: a
     * translation the comment already has is given; otherwise the text comes back as it is, in
     * its own language.
     */
    private Object translate(Req r) throws Failure, JSONException {
        Comment c = store.comments.get(r.lng("subjectId", 0));
        if (c == null) {
            throw new Failure(404, "This comment could not be found.");
        }
        String tag = r.str("outputLanguageTag", c.language);
        String text = c.translations.get(tag);
        return new JSONObject().put("text", text != null ? text : c.message).put("language", text != null ? tag : c.language)
                .put("subjectType", "forum_comment").put("subjectId", c.id);
    }

    private Object gifs(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (Media m : store.media.values()) {
            if (m.gif) {
                out.put(store.mediaJson(m.id));
            }
        }
        return out;
    }

    /**
     * The video editor's starting point: the clips of a craft ("craftItemId": its photos and
     * videos, a photo shown for 4 s), or the clips given ("clips", laid out as
     * ItemHelper.buildClips does), the sound tracks and the themes, with one output per theme, and
     * as the starting track and theme the craft's saved ones, else the first.
     */
    private Object automations(Req r) throws Failure, JSONException {
        JSONArray clips = new JSONArray();
        Craft c = null;
        if (r.str("clips", "").startsWith("[")) {
            JSONArray given = new JSONArray(r.str("clips"));
            for (int i = 0; i < given.length(); i++) {
                JSONObject texture = given.optJSONObject(i);
                if (texture != null && !texture.optString("mediaFile").isEmpty()) {
                    clips.put(new JSONObject().put("videoTexture", texture));
                }
            }
        } else {
            c = store.crafts.get(r.lng("craftItemId", 0));
            if (c == null) {
                throw new Failure(404, "This craft could not be found.");
            }
            clips = craftClips(store.craftJson(c, r.viewer()));
        }
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < store.audioTracks.length(); i++) {
            JSONObject track = new JSONObject(store.audioTracks.getJSONObject(i).toString());
            tracks.put(track.put("url", store.mediaUrl(store.media.get(track.getLong("id")))));
        }
        JSONArray outputs = new JSONArray();
        for (int i = 0; i < store.themes.length(); i++) {
            outputs.put(new JSONObject().put("themeId", store.themes.getJSONObject(i).getString("id")).put("clips", clips));
        }
        JSONObject chosen = c != null && c.experience != null ? c.experience : new JSONObject();
        return new JSONObject().put("craftItemId", c != null ? c.id : null).put("optimizeFor", r.str("optimizeFor"))
                .put("audioTrackId", chosen.optString("audioTrackId", store.audioTracks.length() > 0 ? store.audioTracks.getJSONObject(0).getString("id") : ""))
                .put("themeId", chosen.optString("themeId", store.themes.length() > 0 ? store.themes.getJSONObject(0).getString("id") : ""))
                .put("audioTracks", tracks).put("themes", store.themes).put("filters", new JSONArray())
                .put("themedOutputs", outputs).put("assets", new JSONArray());
    }

    /** A craft's cover, then the media of its steps, as clips of the video editor. */
    private JSONArray craftClips(JSONObject craft) throws JSONException {
        List<JSONObject> medias = new ArrayList<>();
        if (craft.optJSONObject("coverMedia") != null) {
            medias.add(craft.getJSONObject("coverMedia"));
        }
        JSONArray groups = craft.getJSONObject("verticalDetail").optJSONObject("directionGroups") != null
                ? craft.getJSONObject("verticalDetail").getJSONObject("directionGroups").optJSONArray("list") : null;
        for (int g = 0; groups != null && g < groups.length(); g++) {
            JSONArray directions = groups.getJSONObject(g).optJSONArray("directions");
            for (int d = 0; directions != null && d < directions.length(); d++) {
                JSONArray ms = directions.getJSONObject(d).optJSONArray("medias");
                for (int m = 0; ms != null && m < ms.length(); m++) {
                    medias.add(ms.getJSONObject(m));
                }
            }
        }
        JSONArray clips = new JSONArray();
        for (JSONObject m : medias) {
            boolean video = m.optBoolean("isVideo");
            String url = m.getString("url");
            JSONObject texture = new JSONObject().put("isVideo", video)
                    .put("mediaFile", video ? url : url.replace("/m/i/", "/m/iv/") + "/4000")
                    .put("mediaFilePreview", url).put("duration", video ? Math.round(m.optDouble("duration", 0)) : 4000);
            clips.put(new JSONObject().put("videoTexture", texture));
        }
        return clips;
    }

    /** What a link met in a comment points to, read from its page on first use. */
    private Object linkPreview(Req r) throws Failure, JSONException {
        Link link = store.links.get(r.lng("id", 0));
        if (link == null) {
            throw new Failure(404, "This link could not be found.");
        }
        read(link);
        JSONObject json = store.linkJson(link);
        JSONObject external = new JSONObject().put("url", link.url).put("title", link.title)
                .put("description", link.description).put("imageUrl", link.imageUrl);
        return new Reply(external, new JSONObject().put("jresult", json).put("shouldOpenPreview", true));
    }

    /**
     * Makes a craft of a web page for the signed-in member: its title, description and picture,
     * as far as the page can be read; one that can't be read keeps its address as title.
     */
    private JSONObject importLink(Req r) throws Failure, JSONException {
        long me = r.me();
        String url = r.need("url", "No link given.");
        if (!url.matches("(?i)https?://\\S+")) {
            throw new Failure(400, "This is not a web link.");
        }
        Link link = store.link(url);
        read(link);
        Craft c = new Craft();
        c.id = c.rootId = store.newId();
        c.authorId = me;
        c.title = link.title;
        c.description = link.description;
        c.vertical = r.str("reqVertical", "cooking");
        c.external = true;
        c.externalLink = store.linkJson(link);
        c.created = c.lastUpdated = c.published = Store.now();
        if (!link.imageUrl.isEmpty()) {
            byte[] picture = fetch(link.imageUrl);
            if (picture != null) {
                c.coverMediaId = store.addMedia(me, picture, "image/jpeg").id;
            }
        }
        store.crafts.put(c.id, c);
        return store.craftJson(c, me);
    }

    /** Reads title, description and picture of a link's page (og: tags first) once. */
    private void read(Link link) {
        if (link.fetched) {
            return;
        }
        link.fetched = true;
        byte[] page = fetch(link.url);
        if (page == null) {
            return;
        }
        String html = new String(page, StandardCharsets.UTF_8);
        String title = meta(html, "og:title");
        if (title == null) {
            Matcher m = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
            title = m.find() ? m.group(1).trim() : null;
        }
        if (title != null && !title.isEmpty()) {
            link.title = title;
        }
        String description = meta(html, "og:description");
        link.description = description != null ? description : meta(html, "description") != null ? meta(html, "description") : "";
        String image = meta(html, "og:image");
        link.imageUrl = image != null ? image : "";
    }

    private static String meta(String html, String name) {
        Matcher m = Pattern.compile("(?is)<meta[^>]+(?:property|name)=[\"']" + Pattern.quote(name)
                + "[\"'][^>]*content=[\"']([^\"']*)[\"']").matcher(html);
        return m.find() ? m.group(1).trim() : null;
    }

    private byte[] fetch(String url) {
        if (url.startsWith(store.baseUrl + "/")) {
            Media local = store.mediaForUrl(url);
            return local != null ? local.bytes : null;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == 200 ? Req.readAll(c.getInputStream()) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}

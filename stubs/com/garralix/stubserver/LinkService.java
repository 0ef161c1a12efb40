// Stand-in for Branch's link service (api.branch.io, which can't be had here): it makes the app's
// short links and answers a session opened from one with the data the link was made with. The
// app's Branch library reaches it through the "garralix.server" setting (BranchHelper).
package com.garralix.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The v1 paths of the link service that the library calls, JSON posted and answered. v1/url keeps
 * the link's data under a new click id and answers its short link, https://site.example/l/ and the
 * id. The others (v1/install and v1/open, and v1/logout, v1/close, v1/profile, which read only the
 * session's ids) answer a new session and, as "data" (a JSON string), the data of the link it was
 * opened from: the one of the click id sent (link_identifier, from a link_click_id in the opened
 * URI or the install referrer), else the short link opened (android_app_link_url).
 */
class LinkService {

    static final String SHORT_LINK = "https://site.example/l/";

    private final Map<String, JSONObject> links = new HashMap<>();
    private int sessions;

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject post = new JSONObject(new String(StubServer.Req.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject answer;
            if ("/v1/url".equals(path)) {
                answer = new JSONObject().put("url", make(post));
            } else {
                String id = post.optString("link_identifier", null);
                if (id == null) {
                    id = post.optString("android_app_link_url").replace(SHORT_LINK, "");
                }
                JSONObject data = links.get(id);
                String identity = post.optString("identity_id", String.valueOf(sessions + 1));
                answer = new JSONObject().put("session_id", String.valueOf(++sessions)).put("identity_id", identity)
                        .put("device_fingerprint_id", post.optString("device_fingerprint_id", identity))
                        .put("link", SHORT_LINK + "?%24identity_id=" + identity)
                        .put("data", (data != null ? data : new JSONObject().put("+clicked_branch_link", false)).toString());
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            StubServer.send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            StubServer.send(exchange, 500, new byte[0]);
        }
    }

    /**
     * Keeps a link: the data given, with the link's feature, channel, campaign, stage and tags
     * under "~" names, its click id and short link, as a session opened from it reads them.
     */
    private String make(JSONObject post) throws Exception {
        String id = String.valueOf(links.size() + 1);
        JSONObject data = new JSONObject(post.optString("data", "{}"));
        for (String key : new String[]{"feature", "channel", "campaign", "stage", "tags"}) {
            if (post.has(key)) {
                data.put("~" + key, post.get(key));
            }
        }
        data.put("~id", id).put("~referring_link", SHORT_LINK + id).put("+clicked_branch_link", true);
        links.put(id, data);
        return SHORT_LINK + id;
    }
}

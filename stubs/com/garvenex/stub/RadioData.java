/* Stand-in for the radio server's data and API answers, for tests and local runs: reads radio-data.json and answers the app's calls from it. */
package com.garvenex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class RadioData {
    static final int PAGE_SIZE = 20;

    final JSONObject root;
    final String base;
    final List<JSONObject> channels = new ArrayList<>();
    final Map<String, JSONObject> channelById = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();

    private static class User {
        String id, name, avatar, social;
        long version, modified;
        final List<String> channels = new ArrayList<>();
    }

    RadioData(String base) throws Exception {
        this.base = base;
        InputStream in = RadioData.class.getResourceAsStream("radio-data.json");
        if (in == null) {
            throw new IllegalStateException("radio-data.json is not on the classpath");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        root = new JSONObject(out.toString("UTF-8").replace("{base}", base));

        JSONArray list = root.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            add(list.getJSONObject(i));
        }
        JSONArray templates = root.getJSONArray("generate");
        for (int i = 0; i < templates.length(); i++) {
            generate(templates.getJSONObject(i));
        }
    }

    private void add(JSONObject ch) {
        channels.add(ch);
        channelById.put(ch.getString("id"), ch);
    }

    /** Makes count channels from a template, cycling through its states, genres and bitrates. */
    private void generate(JSONObject t) throws Exception {
        JSONArray states = t.optJSONArray("states");
        JSONArray genres = t.getJSONArray("genres");
        JSONArray bitrates = t.getJSONArray("bitrates");
        for (int n = 1; n <= t.getInt("count"); n++) {
            String id = t.getString("prefix") + n;
            String genre = genres.getString((n - 1) % genres.length());
            JSONObject ch = new JSONObject();
            ch.put("id", id);
            ch.put("name", t.getString("name").replace("{genre}", find("genres", "id", genre).getString("name"))
                    .replace("{n}", String.valueOf(n)));
            ch.put("country", t.getString("country"));
            if (states != null) {
                String state = states.getString((n - 1) % states.length());
                ch.put("state", state);
                ch.put("city", find("states", "id", state).getString("city"));
            } else {
                ch.put("city", t.getString("city"));
            }
            ch.put("genre", genre);
            ch.put("bitrate", bitrates.getInt((n - 1) % bitrates.length()));
            ch.put("liked", (n * 37) % 500);
            ch.put("shared", (n * 13) % 100);
            ch.put("channel", String.format(Locale.US, "%.1f FM", 88.1 + (n % 50) * 0.4));
            ch.put("stream", base + "/stream/" + id);
            if (t.has("now_playing")) {
                ch.put("now_playing", t.getString("now_playing").replace("{n}", String.valueOf(n)));
            }
            add(ch);
        }
    }

    /** The row of list whose field equals value (case-insensitive), or null. */
    JSONObject find(String list, String field, String value) {
        JSONArray rows = root.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optString(field).equalsIgnoreCase(value)) {
                return row;
            }
        }
        return null;
    }

    /** A channel as the app reads it: state, category and zone as names, cover and format filled in. */
    JSONObject channelJson(JSONObject ch) throws Exception {
        JSONObject country = find("countries", "code", ch.getString("country"));
        JSONObject state = ch.has("state") ? find("states", "id", ch.getString("state")) : null;
        JSONObject genre = find("genres", "id", ch.getString("genre"));
        JSONObject jo = new JSONObject();
        jo.put("id", ch.getString("id"));
        jo.put("name", ch.getString("name"));
        jo.put("cover", ch.optString("cover", base + "/static/cover/" + ch.getString("id") + ".png"));
        jo.put("stream", ch.getString("stream"));
        jo.put("format", ch.optString("format", "mp3"));
        jo.put("bitrate", ch.getInt("bitrate"));
        jo.put("liked", ch.getInt("liked"));
        jo.put("shared", ch.getInt("shared"));
        jo.put("city", ch.optString("city"));
        jo.put("state", state == null ? "" : state.getString("name"));
        jo.put("country", ch.getString("country"));
        jo.put("lang", country.getString("lang"));
        jo.put("category", genre.getString("name"));
        jo.put("channel", ch.optString("channel"));
        jo.put("zone", country.getString("zone"));
        return jo;
    }

    private int count(String field, String value, String field2, String value2) {
        int total = 0;
        for (JSONObject ch : channels) {
            if (ch.optString(field).equalsIgnoreCase(value)
                    && (field2 == null || ch.optString(field2).equalsIgnoreCase(value2))) {
                total++;
            }
        }
        return total;
    }

    private static JSONObject ok(String key, Object value) throws Exception {
        JSONObject data = new JSONObject();
        data.put(key, value);
        return new JSONObject().put("code", 0).put("data", data);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("code", 1).put("message", message);
    }

    private JSONObject page(List<JSONObject> rows, Map<String, String> p) throws Exception {
        int page = 0;
        try {
            page = Integer.parseInt(p.get("page"));
        } catch (Exception e) {
            // no or bad page: the first one
        }
        JSONArray out = new JSONArray();
        for (int i = page * PAGE_SIZE; i >= 0 && i < rows.size() && i < (page + 1) * PAGE_SIZE; i++) {
            out.put(channelJson(rows.get(i)));
        }
        return ok("channel", out);
    }

    private List<JSONObject> filter(String field, String value, String field2, String value2) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ch : channels) {
            if (ch.optString(field).equalsIgnoreCase(value == null ? "" : value)
                    && (field2 == null || ch.optString(field2).equalsIgnoreCase(value2 == null ? "" : value2))) {
                rows.add(ch);
            }
        }
        return rows;
    }

    /** The radio API (any of the radio hosts, path /radio). */
    synchronized JSONObject radio(Map<String, String> p) throws Exception {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "getGenre": {
                JSONArray out = new JSONArray();
                JSONArray genres = root.getJSONArray("genres");
                for (int i = 0; i < genres.length(); i++) {
                    JSONObject g = genres.getJSONObject(i);
                    out.put(new JSONObject().put("id", g.getString("id")).put("name", g.getString("name"))
                            .put("total", count("genre", g.getString("id"), null, null)));
                }
                return ok("genre", out);
            }
            case "getCountry": {
                JSONArray out = new JSONArray();
                JSONArray countries = root.getJSONArray("countries");
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject c = countries.getJSONObject(i);
                    out.put(new JSONObject().put("id", c.getString("id")).put("code", c.getString("code"))
                            .put("name", c.getString("name")).put("cover", c.getString("cover"))
                            .put("total", count("country", c.getString("code"), null, null))
                            .put("state", c.getBoolean("state")));
                }
                return ok("country", out);
            }
            case "getState": {
                JSONArray out = new JSONArray();
                JSONArray states = root.getJSONArray("states");
                for (int i = 0; i < states.length(); i++) {
                    JSONObject s = states.getJSONObject(i);
                    if (s.getString("country").equalsIgnoreCase(String.valueOf(p.get("country")))) {
                        out.put(new JSONObject().put("id", s.getString("id")).put("name", s.getString("name"))
                                .put("total", count("country", s.getString("country"), "state", s.getString("id"))));
                    }
                }
                return ok("state", out);
            }
            case "getChannelOfTop": {
                List<JSONObject> rows = new ArrayList<>(channels);
                Collections.sort(rows, new Comparator<JSONObject>() {
                    public int compare(JSONObject a, JSONObject b) {
                        return b.optInt("liked") - a.optInt("liked");
                    }
                });
                return page(rows, p);
            }
            case "getChannelOfCountry":
                return page(filter("country", p.get("country"), null, null), p);
            case "getChannelOfState":
                return page(filter("country", p.get("country"), "state", p.get("state")), p);
            case "getChannelOfGenre":
                return page(filter("genre", p.get("genre"), null, null), p);
            case "getChannelOfSearch": {
                String keyword = p.get("keyword") == null ? "" : p.get("keyword").trim().toLowerCase(Locale.ROOT);
                JSONArray out = new JSONArray();
                for (JSONObject ch : channels) {
                    if (!keyword.isEmpty() && ch.getString("name").toLowerCase(Locale.ROOT).contains(keyword)) {
                        out.put(channelJson(ch));
                    }
                }
                return ok("channel", out);
            }
            case "getSearch": {
                JSONArray out = new JSONArray();
                JSONArray words = root.getJSONObject("keywords").optJSONArray(String.valueOf(p.get("country")).toUpperCase(Locale.ROOT));
                for (int i = 0; words != null && i < words.length(); i++) {
                    out.put(new JSONObject().put("keyword", words.getString(i)));
                }
                return ok("search", out);
            }
            case "getConfig":
                return ok("config", root.getJSONObject("update"));
            default:
                return fail("unknown method " + method);
        }
    }

    /** The user API (path /user): accounts kept in memory for the server's life. */
    synchronized JSONObject user(Map<String, String> p) throws Exception {
        String method = String.valueOf(p.get("method"));
        String id = p.get("id");
        if (id == null || id.isEmpty()) {
            return fail("no id");
        }
        User u = users.get(id);
        switch (method) {
            case "getUser": {
                if (u == null) {
                    u = new User();
                    u.id = id;
                    u.modified = System.currentTimeMillis();
                    users.put(id, u);
                }
                if (p.get("name") != null) u.name = p.get("name");
                if (p.get("avatar") != null) u.avatar = p.get("avatar");
                if (p.get("social") != null) u.social = p.get("social");
                JSONArray list = new JSONArray();
                for (String cid : u.channels) {
                    list.put(channelJson(channelById.get(cid)));
                }
                return ok("user", new JSONObject().put("id", u.id).put("name", u.name).put("avatar", u.avatar)
                        .put("social", u.social).put("version", u.version).put("modified", u.modified)
                        .put("limit", root.getInt("user_limit")).put("channel", list));
            }
            case "addUserChannel":
            case "removeUserChannel": {
                if (u == null) {
                    return new JSONObject().put("code", 0).put("data", false);
                }
                boolean add = method.equals("addUserChannel");
                for (String cid : String.valueOf(p.get("channels")).split(",")) {
                    cid = cid.trim();
                    if (add && channelById.containsKey(cid) && !u.channels.contains(cid)
                            && u.channels.size() < root.getInt("user_limit")) {
                        u.channels.add(cid);
                    } else if (!add) {
                        u.channels.remove(cid);
                    }
                }
                u.version++;
                u.modified = System.currentTimeMillis();
                return new JSONObject().put("code", 0).put("data", true);
            }
            default:
                return fail("unknown method " + method);
        }
    }

    /** Each IP geolocation service's own answer, for the country the data file names. */
    JSONObject geo(String host, String ip) throws Exception {
        JSONObject loc = root.getJSONObject("localize");
        String code = loc.getString("country");
        String name = find("countries", "code", code).getString("name");
        String region = loc.getString("region");
        String city = loc.getString("city");
        JSONObject st = find("states", "name", region);
        String regionCode = st == null ? "" : st.getString("id");
        Map<String, Object> m = new LinkedHashMap<>();
        if (host.equals("ip.pycox.com")) {
            m.put("ip_address", ip); m.put("country_code", code); m.put("country_name", name);
            m.put("region_name", region); m.put("city", city);
        } else if (host.equals("ip.nf")) {
            m.put("ip", ip); m.put("country", name); m.put("country_code", code); m.put("city", city);
        } else if (host.equals("ipinfo.io")) {
            m.put("ip", ip); m.put("city", city); m.put("region", region); m.put("country", code);
        } else { // ip-api.com
            m.put("status", "success"); m.put("country", name); m.put("countryCode", code);
            m.put("region", regionCode); m.put("regionName", region); m.put("city", city); m.put("query", ip);
        }
        return new JSONObject(m);
    }

    /** The ad zone answer; the list kind is the zone's first '-' part. */
    JSONObject ads(String zone) throws Exception {
        JSONArray items = root.getJSONObject("ads").optJSONArray(zone.split("-")[0].toUpperCase(Locale.ROOT));
        if (items == null) {
            return fail("unknown zone " + zone);
        }
        return ok("item", items);
    }
}

/* Stand-in for the radio server's data and API answers, for tests and local runs: reads radio-data.json and answers the app's calls from it. */
package com.garvenex.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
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
        root = new JSONObject(RadioServer.read(RadioData.class.getResourceAsStream("radio-data.json")).replace("{base}", base));
        JSONArray list = root.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            add(list.getJSONObject(i));
        }
        JSONArray templates = root.getJSONArray("generate");
        for (int i = 0; i < templates.length(); i++) {
            generate(templates.getJSONObject(i));
        }
    }

    private void add(JSONObject ch) throws Exception {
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
            JSONObject ch = new JSONObject().put("id", id).put("country", t.getString("country")).put("genre", genre)
                    .put("name", t.getString("name").replace("{genre}", find("genres", "id", genre).getString("name"))
                            .replace("{n}", String.valueOf(n)))
                    .put("bitrate", bitrates.getInt((n - 1) % bitrates.length()))
                    .put("liked", (n * 37) % 500).put("shared", (n * 13) % 100).put("stream", base + "/stream/" + id)
                    .put("channel", String.format(Locale.US, "%.1f FM", 88.1 + (n % 50) * 0.4));
            if (states != null) {
                String state = states.getString((n - 1) % states.length());
                ch.put("state", state);
                ch.put("city", find("states", "id", state).getString("city"));
            } else {
                ch.put("city", t.getString("city"));
            }
            if (t.has("now_playing")) {
                ch.put("now_playing", t.getString("now_playing").replace("{n}", String.valueOf(n)));
            }
            add(ch);
        }
    }

    /** The row of list whose field equals value (case-insensitive), or null. */
    JSONObject find(String list, String field, String value) throws Exception {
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
        for (String k : new String[] {"id", "name", "stream", "bitrate", "liked", "shared", "city", "country", "channel"}) {
            jo.put(k, ch.get(k));
        }
        jo.put("cover", ch.optString("cover", base + "/static/cover/" + ch.getString("id") + ".png"));
        jo.put("format", ch.optString("format", "mp3"));
        jo.put("state", state == null ? "" : state.getString("name"));
        jo.put("lang", country.getString("lang"));
        jo.put("category", genre.getString("name"));
        jo.put("zone", country.getString("zone"));
        return jo;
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
        int page = p.get("page") == null ? 0 : Integer.parseInt(p.get("page"));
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

    /**
     * The rows of a list (only those of one country if country is not null) with the given keys, and "total": the
     * number of channels whose field equals the row's key (and are in that country).
     */
    private JSONArray totals(String list, String country, String field, String key, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray rows = root.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (country == null || row.getString("country").equalsIgnoreCase(country)) {
                JSONObject jo = new JSONObject();
                for (String k : keys) {
                    jo.put(k, row.get(k));
                }
                out.put(jo.put("total", filter(field, row.getString(key), country == null ? null : "country", country).size()));
            }
        }
        return out;
    }

    /** The radio API (any of the radio hosts, path /radio). */
    synchronized JSONObject radio(Map<String, String> p) throws Exception {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "getGenre":
                return ok("genre", totals("genres", null, "genre", "id", "id", "name"));
            case "getCountry":
                return ok("country", totals("countries", null, "country", "code", "id", "code", "name", "cover", "state"));
            case "getState":
                return ok("state", totals("states", String.valueOf(p.get("country")), "state", "id", "id", "name"));
            case "getChannelOfTop": {
                List<JSONObject> rows = new ArrayList<>(channels);
                rows.sort((a, b) -> b.optInt("liked") - a.optInt("liked"));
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
                u.name = p.containsKey("name") ? p.get("name") : u.name;
                u.avatar = p.containsKey("avatar") ? p.get("avatar") : u.avatar;
                u.social = p.containsKey("social") ? p.get("social") : u.social;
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

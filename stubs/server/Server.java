// Stand-in for the game's server: serves every endpoint the app calls, from the JSON files in data/ and per-run, in-memory player state.
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class Server {
    static final String JSON = "application/json; charset=utf-8";
    static Map<String, Object> info, products, pages, tags, gallery;
    static List<Object> catalog, grid;
    static final List<Map<String, Object>> chapters = new ArrayList<>();   // gamebook/available entries
    static final Map<String, byte[]> zips = new HashMap<>(), images = new HashMap<>();
    static final Map<String, String> versions = new HashMap<>();           // bundle key -> version
    static final Map<String, Player> byRave = new HashMap<>(), byToken = new HashMap<>();
    static int port, nextPlayerID = 1;
    static String[] arg;
    static final String STORE_VIDEO_PLACEMENT = "STORE_CRYSTALS-2177013";   // the store's rewarded video (StoreMenu)

    static class Player {
        int id; String rave, created, updated; long coins, crystals, credits, replays, shareDay = -1, bonusAt;
        boolean ftue;
        final Map<Long, Map<String, Object>> library = new LinkedHashMap<>();
        final Map<String, Object[]> saves = new HashMap<>();               // chapter key -> {data, time}
        final Map<Long, Set<String>> premium = new HashMap<>();
        final Map<Long, Map<String, Object>> achievements = new HashMap<>();
    }

    record Reply(int code, String type, byte[] body) {}

    static class Fail extends RuntimeException {
        final int code; final Map<String, Object> body;
        Fail(int code, String msg, Object... extra) { super(msg); this.code = code; body = map("error", msg); body.putAll(map(extra)); }
    }

    public static void main(String[] a) throws Exception {
        port = Integer.parseInt(a[0]);
        Path data = Path.of(a.length > 1 ? a[1] : Files.isDirectory(Path.of("stubs/server/data")) ? "stubs/server/data" : "data");
        info = load(data, "server_info.json"); products = load(data, "products.json"); pages = load(data, "product_pages.json");
        tags = load(data, "tags.json"); gallery = load(data, "gallery.json");
        catalog = load(data, "catalog.json"); grid = load(data, "grid.json");
        for (Object b : catalog) for (Object c : list(((Map<?, ?>) b).get("chapters"))) {
            Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) b);
            e.remove("chapters"); e.putAll((Map<String, Object>) c); chapters.add(e);
        }
        Path bundles = data.resolve("bundles");
        if (Files.isDirectory(bundles)) try (Stream<Path> s = Files.list(bundles)) {
            for (Path d : s.filter(Files::isDirectory).sorted().toList()) {
                String n = d.getFileName().toString(); int i = n.lastIndexOf("___");
                if (i < 0) continue;
                zips.put(n + ".zip", zip(d)); versions.put(n.substring(0, i), n.substring(i + 3));
                System.out.println("bundle " + n + ".zip");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + port + "/ with data from " + data);
    }

    static <T> T load(Path dir, String name) throws Exception { return (T) parse(Files.readString(dir.resolve(name))); }

    static byte[] zip(Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out); Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted().toList()) {
                if (f.equals(dir)) continue;
                String n = dir.relativize(f).toString().replace('\\', '/');
                z.putNextEntry(new ZipEntry(Files.isDirectory(f) ? n + "/" : n));
                if (!Files.isDirectory(f)) z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static void handle(HttpExchange ex) {
        Reply r;
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (Server.class) { r = route(method, path.split("/"), ex.getRequestHeaders(), body); }
        } catch (Fail f) {
            r = json(f.code, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, map("error", String.valueOf(e)));
        }
        byte[] out = r.type.equals(JSON) ? new String(r.body, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8) : r.body;
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            System.out.println("send failed: " + e);
        } finally {
            ex.close();
        }
        System.out.println(method + " /" + path + " -> " + r.code + " (" + out.length + " bytes)");
    }

    static boolean is(String method, String[] s, String pattern) {
        String[] p = pattern.split(" "), q = p[1].split("/");
        if (!p[0].equals(method) || q.length != s.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < q.length; i++) {
            if (q[i].equals("*")) found.add(s[i]);
            else if (!q[i].equals(s[i])) return false;
        }
        arg = found.toArray(new String[0]);
        return true;
    }

    static Reply route(String m, String[] s, Headers h, String body) throws Exception {
        // Files: images, bundle zips, and the e-mail sign-up service (another host in the app; point it here).
        if (m.equals("GET") && (s[0].equals("cloud") || s[0].equals("assets")) && s.length > 1) return new Reply(200, "image/png", png(String.join("/", s)));
        if (is(m, s, "GET cdn/*")) return new Reply(200, "application/zip", bundleZip(arg[0]));
        if (is(m, s, "POST messagemanager/v1/destinations")) {
            if (!str(obj(body), "email").matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "invalid email");
            return ok(map("status", "subscribed"));
        }
        if (is(m, s, "POST ads/reward")) {   // the ad service's server, after a completed view: only the store's placement pays
            Map<String, Object> b = obj(body);
            Player p = byRave.get(str(b, "rave_id"));
            if (p == null) throw new Fail(404, "no player " + b.get("rave_id"));
            long award = STORE_VIDEO_PLACEMENT.equals(str(b, "placement")) ? num(awards(), "video_reward_crystals") : 0;
            p.crystals += award;
            touch(p);
            return ok(map("crystals_awarded", award, "crystals", p.crystals));
        }
        if (!"lifeline-universe-handshake".equals(h.getFirst("lifeline-universe"))) throw new Fail(403, "handshake header missing");

        // Open to anyone with the handshake.
        if (is(m, s, "POST player/login")) return login(str(obj(body), "rave_id"));
        if (is(m, s, "GET app/server_info")) { Map<String, Object> r = new LinkedHashMap<>(info); r.remove("new_player"); return ok(r); }
        if (is(m, s, "GET gamebook/available")) return ok(chapters);
        if (is(m, s, "GET gallery/images")) return ok(gallery);
        if (is(m, s, "GET product/iaps/*") || is(m, s, "GET product/all_packages/*")) {
            if (!arg[0].equals("google") && !arg[0].equals("amazon")) throw new Fail(404, "unknown store");
            return ok(products.get(s[1].equals("iaps") ? "iaps" : "packages"));
        }
        if (is(m, s, "GET grid")) return ok(grid);
        if (is(m, s, "GET tags/*")) return ok(bookIDs(list(tags.get(arg[0].toLowerCase())), -1));
        if (is(m, s, "GET product_page/*")) return ok(productPage(id(arg[0])));
        if (is(m, s, "GET product_page/related/*")) {
            long id = id(arg[0]); book(id);
            Set<Object> related = new LinkedHashSet<>();
            for (Object ids : tags.values()) if (list(ids).contains(id)) related.addAll(list(ids));
            return ok(bookIDs(new ArrayList<>(related), id));
        }
        if (is(m, s, "GET bundle/version/*/*/*")) {
            String key = bundleKey(id(arg[0]), arg[1]), v = versions.get(key);
            if (v == null) throw new Fail(404, "no bundle for " + key);
            return ok(map("version", v, "filename", key + "___" + v + ".zip"));
        }
        if (is(m, s, "GET bundle/bundle/*/*/*")) {
            String key = bundleKey(id(arg[0]), arg[1]);
            return new Reply(200, "application/zip", bundleZip(key + "___" + versions.get(key) + ".zip"));
        }

        // The rest needs a logged-in player.
        String auth = h.getFirst("Authorization");
        Player p = auth == null ? null : byToken.get(auth.replaceFirst("^Bearer ", ""));
        if (p == null) throw new Fail(401, "unknown or missing token");

        if (is(m, s, "GET player")) return ok(map("token", auth.replaceFirst("^Bearer ", ""), "player_data", playerData(p)));
        if (is(m, s, "POST player/merge")) {
            String rave = str(obj(body), "rave_id");
            Player q = byRave.get(rave);
            if (q == null) { byRave.remove(p.rave); p.rave = rave; byRave.put(rave, p); q = p; touch(q); }
            return tokenFor(q);
        }
        if (is(m, s, "GET library")) {
            List<Object> r = new ArrayList<>();
            p.library.forEach((c, e) -> r.add(map("completed", (Boolean) e.get("completed") ? 1 : 0, "chapter_id", c, "free", (Boolean) e.get("free") ? 1 : 0)));
            return ok(r);
        }
        if (is(m, s, "POST library")) {
            Map<String, Object> b = obj(body);
            long id = num(b, "chapter_id");
            Map<String, Object> c = chapter(id);
            if (!Objects.equals(1L, c.get("chapter_published"))) throw new Fail(403, "chapter not published");
            Map<String, Object> e = p.library.get(id);
            if (e == null) {
                boolean free = c.get("free_chapter") != null;
                if (Boolean.TRUE.equals(b.get("free")) && !free) {
                    if (p.credits < 1) throw new Fail(402, "no free chapter credits", "credits", p.credits);
                    p.credits--; free = true;
                } else if (!free) debit(p, "coins", num(sinks(), "chapter_costs", c.get("type")));
                p.library.put(id, e = map("completed", false, "free", free));
                touch(p);
            }
            return ok(map("purchased_book", map("chapter_id", id, "completed", e.get("completed"), "free", e.get("free"))));
        }
        if (is(m, s, "POST library/completed")) {
            Map<String, Object> b = obj(body);
            Map<String, Object> e = owned(p, num(b, "chapter_id"));
            if (!(b.get("completed") instanceof Boolean done)) throw new Fail(400, "completed missing");
            e.put("completed", done);
            return ok(map("chapter_id", num(b, "chapter_id"), "completed", done));
        }
        if (is(m, s, "GET library/free_chapter_credits/*")) return ok(map("credits", p.credits));

        if (is(m, s, "GET save/timestamp/*/*")) {
            Object[] save = p.saves.get(key(p, arg));
            if (save == null) return new Reply(200, "text/plain; charset=utf-8", "no_save".getBytes());
            return ok(map("timestamp", stamp((Long) save[1])));
        }
        if (is(m, s, "GET save/save/*/*")) {
            Object[] save = p.saves.get(key(p, arg));
            if (save == null) throw new Fail(404, "no save");
            return ok(map("data", save[0]));
        }
        if (is(m, s, "POST save/save")) {
            Map<String, Object> b = obj(body);
            String key = key(p, new String[]{str(b, "playerID"), str(b, "chapterKey")});
            p.saves.put(key, new Object[]{str(b, "data"), System.currentTimeMillis()});
            return ok(map("chapterKey", key, "timestamp", stamp((Long) p.saves.get(key)[1])));
        }
        if (is(m, s, "GET save/recent/*")) {
            key(p, new String[]{arg[0], null});
            List<Map.Entry<String, Object[]>> saves = new ArrayList<>(p.saves.entrySet());
            saves.sort((x, y) -> Long.compare((Long) y.getValue()[1], (Long) x.getValue()[1]));
            List<Object> r = new ArrayList<>();
            for (Map.Entry<String, Object[]> e : saves) r.add(map("chapter_key", e.getKey()));
            return ok(r);
        }

        if (is(m, s, "POST purchases/google") || is(m, s, "POST purchases/amazon"))
            throw new Fail(402, "receipt could not be verified with the store");
        if (is(m, s, "POST purchases/crystals")) {
            String pid = str(obj(body), "productID");
            Map<String, Object> pack = null;
            for (Object o : list(products.get("packages"))) if (pid.equals(((Map<?, ?>) o).get("product_id"))) pack = (Map<String, Object>) o;
            if (pack == null || !"crystals".equals(pack.get("type"))) throw new Fail(404, "no crystal package " + pid);
            if (!"coins".equals(pack.get("currency"))) throw new Fail(400, "package is sold by the store, not for coins");
            debit(p, "coins", Long.parseLong((String) pack.get("cost")));
            p.crystals += num(pack, "amount");
            return ok(playerData(p));
        }
        if (is(m, s, "POST purchases/conversion")) {
            long coins = num(obj(body), "coins");
            if (coins < 1) throw new Fail(400, "coins must be positive");
            debit(p, "coins", coins);
            p.crystals += coins * num(sinks(), "crystals_per_coin");
            return ok(playerData(p));
        }
        if (is(m, s, "POST purchases/replay")) {
            owned(p, num(obj(body), "chapterID"));
            debit(p, type("play_chapter_again"), num(sinks(), "play_chapter_again"));
            p.replays++;
            return ok(playerData(p));
        }
        if (is(m, s, "POST purchases/rewind")) {
            Map<String, Object> b = obj(body);
            owned(p, num(b, "chapterID"));
            long count = num(b, "waypointCount");
            if (count < 1) throw new Fail(400, "waypointCount must be positive");
            debit(p, "crystals", count * num(sinks(), "crystals_per_waypoint"));
            return ok(playerData(p));
        }

        if (is(m, s, "GET choices/premium/*")) {
            long id = id(arg[0]);
            return ok(map("chapter_id", id, "choices", new ArrayList<>(p.premium.getOrDefault(id, Set.of()))));
        }
        if (is(m, s, "POST choices/premium")) {
            Map<String, Object> b = obj(body);
            String size = str(b, "size"), choice = str(b, "choiceIdentifier");
            long id = num(b, "chapterID");
            Map<String, Object> costs = (Map<String, Object>) sinks().get("premium_choice_costs");
            if (!costs.containsKey(size)) throw new Fail(400, "unknown size " + size);
            owned(p, id);
            Set<String> bought = p.premium.computeIfAbsent(id, k -> new LinkedHashSet<>());
            long cost = bought.contains(choice) ? 0 : num(costs, size);
            debit(p, "crystals", cost);
            bought.add(choice);
            return ok(map("chapter_id", id, "choice_identifier", choice, "size", size, "cost", cost, "coins", p.coins, "crystals", p.crystals));
        }

        if (is(m, s, "GET achievements/*"))
            return ok(map("achievements", new ArrayList<>(p.achievements.getOrDefault(id(arg[0]), Map.of()).values())));
        if (is(m, s, "GET achievements/count/*"))
            return ok(map("num_achievements", p.achievements.getOrDefault(id(arg[0]), Map.of()).size()));
        if (is(m, s, "POST achievements")) {
            Map<String, Object> b = obj(body);
            long id = num(b, "chapterID");
            chapter(id);
            String aid = str(b, "achievementID");
            Map<String, Object> got = p.achievements.computeIfAbsent(id, k -> new LinkedHashMap<>());
            got.putIfAbsent(aid, map("achievement_id", aid, "plays_needed", num(b, "playsNeeded"), "node", str(b, "node")));
            touch(p);
            return ok(map("chapter_id", id, "num_achievements", got.size()));
        }

        if (is(m, s, "GET ftue/completed")) return ok(map("completed", p.ftue));
        if (is(m, s, "POST ftue/completed")) { p.ftue = true; return ok(map("completed", true)); }
        if (is(m, s, "GET ftue/reset")) { p.ftue = false; return ok(map("completed", false)); }
        if (is(m, s, "GET ab_tests/result/ftue")) return ok(map("name", "ftue", "group", p.id % 2));
        if (is(m, s, "GET ab_tests/active/*")) return ok(map("ftue", map("name", "ftue", "group", p.id % 2)));

        if (is(m, s, "POST sharing")) {
            str(obj(body), "platform");
            long day = System.currentTimeMillis() / 86400000L, award = 0;
            if (p.shareDay != day) { p.shareDay = day; award = num(awards(), "share_reward_crystals"); p.crystals += award; touch(p); }
            return ok(map("crystals_awarded", award, "crystals", p.crystals));
        }

        if (is(m, s, "GET timed_bonus")) return ok(bonus(p));
        if (is(m, s, "POST timed_bonus")) {
            Map<String, Object> state = bonus(p);
            if ((Long) state.get("ms_remaining") > 0) throw new Fail(409, "timed bonus not ready", "ms_remaining", state.get("ms_remaining"));
            long amount = num(awards(), "timed_refill_amount");
            if (type("timed_refill").equals("coins")) p.coins += amount; else p.crystals += amount;
            p.bonusAt = System.currentTimeMillis();
            touch(p);
            Map<String, Object> r = bonus(p);
            r.put("awarded", amount); r.put("coins", p.coins); r.put("crystals", p.crystals);
            return ok(r);
        }
        if (is(m, s, "GET qa/timed_bonus/*")) {
            if (id(arg[0]) != p.id) throw new Fail(403, "not this player");
            p.bonusAt = 0;
            return ok(bonus(p));
        }
        if (is(m, s, "POST qa/player/*")) {   // test set-up: a balance the app's own flows can't reach (e.g. free chapter credits)
            if (id(arg[0]) != p.id) throw new Fail(403, "not this player");
            Map<String, Object> b = obj(body);
            if (b.containsKey("coins")) p.coins = num(b, "coins");
            if (b.containsKey("crystals")) p.crystals = num(b, "crystals");
            if (b.containsKey("free_chapter_credits")) p.credits = num(b, "free_chapter_credits");
            touch(p);
            return ok(playerData(p));
        }
        throw new Fail(404, "no endpoint " + m + " " + String.join("/", s));
    }

    // ---- players and economy
    static Reply login(String rave) {
        Player p = byRave.get(rave);
        if (p == null) {
            p = new Player();
            p.id = nextPlayerID++; p.rave = rave; p.created = stamp(System.currentTimeMillis()); p.updated = p.created;
            Map<String, Object> start = (Map<String, Object>) info.get("new_player");
            p.coins = num(start, "coins"); p.crystals = num(start, "crystals"); p.credits = num(start, "free_chapter_credits");
            byRave.put(rave, p);
        }
        return tokenFor(p);
    }

    static Reply tokenFor(Player p) {
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, p);
        return ok(map("token", token, "player_data", playerData(p)));
    }

    static Map<String, Object> playerData(Player p) {
        int n = 0;
        for (Map<String, Object> a : p.achievements.values()) n += a.size();
        return map("rave_id", p.rave, "id", p.id, "coins", p.coins, "crystals", p.crystals, "updated_on", p.updated,
                "created_on", p.created, "num_replays", p.replays, "num_achievements", n, "free_chapter_credits", p.credits);
    }

    static void touch(Player p) { p.updated = stamp(System.currentTimeMillis()); }

    static void debit(Player p, String currency, long cost) {
        long have = currency.equals("coins") ? p.coins : p.crystals;
        if (have < cost) throw new Fail(402, "not enough " + currency, "currency", currency, "cost", cost, "balance", have);
        if (currency.equals("coins")) p.coins -= cost; else p.crystals -= cost;
        touch(p);
    }

    static Map<String, Object> bonus(Player p) {
        long wait = num(awards(), "timed_refill_minutes") * 60000L;
        long left = p.bonusAt == 0 ? 0 : Math.max(0, p.bonusAt + wait - System.currentTimeMillis());
        return map("ms_remaining", left, "amount", num(awards(), "timed_refill_amount"), "type", type("timed_refill"));
    }

    static Map<String, Object> economy(String part) { return (Map<String, Object>) ((Map<String, Object>) info.get("economy")).get(part); }
    static Map<String, Object> sinks() { return economy("sinks"); }
    static Map<String, Object> awards() { return economy("awards"); }
    static String type(String key) { return (String) economy("types").get(key); }

    // ---- catalog
    static Map<String, Object> chapter(long id) {
        for (Map<String, Object> c : chapters) if (Objects.equals(id, c.get("chapter_id"))) return c;
        throw new Fail(404, "no chapter " + id);
    }

    static Map<String, Object> book(long id) {
        for (Object b : catalog) if (Objects.equals(id, ((Map<?, ?>) b).get("book_id"))) return (Map<String, Object>) b;
        throw new Fail(404, "no book " + id);
    }

    static String chapterKey(Map<String, Object> c) { return c.get("game_name") + "___" + c.get("chapter_index"); }

    static Map<String, Object> owned(Player p, long id) {
        chapter(id);
        Map<String, Object> e = p.library.get(id);
        if (e == null) throw new Fail(403, "chapter " + id + " is not in the library");
        return e;
    }

    /** Checks the rave id in a path against the player and the chapter key against the catalog. */
    static String key(Player p, String[] raveAndKey) {
        if (!raveAndKey[0].equals(p.rave)) throw new Fail(403, "not this player's saves");
        if (raveAndKey[1] != null && chapters.stream().noneMatch(c -> chapterKey(c).equals(raveAndKey[1]))) throw new Fail(404, "no chapter " + raveAndKey[1]);
        return raveAndKey[1];
    }

    static String bundleKey(long id, String type) {
        if (type.equals("chapter")) return chapterKey(chapter(id));
        if (type.equals("book")) return (String) book(id).get("game_name");
        throw new Fail(400, "type must be chapter or book");
    }

    static byte[] bundleZip(String file) {
        byte[] z = zips.get(file);
        if (z == null) throw new Fail(404, "no bundle file " + file);
        return z;
    }

    static List<Object> bookIDs(List<Object> ids, long except) {
        List<Object> r = new ArrayList<>();
        for (Object id : ids) if (!id.equals(except)) r.add(map("gamebook_id", id));
        return r;
    }

    static Map<String, Object> productPage(long id) {
        Map<String, Object> b = book(id), page = (Map<String, Object>) pages.get(String.valueOf(id));
        if (page == null) throw new Fail(404, "no product page for book " + id);
        List<Object> rows = new ArrayList<>(), chapterRows = new ArrayList<>(), tagRows = new ArrayList<>();
        rows.add(map("field", "title", "value", b.get("en")));
        for (String f : List.of("description", "banner_image")) if (page.containsKey(f)) rows.add(map("field", f, "value", page.get(f)));
        Map<String, Object> texts = (Map<String, Object>) page.get("chapters");
        for (Object o : list(b.get("chapters"))) {
            Map<String, Object> c = (Map<String, Object>) o, t = (Map<String, Object>) texts.getOrDefault(String.valueOf(c.get("chapter_id")), Map.of());
            chapterRows.add(map("chapter_id", c.get("chapter_id"), "field", "title", "value", c.get("chapter_name")));
            t.forEach((f, v) -> chapterRows.add(map("chapter_id", c.get("chapter_id"), "field", f, "value", v)));
        }
        tags.forEach((tag, ids) -> { if (list(ids).contains(id)) tagRows.add(map("tag", tag)); });
        return map("book", rows, "chapters", chapterRows, "tags", tagRows);
    }

    // ---- placeholder images: one solid colour per path, so different images tell apart
    static byte[] png(String path) {
        return images.computeIfAbsent(path, k -> {
            boolean wide = k.matches(".*(hero|banner|carousel|details|Backgrounds|gallery).*"), tall = k.contains("splash");
            int w = wide ? 160 : tall ? 90 : 64, h = wide ? 90 : tall ? 160 : 64;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[w * h];
            Arrays.fill(px, Color.HSBtoRGB((k.hashCode() & 0xffff) / 65535f, 0.55f, 0.75f));
            img.setRGB(0, 0, w, h, px, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(img, "png", out); } catch (Exception e) { throw new RuntimeException(e); }
            return out.toByteArray();
        });
    }

    // ---- request helpers
    static Reply ok(Object o) { return json(200, o); }
    static Reply json(int code, Object o) { return new Reply(code, JSON, write(o).getBytes(StandardCharsets.UTF_8)); }

    static String stamp(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static long id(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { throw new Fail(400, "not a number: " + s); }
    }

    static Map<String, Object> obj(String body) {
        Object o;
        try { o = parse(body); } catch (RuntimeException e) { throw new Fail(400, "body is not JSON"); }
        if (!(o instanceof Map)) throw new Fail(400, "body must be a JSON object");
        return (Map<String, Object>) o;
    }

    static String str(Map<String, Object> m, String k) {
        if (!(m.get(k) instanceof String v) || v.isEmpty()) throw new Fail(400, k + " missing");
        return v;
    }

    /** A whole number under the given keys (nested), or 400. */
    static long num(Map<String, Object> m, Object... keys) {
        Object o = m;
        for (Object k : keys) o = o instanceof Map<?, ?> mm ? mm.get(k) : null;
        if (o instanceof Long n) return n;
        throw new Fail(400, Arrays.toString(keys) + " missing or not a whole number");
    }

    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] instanceof Integer n ? Long.valueOf(n) : kv[i + 1]);
        return m;
    }

    // ---- JSON: a small reader and writer (objects keep their key order; whole numbers are Long)
    static Object parse(String s) {
        int[] i = {0};
        Object v = value(s, i);
        skip(s, i);
        if (i[0] != s.length()) throw new IllegalArgumentException("trailing text");
        return v;
    }

    static void skip(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }

    static boolean eat(String s, int[] i, char c) {
        skip(s, i);
        if (i[0] < s.length() && s.charAt(i[0]) == c) { i[0]++; return true; }
        return false;
    }

    static void expect(String s, int[] i, char c) { if (!eat(s, i, c)) throw new IllegalArgumentException("expected " + c + " at " + i[0]); }

    static Object value(String s, int[] i) {
        skip(s, i);
        char c = s.charAt(i[0]);
        if (eat(s, i, '{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat(s, i, '}')) return m;
            do { skip(s, i); String k = string(s, i); expect(s, i, ':'); m.put(k, value(s, i)); } while (eat(s, i, ','));
            expect(s, i, '}');
            return m;
        }
        if (eat(s, i, '[')) {
            List<Object> l = new ArrayList<>();
            if (eat(s, i, ']')) return l;
            do l.add(value(s, i)); while (eat(s, i, ','));
            expect(s, i, ']');
            return l;
        }
        if (c == '"') return string(s, i);
        for (String w : new String[]{"true", "false", "null"})
            if (s.startsWith(w, i[0])) { i[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        int start = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String n = s.substring(start, i[0]);
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    static String string(String s, int[] i) {
        if (s.charAt(i[0]++) != '"') throw new IllegalArgumentException("expected string at " + (i[0] - 1));
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i[0]++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> b.append(e);
            }
        }
        return b.toString();
    }

    static String write(Object o) {
        if (o instanceof String t) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : t.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(v -> j.add(write(v)));
            return j.toString();
        }
        return String.valueOf(o);
    }
}

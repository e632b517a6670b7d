// Stand-in for the app's backend, which can't be reached here: the REST API (site.example/api),
// the WebSocket (/ws) and the media server (live.example). A MockWebServer on 127.0.0.1:443 with
// TLS, doing the work on in-memory state seeded from stubs/backend/seed.json. The app reaches it
// through settings only: a hosts file (-Djdk.net.hosts.file) and a trust store
// (-Djavax.net.ssl.trustStore) that also holds this server's key.
package asia.sytv14.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as one MockWebServer dispatcher that answers the REST API, the socket upgrade and the media
 * paths from in-memory users, live rooms, party rooms, calls, messages and moments, all seeded
 * from the JSON that start reads. The dispatch method routes each request by path. REST bodies go
 * to api, media requests go to media, and socket messages go to event, each under a lock on this
 * backend. State changes and the broadcasts they send therefore happen in one order. Calling start
 * more than once in a JVM does nothing after the first success, because a system property records
 * it.
 */
public final class Backend extends Dispatcher {
  private static final String STARTED = "asia.sytv14.backend.started";

  /** Starts the backend once per JVM; later calls, from any class loader, do nothing. */
  public static synchronized void start() {
    if (System.getProperty(STARTED) != null) return;
    try {
      String store = System.getProperty("javax.net.ssl.trustStore");
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
      KeyStore keys = KeyStore.getInstance("JKS");
      try (FileInputStream in = new FileInputStream(store)) { keys.load(in, password); }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), null, null);
      MockWebServer server = new MockWebServer();
      server.useHttps(tls.getSocketFactory(), false);
      server.setDispatcher(new Backend(new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed"))), StandardCharsets.UTF_8))));
      server.start(InetAddress.getByName("127.0.0.1"), 443);
      System.setProperty(STARTED, "true");
    } catch (Exception e) {
      throw new IllegalStateException("backend failed to start", e);
    }
  }

  /** An error answered as {"ok":false,"error":message}. */
  static final class Fail extends RuntimeException {
    Fail(String message) { super(message); }
  }

  static final class User {
    int uid;
    String name, avatar, hostKey;
    int diamonds, charm, earnings, rechargeTotal, level = 1, price, vip;
    final List<String> follows = new ArrayList<>();
    final List<WebSocket> sockets = new ArrayList<>();
    final List<JSONObject> records = new ArrayList<>();
    final Map<User, Integer> unread = new HashMap<>();

    boolean isHost() { return hostKey != null; }
    boolean online() { return !sockets.isEmpty(); }
  }

  /** A chat message between two users; a gift message has a gift and its quantity. */
  static final class Message {
    User from, to;
    String text, time;
    JSONObject gift;
    int qty;
  }

  static final class Moment {
    int id, likes;
    User peer;
    String time, text;
    JSONArray imgs, comments;
    final List<User> likers = new ArrayList<>();
  }

  static final class Call {
    int id, price, cost;
    User caller, host;
    String mode;
    boolean ended;
  }

  static final class LiveRoom {
    int id, peak, earn;
    User owner;
    String title, cover, mode, streamKey;
    boolean live = true;
    long startedAt = System.currentTimeMillis();
    final List<User> members = new ArrayList<>();
    final Map<User, Integer> given = new LinkedHashMap<>();
    /** The publisher's SDP offer while the stream is published on the media server. */
    String published;
  }

  static final class PartyRoom {
    int id;
    String name, cover, topic, bgm;
    User owner;
    final List<User> members = new ArrayList<>();
    final User[] seats = new User[8];
    final boolean[] muted = new boolean[8];
    final List<JSONObject> history = new ArrayList<>();

    int seatOf(User u) {
      for (int i = 0; i < seats.length; i++) if (seats[i] == u) return i;
      return -1;
    }
  }

  private final SecureRandom random = new SecureRandom();
  private final JSONObject seed;
  private final Map<String, User> tokens = new HashMap<>();
  private final Map<String, User> byPhone = new HashMap<>();
  private final Map<String, User> hosts = new LinkedHashMap<>();
  private final Map<Integer, User> users = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private final Map<String, JSONObject> gifts = new LinkedHashMap<>();
  private final List<LiveRoom> liveRooms = new ArrayList<>();
  private final List<PartyRoom> partyRooms = new ArrayList<>();
  private final List<Message> messages = new ArrayList<>();
  private final List<Moment> moments = new ArrayList<>();
  private final Map<Integer, Call> calls = new HashMap<>();
  private int nextUid = 10001, nextRoomId = 1, nextCallId = 1, nextOrder = 1;

  Backend(JSONObject seed) throws Exception {
    this.seed = seed;
    JSONArray hostList = seed.getJSONArray("hosts");
    for (int i = 0; i < hostList.length(); i++) {
      JSONObject h = hostList.getJSONObject(i);
      User u = newUser(h.getString("phone"), h.getString("name"));
      u.hostKey = h.getString("hostKey");
      u.avatar = h.getString("avatar");
      u.price = h.getInt("price");
      u.charm = h.getInt("charm");
      u.level = h.getInt("level");
      u.vip = h.getInt("vip");
      hosts.put(u.hostKey, u);
    }
    JSONArray giftList = seed.getJSONArray("gifts");
    for (int i = 0; i < giftList.length(); i++) gifts.put(giftList.getJSONObject(i).getString("id"), giftList.getJSONObject(i));
    JSONArray lives = seed.getJSONArray("liveRooms");
    for (int i = 0; i < lives.length(); i++) {
      JSONObject r = lives.getJSONObject(i);
      openLive(hosts.get(r.getString("host")), r.getString("title"), r.getString("cover"), r.getString("mode"));
    }
    JSONArray momentList = seed.getJSONArray("moments");
    for (int i = 0; i < momentList.length(); i++) {
      JSONObject s = momentList.getJSONObject(i);
      Moment m = new Moment();
      m.id = i + 1;
      m.peer = hosts.get(s.getString("host"));
      m.time = s.getString("time");
      m.text = s.getString("text");
      m.imgs = s.getJSONArray("imgs");
      m.likes = s.getInt("likes");
      m.comments = s.getJSONArray("comments");
      moments.add(m);
    }
    JSONArray parties = seed.getJSONArray("partyRooms");
    for (int i = 0; i < parties.length(); i++) {
      JSONObject r = parties.getJSONObject(i);
      PartyRoom p = new PartyRoom();
      p.id = r.getInt("id");
      p.name = r.getString("name");
      p.cover = r.getString("cover");
      p.topic = r.getString("topic");
      p.owner = hosts.get(r.getString("owner"));
      partyRooms.add(p);
    }
  }

  private User newUser(String phone, String name) throws Exception {
    User u = new User();
    u.uid = nextUid++;
    u.name = name;
    u.avatar = "assets/avatar.jpg";
    u.diamonds = seed.getInt("newUserDiamonds");
    if (phone != null) byPhone.put(phone, u);
    users.put(u.uid, u);
    return u;
  }

  private LiveRoom openLive(User owner, String title, String cover, String mode) throws Exception {
    LiveRoom r = new LiveRoom();
    r.id = nextRoomId++;
    r.owner = owner;
    r.title = title;
    r.cover = cover;
    r.mode = mode;
    r.streamKey = "s" + r.id + "-" + Integer.toHexString(random.nextInt());
    liveRooms.add(r);
    return r;
  }

  /* ---------- HTTP ---------- */

  @Override public MockResponse dispatch(RecordedRequest request) {
    String path = request.getPath();
    String query = "";
    int q = path.indexOf('?');
    if (q >= 0) { query = path.substring(q + 1); path = path.substring(0, q); }
    try {
      if (path.equals("/ws")) return socket(param(query, "token"));
      if (!path.startsWith("/api/")) {
        synchronized (this) { return media(request.getMethod(), path, request.getBody().readUtf8()); }
      }
      String text = request.getBody().readUtf8();
      JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      synchronized (this) {
        return reply(api(request.getMethod(), path.substring(4), body, caller(request)));
      }
    } catch (Fail e) {
      return failure(e.getMessage());
    } catch (Exception e) {
      return failure("请求无效");
    }
  }

  private static MockResponse failure(String error) {
    return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody("{\"ok\":false,\"error\":" + JSONObject.quote(error) + "}");
  }

  private static MockResponse reply(JSONObject json) throws Exception {
    return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString());
  }

  private static String param(String query, String name) {
    for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    return "";
  }

  private User caller(RecordedRequest request) {
    String auth = request.getHeader("Authorization");
    return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
  }

  private JSONObject api(String method, String path, JSONObject body, User me) throws Exception {
    if (method.equals("POST") && path.startsWith("/auth/")) return auth(path.substring(6), body);
    if (me == null) throw new Fail("请先登录");
    String route = method + " " + path;
    String[] part = path.split("/");
    if (route.equals("GET /bootstrap")) return bootstrap(me);
    if (route.equals("POST /follow")) return follow(me, host(body.optString("hostKey")));
    if (route.equals("POST /gifts/send")) return sendGift(me, body);
    if (route.equals("POST /calls/start")) return startCall(me, host(body.optString("hostKey")), body.optString("mode", "video"));
    if (route.equals("GET /moments")) return ok().put("moments", momentsJson(me));
    if (route.equals("GET /wallet")) return ok().put("user", new JSONObject().put("diamonds", me.diamonds).put("earnings", me.earnings)
        .put("rechargeTotal", me.rechargeTotal)).put("records", new JSONArray(me.records));
    if (route.equals("GET /pay/config")) return ok().put("payment", seed.getJSONObject("payment"));
    if (route.equals("POST /wallet/recharge")) return recharge(me, body.optInt("index", -1));
    if (route.equals("GET /rooms")) return ok().put("rooms", partyList());
    if (route.equals("POST /live/start")) return startLive(me, body);
    if (route.matches("GET /rooms/\\d+")) return partyInfo(party(Integer.parseInt(part[2])));
    if (route.matches("GET /live/\\d+")) return liveInfo(live(part[2]));
    if (route.matches("POST /live/\\d+/end")) return endLive(me, live(part[2]));
    if (route.matches("GET /live/\\d+/rank")) return rank(live(part[2]));
    if (route.matches("POST /moments/\\d+/like")) return like(me, Integer.parseInt(part[2]));
    if (route.matches("POST /calls/\\d+/end")) return endCall(me, calls.get(Integer.parseInt(part[2])), body.optInt("seconds"));
    if (route.matches("GET /threads/[^/]+/messages")) return readThread(me, peer(part[2]));
    if (route.matches("POST /threads/[^/]+/messages")) return postMessage(me, peer(part[2]), body.optString("text").trim());
    throw new Fail("接口不存在");
  }

  /** A user by its hostKey, or by its uid. */
  private User peer(String key) {
    User u = hosts.get(key);
    if (u == null && key.matches("\\d{1,9}")) u = users.get(Integer.parseInt(key));
    if (u == null) throw new Fail("用户不存在");
    return u;
  }

  private User host(String hostKey) {
    User h = hosts.get(hostKey);
    if (h == null) throw new Fail("主播不存在");
    return h;
  }

  private static String now(String pattern) {
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
  }

  /** A wallet record, its amount signed ("+120", "-66"). */
  private static void record(User u, String title, String sub, int amount) throws Exception {
    u.records.add(0, new JSONObject().put("title", title).put("sub", sub).put("amount", (amount >= 0 ? "+" : "") + amount)
        .put("time", now("MM-dd HH:mm")));
  }

  private Message message(User from, User to, String text) {
    Message m = new Message();
    m.from = from;
    m.to = to;
    m.text = text;
    m.time = now("HH:mm");
    messages.add(m);
    to.unread.merge(from, 1, Integer::sum);
    return m;
  }

  /* ---------- live rooms ---------- */

  private LiveRoom live(String id) {
    for (LiveRoom r : liveRooms) if (r.live && String.valueOf(r.id).equals(id)) return r;
    throw new Fail("直播已结束");
  }

  private JSONObject startLive(User me, JSONObject body) throws Exception {
    for (LiveRoom r : liveRooms) if (r.owner == me && r.live) closeLive(r);
    String title = body.optString("title").trim();
    LiveRoom r = openLive(me, title.isEmpty() ? me.name + "的直播间" : title, body.optString("cover", me.avatar), body.optString("mode", "video"));
    return ok().put("roomId", r.id).put("whip", "https://live.example/rtc/v1/whip/?app=live&stream=" + r.streamKey)
        .put("streamKey", r.streamKey).put("title", r.title).put("cover", r.cover);
  }

  private JSONObject liveInfo(LiveRoom r) throws Exception {
    return ok().put("room", new JSONObject().put("id", r.id).put("title", r.title).put("cover", r.cover).put("mode", r.mode)
        .put("viewers", r.members.size()).put("streamKey", r.streamKey))
        .put("anchor", new JSONObject().put("name", r.owner.name).put("avatar", r.owner.avatar).put("hostKey", r.owner.hostKey == null ? "" : r.owner.hostKey));
  }

  private JSONObject endLive(User me, LiveRoom r) throws Exception {
    if (r.owner != me) throw new Fail("只有主播可以结束直播");
    closeLive(r);
    return ok().put("seconds", (System.currentTimeMillis() - r.startedAt) / 1000).put("viewers", r.peak).put("earn", r.earn);
  }

  private void closeLive(LiveRoom r) {
    r.live = false;
    r.published = null;
    r.members.clear();
  }

  /** Senders by the diamonds they gave in this room, highest first. */
  private JSONObject rank(LiveRoom r) throws Exception {
    List<Map.Entry<User, Integer>> senders = new ArrayList<>(r.given.entrySet());
    senders.sort((a, b) -> b.getValue() - a.getValue());
    JSONArray list = new JSONArray();
    for (Map.Entry<User, Integer> e : senders) list.put(new JSONObject().put("name", e.getKey().name).put("total", e.getValue()));
    return ok().put("list", list);
  }

  private LiveRoom joinedLive(User me, int roomId) {
    for (LiveRoom r : liveRooms) if (r.live && r.id == roomId && r.members.contains(me)) return r;
    return null;
  }

  private void liveJoin(User me, int roomId) throws Exception {
    LiveRoom r = null;
    for (LiveRoom l : liveRooms) if (l.live && l.id == roomId) r = l;
    if (r == null || r.members.contains(me)) return;
    r.members.add(me);
    r.peak = Math.max(r.peak, r.members.size());
    broadcast(r.members, me, new JSONObject().put("type", "live:enter").put("roomId", r.id).put("name", me.name));
    broadcast(r.members, null, new JSONObject().put("type", "live:viewers").put("roomId", r.id).put("viewers", r.members.size()));
  }

  private void liveLeave(User me, LiveRoom r) throws Exception {
    if (r == null || !r.members.remove(me)) return;
    broadcast(r.members, null, new JSONObject().put("type", "live:viewers").put("roomId", r.id).put("viewers", r.members.size()));
  }

  /* ---------- party rooms ---------- */

  private PartyRoom party(int id) {
    for (PartyRoom p : partyRooms) if (p.id == id) return p;
    throw new Fail("房间不存在");
  }

  private PartyRoom joinedParty(User me, int id) {
    for (PartyRoom p : partyRooms) if (p.id == id && p.members.contains(me)) return p;
    return null;
  }

  private static JSONArray seatsJson(PartyRoom p) throws Exception {
    JSONArray seats = new JSONArray();
    for (int i = 0; i < p.seats.length; i++) {
      User u = p.seats[i];
      seats.put(new JSONObject().put("index", i).put("muted", p.muted[i])
          .put("user", u == null ? JSONObject.NULL : new JSONObject().put("uid", u.uid).put("name", u.name).put("avatar", u.avatar)));
    }
    return seats;
  }

  private static JSONArray membersJson(PartyRoom p) throws Exception {
    JSONArray members = new JSONArray();
    for (User u : p.members) members.put(new JSONObject().put("uid", u.uid).put("name", u.name));
    return members;
  }

  private JSONObject partyInfo(PartyRoom p) throws Exception {
    return ok().put("room", partyJson(p)).put("seats", seatsJson(p)).put("members", membersJson(p)).put("online", p.members.size())
        .put("messages", new JSONArray(p.history));
  }

  /** Sends the room's state to every member. */
  private void partyState(PartyRoom p) throws Exception {
    broadcast(p.members, null, new JSONObject().put("type", "room:state").put("room", partyJson(p)).put("seats", seatsJson(p))
        .put("members", membersJson(p)).put("bgm", p.bgm == null ? JSONObject.NULL : p.bgm));
  }

  private void partyLeave(User me, PartyRoom p) throws Exception {
    if (p == null || !p.members.remove(me)) return;
    int seat = p.seatOf(me);
    if (seat >= 0) p.seats[seat] = null;
    partyState(p);
  }

  private void partyEvent(User me, String type, JSONObject msg) throws Exception {
    int roomId = msg.optInt("roomId");
    if (type.equals("room:join")) {
      PartyRoom p = party(roomId);
      if (!p.members.contains(me)) p.members.add(me);
      partyState(p);
      return;
    }
    PartyRoom p = joinedParty(me, roomId);
    if (p == null) return;
    int mine = p.seatOf(me);
    switch (type) {
      case "room:leave":
        partyLeave(me, p);
        break;
      case "room:seat": {
        int index = msg.optInt("seatIndex", -1);
        if (index >= p.seats.length || (index >= 0 && p.seats[index] != null)) break;
        if (mine >= 0) p.seats[mine] = null;
        if (index >= 0) { p.seats[index] = me; p.muted[index] = false; }
        partyState(p);
        break;
      }
      case "room:mic":
        if (mine < 0) break;
        p.muted[mine] = msg.optBoolean("muted");
        partyState(p);
        break;
      case "room:msg": {
        String text = msg.optString("text").trim();
        if (text.isEmpty()) break;
        p.history.add(new JSONObject().put("name", me.name).put("text", text).put("type", "text"));
        broadcast(p.members, me, new JSONObject().put("type", "room:msg").put("roomId", p.id)
            .put("message", new JSONObject().put("name", me.name).put("text", text)));
        break;
      }
      case "room:bgm":
        if (me != p.owner) break;
        boolean playing = msg.optBoolean("playing");
        String track = msg.optString("track", "bgm-night");
        p.bgm = playing ? track : null;
        broadcast(p.members, null, new JSONObject().put("type", "room:bgm").put("roomId", p.id).put("playing", playing).put("track", track));
        break;
      case "room:kick": {
        int index = msg.optInt("seatIndex", -1);
        if (me != p.owner || index < 0 || index >= p.seats.length || p.seats[index] == null) break;
        User kicked = p.seats[index];
        p.seats[index] = null;
        send(kicked, new JSONObject().put("type", "room:kick").put("roomId", p.id));
        partyState(p);
        break;
      }
      case "rtc:offer":
      case "rtc:answer":
      case "rtc:ice":
        // Relayed to the member named by "to", from the sender.
        for (User u : p.members) if (u.uid == msg.optInt("to")) send(u, new JSONObject(msg.toString()).put("from", me.uid));
        break;
      default:
    }
  }

  /* ---------- media server (live.example): a stand-in that relays no media ---------- */

  private LiveRoom stream(String streamUrl) {
    String key = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
    for (LiveRoom r : liveRooms) if (r.live && r.streamKey.equals(key)) return r;
    return null;
  }

  private MockResponse media(String method, String path, String text) throws Exception {
    if (method.equals("POST") && (path.equals("/rtc/v1/publish/") || path.equals("/rtc/v1/play/"))) {
      JSONObject body = new JSONObject(text);
      LiveRoom r = stream(body.optString("streamurl"));
      String offer = body.optString("sdp");
      boolean publish = path.contains("publish");
      if (r == null) return rtc(new JSONObject().put("code", 4004).put("msg", "stream not found"));
      if (!offer.startsWith("v=0")) return rtc(new JSONObject().put("code", 4001).put("msg", "invalid sdp"));
      if (publish && !sends(offer, "audio") && !sends(offer, "video")) return rtc(new JSONObject().put("code", 4002).put("msg", "no media to publish"));
      if (!publish && r.published == null) return rtc(new JSONObject().put("code", 4005).put("msg", "stream not published"));
      if (publish) r.published = offer;
      return rtc(new JSONObject().put("code", 0).put("sdp", answer(offer, publish ? null : r.published)));
    }
    if (method.equals("GET") && path.startsWith("/assets/") && !path.endsWith(".mp3")) return placeholder(path);
    if (method.equals("GET") && path.startsWith("/liveflv/live/") && path.endsWith(".m3u8")) {
      LiveRoom r = stream(path.substring(0, path.length() - 5));
      if (r == null || r.published == null) return new MockResponse().setResponseCode(404);
      long sequence = (System.currentTimeMillis() - r.startedAt) / 2000;
      StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
      for (long i = sequence; i < sequence + 3; i++) playlist.append("#EXTINF:2.0,\n").append(r.streamKey).append('-').append(i).append(".ts\n");
      return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist.toString());
    }
    return new MockResponse().setResponseCode(404);
  }

  /** The site's images (avatars, covers, the payment QR code): a plain square of a colour of its own. */
  private static MockResponse placeholder(String path) throws Exception {
    BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.55f));
    g.fillRect(0, 0, 96, 96);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray()));
  }

  private static MockResponse rtc(JSONObject json) {
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
  }

  /**
   * An SDP answer with one m-line for each of the offer's: to a publisher it receives what is
   * sent; to a player it sends what the publisher sends.
   */
  private static String answer(String offer, String publisher) {
    // The answer has only the session lines and, for each m-line, a connection line, a mid and a
    // direction. It has no ICE credentials, DTLS fingerprint or candidates, which an answer from a
    // real WebRTC media server carries, so no media connection forms from it.
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    String[] lines = offer.split("\r?\n");
    int mid = 0;
    for (int i = 0; i < lines.length; i++) {
      if (!lines[i].startsWith("m=")) continue;
      String kind = lines[i].substring(2).split(" ")[0];
      String direction;
      if (publisher == null) direction = sends(offer, kind) ? "recvonly" : "inactive";
      else direction = sends(publisher, kind) ? "sendonly" : "inactive";
      sdp.append(lines[i]).append("\r\nc=IN IP4 127.0.0.1\r\na=mid:").append(mid++).append("\r\na=").append(direction).append("\r\n");
    }
    return sdp.toString();
  }

  /** Whether the SDP has an m-line of that kind that sends media. */
  private static boolean sends(String sdp, String kind) {
    String[] lines = sdp.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      if (!lines[i].startsWith("m=" + kind + " ")) continue;
      for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
        if (lines[j].equals("a=sendrecv") || lines[j].equals("a=sendonly")) return true;
      }
    }
    return false;
  }

  /* ---------- wallet ---------- */

  /**
   * Records an order for a payment preset. Payment is confirmed outside the app, so this billing
   * stand-in keeps every order unpaid and credits nothing.
   */
  private JSONObject recharge(User me, int index) throws Exception {
    JSONArray presets = seed.getJSONObject("payment").getJSONArray("presets");
    if (index < 0 || index >= presets.length()) throw new Fail("充值档位不存在");
    JSONObject preset = presets.getJSONObject(index);
    int diamonds = preset.getInt("diamonds") + preset.getInt("bonus");
    String orderId = "R" + System.currentTimeMillis() + (nextOrder++);
    record(me, "充值订单 " + orderId, "待支付 · ¥" + preset.getInt("amount"), diamonds);
    return ok().put("orderId", orderId).put("amount", preset.getInt("amount")).put("diamonds", diamonds);
  }

  /* ---------- moments, threads ---------- */

  private JSONArray momentsJson(User me) throws Exception {
    JSONArray list = new JSONArray();
    for (Moment m : moments) {
      list.put(new JSONObject().put("id", m.id).put("peer", new JSONObject().put("name", m.peer.name).put("avatar", m.peer.avatar))
          .put("time", m.time).put("text", m.text).put("imgs", m.imgs).put("likes", m.likes + m.likers.size())
          .put("liked", m.likers.contains(me)).put("comments", m.comments));
    }
    return list;
  }

  private JSONObject like(User me, int id) throws Exception {
    for (Moment m : moments) {
      if (m.id != id) continue;
      boolean liked = !m.likers.remove(me);
      if (liked) m.likers.add(me);
      return ok().put("liked", liked).put("likes", m.likes + m.likers.size());
    }
    throw new Fail("动态不存在");
  }

  private static JSONObject peerJson(User u) throws Exception {
    return new JSONObject().put("uid", u.uid).put("hostKey", u.hostKey == null ? "" : u.hostKey).put("name", u.name).put("avatar", u.avatar);
  }

  /** The messages between me and the peer, oldest first, as seen by me. */
  private JSONArray conversation(User me, User peer) throws Exception {
    JSONArray list = new JSONArray();
    for (Message m : messages) {
      if (!(m.from == me && m.to == peer) && !(m.from == peer && m.to == me)) continue;
      JSONObject j = new JSONObject().put("from", m.from == me ? "me" : "them").put("time", m.time);
      if (m.gift != null) j.put("type", "gift").put("gift", new JSONObject().put("name", m.gift.getString("name"))).put("qty", m.qty);
      else j.put("text", m.text);
      list.put(j);
    }
    return list;
  }

  /** One thread per peer, the most recent first. */
  private JSONArray threads(User me) throws Exception {
    List<User> peers = new ArrayList<>();
    for (int i = messages.size() - 1; i >= 0; i--) {
      Message m = messages.get(i);
      User peer = m.from == me ? m.to : m.to == me ? m.from : null;
      if (peer != null && !peers.contains(peer)) peers.add(peer);
    }
    JSONArray list = new JSONArray();
    for (User peer : peers) {
      list.put(new JSONObject().put("hostId", peer.hostKey != null ? peer.hostKey : String.valueOf(peer.uid)).put("peer", peerJson(peer))
          .put("messages", conversation(me, peer)).put("unread", me.unread.getOrDefault(peer, 0)));
    }
    return list;
  }

  private JSONObject readThread(User me, User peer) throws Exception {
    me.unread.remove(peer);
    return ok().put("messages", conversation(me, peer));
  }

  private JSONObject postMessage(User me, User peer, String text) throws Exception {
    if (text.isEmpty()) throw new Fail("消息不能为空");
    Message m = message(me, peer, text);
    JSONObject message = new JSONObject().put("text", text).put("time", m.time);
    send(peer, new JSONObject().put("type", "chat:new").put("peer", peerJson(me)).put("message", message));
    return ok().put("message", message);
  }

  /* ---------- follows, gifts, calls ---------- */

  private JSONObject follow(User me, User host) throws Exception {
    boolean followed = !me.follows.remove(host.hostKey);
    if (followed) me.follows.add(host.hostKey);
    return ok().put("followed", followed).put("follows", new JSONArray(me.follows));
  }

  private JSONObject sendGift(User me, JSONObject body) throws Exception {
    JSONObject gift = gifts.get(body.optString("giftId"));
    if (gift == null) throw new Fail("礼物不存在");
    int roomId = body.optInt("roomId");
    LiveRoom live = joinedLive(me, roomId);
    // Any user may go live, so a gift without a hostKey goes to the owner of the sender's live room.
    User host = live != null && body.optString("hostKey").isEmpty() ? live.owner : host(body.optString("hostKey"));
    int qty = body.optInt("qty", 1);
    if (qty < 1) throw new Fail("礼物数量无效");
    int total = gift.getInt("price") * qty;
    if (me.diamonds < total) throw new Fail("钻石不足，请先充值");
    me.diamonds -= total;
    host.charm += total;
    host.earnings += total;
    String what = gift.getString("name") + " ×" + qty;
    record(me, "送出礼物", what + " · " + host.name, -total);
    record(host, "收到礼物", what + " · " + me.name, total);
    Message m = message(me, host, null);
    m.gift = gift;
    m.qty = qty;
    JSONObject roomGift = new JSONObject().put("type", "room:gift").put("roomId", roomId).put("name", me.name).put("gift", gift).put("qty", qty);
    PartyRoom party = live == null ? joinedParty(me, roomId) : null;
    if (live != null) {
      live.earn += total;
      live.given.merge(me, total, Integer::sum);
      broadcast(live.members, me, roomGift);
    } else if (party != null) {
      party.history.add(new JSONObject().put("name", me.name).put("text", "送出 " + what).put("type", "gift"));
      broadcast(party.members, me, roomGift);
    }
    return ok().put("user", new JSONObject().put("diamonds", me.diamonds).put("charm", me.charm));
  }

  private JSONObject startCall(User me, User host, String mode) throws Exception {
    if (me.diamonds < host.price) throw new Fail("钻石余额不足 1 分钟通话，请先充值");
    Call c = new Call();
    c.id = nextCallId++;
    c.caller = me;
    c.host = host;
    c.mode = mode;
    c.price = host.price;
    calls.put(c.id, c);
    boolean online = host.online();
    if (online) {
      send(host, new JSONObject().put("type", "call:incoming").put("callId", c.id).put("mode", mode).put("from",
          new JSONObject().put("uid", me.uid).put("name", me.name).put("avatar", me.avatar).put("hostKey", me.hostKey == null ? "" : me.hostKey)));
    }
    return ok().put("callId", c.id).put("price", c.price).put("hostOnline", online).put("simulated", !online)
        .put("host", new JSONObject().put("uid", host.uid));
  }

  private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

  /* ---------- auth ---------- */

  private JSONObject auth(String action, JSONObject body) throws Exception {
    switch (action) {
      case "send-code": {
        String phone = body.optString("phone");
        if (!phone.matches("1\\d{10}")) throw new Fail("请输入正确的手机号");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        return ok().put("demoCode", code);
      }
      case "login": {
        String phone = body.optString("phone");
        String code = codes.get(phone);
        if (code == null || !code.equals(body.optString("code"))) throw new Fail("验证码错误");
        codes.remove(phone);
        User u = byPhone.get(phone);
        if (u == null) u = newUser(phone, "闪猫用户" + phone.substring(7));
        return ok().put("token", issueToken(u));
      }
      case "guest": {
        User u = newUser(null, null);
        u.name = "游客" + u.uid;
        return ok().put("token", issueToken(u));
      }
      default:
        throw new Fail("接口不存在");
    }
  }

  private String issueToken(User u) {
    byte[] bytes = new byte[18];
    random.nextBytes(bytes);
    StringBuilder token = new StringBuilder("t");
    for (byte b : bytes) token.append(String.format("%02x", b));
    tokens.put(token.toString(), u);
    return token.toString();
  }

  /* ---------- bootstrap ---------- */

  private JSONObject bootstrap(User me) throws Exception {
    JSONArray anchors = new JSONArray();
    for (User h : hosts.values()) {
      anchors.put(new JSONObject().put("hostKey", h.hostKey).put("name", h.name).put("avatar", h.avatar)
          .put("price", h.price).put("charm", h.charm).put("level", h.level).put("vip", h.vip).put("online", h.online()));
    }
    JSONArray lives = new JSONArray();
    for (LiveRoom r : liveRooms) {
      if (!r.live) continue;
      lives.put(new JSONObject().put("id", r.id).put("title", r.title).put("cover", r.cover).put("anchorName", r.owner.name)
          .put("anchorAvatar", r.owner.avatar).put("viewers", r.members.size()).put("mode", r.mode));
    }
    return ok().put("user", userJson(me)).put("anchors", anchors).put("liveRooms", lives)
        .put("gifts", new JSONArray(gifts.values())).put("threads", threads(me)).put("moments", momentsJson(me))
        .put("records", new JSONArray(me.records)).put("notices", seed.getJSONArray("notices")).put("rooms", partyList())
        .put("ice", seed.getJSONArray("ice")).put("payment", seed.getJSONObject("payment"));
  }

  private static JSONObject userJson(User u) throws Exception {
    JSONObject j = new JSONObject().put("uid", u.uid).put("name", u.name).put("avatar", u.avatar).put("diamonds", u.diamonds)
        .put("charm", u.charm).put("earnings", u.earnings).put("rechargeTotal", u.rechargeTotal).put("level", u.level)
        .put("isHost", u.isHost()).put("follows", new JSONArray(u.follows));
    if (u.isHost()) j.put("hostKey", u.hostKey);
    return j;
  }

  private JSONArray partyList() throws Exception {
    JSONArray rooms = new JSONArray();
    for (PartyRoom p : partyRooms) rooms.put(partyJson(p).put("online", p.members.size()));
    return rooms;
  }

  private static JSONObject partyJson(PartyRoom p) throws Exception {
    return new JSONObject().put("id", p.id).put("name", p.name).put("cover", p.cover).put("topic", p.topic)
        .put("ownerHostKey", p.owner.hostKey).put("ownerName", p.owner.name);
  }

  /**
   * The first end charges the caller the price of every started minute (no more than the caller
   * has) and credits the host; a later end by either party answers the same cost. Each side is
   * answered its own balance.
   */
  private JSONObject endCall(User me, Call c, int seconds) throws Exception {
    if (c == null || (c.caller != me && c.host != me)) throw new Fail("通话不存在");
    if (!c.ended) {
      c.ended = true;
      int minutes = (Math.max(0, seconds) + 59) / 60;
      c.cost = Math.min(c.price * minutes, c.caller.diamonds);
      c.caller.diamonds -= c.cost;
      c.host.earnings += c.cost;
      String what = ("voice".equals(c.mode) ? "语音通话 " : "视频通话 ") + minutes + " 分钟";
      record(c.caller, "通话消费", what + " · " + c.host.name, -c.cost);
      record(c.host, "通话收益", what + " · " + c.caller.name, c.cost);
    }
    return ok().put("cost", c.cost).put("diamonds", me.diamonds);
  }

  /** Relays a call's signalling between its caller and its host, and nobody else. */
  private void relayCall(User me, String type, JSONObject msg) throws Exception {
    Call c = calls.get(msg.optInt("callId"));
    if (c == null || (c.caller != me && c.host != me)) return;
    User other = me == c.caller ? c.host : c.caller;
    JSONObject out = new JSONObject().put("callId", c.id);
    switch (type) {
      case "call:accept":
      case "call:decline":
        if (me == c.host) send(c.caller, out.put("type", type.equals("call:accept") ? "call:accepted" : "call:declined"));
        break;
      case "call:offer":
      case "call:answer":
        send(other, out.put("type", type).put("sdp", msg.opt("sdp")));
        break;
      case "call:ice":
        send(other, out.put("type", type).put("candidate", msg.opt("candidate")));
        break;
      case "call:hangup":
        send(other, out.put("type", type));
        break;
      default:
    }
  }

  /* ---------- socket ---------- */

  private MockResponse socket(String token) throws Exception {
    final User u;
    synchronized (this) { u = tokens.get(token); }
    if (u == null) return failure("请先登录").setResponseCode(401);
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) {
        synchronized (Backend.this) { u.sockets.add(ws); }
      }
      @Override public void onMessage(WebSocket ws, String text) {
        synchronized (Backend.this) {
          try { event(u, ws, new JSONObject(text)); } catch (Exception ignored) {}
        }
      }
      @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); gone(ws); }
      @Override public void onClosed(WebSocket ws, int code, String reason) { gone(ws); }
      @Override public void onFailure(WebSocket ws, Throwable t, Response response) { gone(ws); }
      private void gone(WebSocket ws) {
        synchronized (Backend.this) {
          if (!u.sockets.remove(ws) || u.online()) return;
          try {
            for (LiveRoom r : new ArrayList<>(liveRooms)) if (r.members.contains(u)) liveLeave(u, r);
            for (PartyRoom p : partyRooms) partyLeave(u, p);
          } catch (Exception ignored) {}
        }
      }
    });
  }

  private void event(User me, WebSocket ws, JSONObject msg) throws Exception {
    String type = msg.optString("type");
    if (type.equals("ping")) ws.send(new JSONObject().put("type", "pong").toString());
    else if (type.startsWith("call:")) relayCall(me, type, msg);
    else if (type.equals("live:join")) liveJoin(me, msg.optInt("roomId"));
    else if (type.equals("live:leave")) liveLeave(me, joinedLive(me, msg.optInt("roomId")));
    else if (type.equals("room:msg") && joinedLive(me, msg.optInt("roomId")) != null) {
      if (msg.optString("text").trim().isEmpty()) return;
      broadcast(joinedLive(me, msg.optInt("roomId")).members, me, new JSONObject().put("type", "room:msg").put("roomId", msg.optInt("roomId"))
          .put("message", new JSONObject().put("name", me.name).put("text", msg.optString("text").trim())));
    } else if (type.startsWith("room:") || type.startsWith("rtc:")) partyEvent(me, type, msg);
  }

  /** Sends a socket message to each member but the one left out. */
  private static void broadcast(List<User> members, User except, JSONObject msg) throws Exception {
    for (User u : new ArrayList<>(members)) if (u != except) send(u, msg);
  }

  /** Sends a socket message to every open socket of the user. */
  private static void send(User u, JSONObject msg) throws Exception {
    for (WebSocket ws : new ArrayList<>(u.sockets)) ws.send(msg.toString());
  }
}

// VoteServer: a stand-in for the app's two back ends, the vote server (https://server.example) and
// the user service (https://user.service.example), in one program that shares one set of users.
// All state lives in memory and is lost when the program stops. JDK 17 only, no libraries.
// Run it from the project root:  java stubs/server/VoteServer.java <keystore.jks> <password> [settings-file]
// (default settings: stubs/server/vote-server.properties). It listens on 127.0.0.2, the address
// that stubs/hosts gives both host names: HTTPS on 443 with the key pair in the keystore (SAN
// server.example, user.service.example), and plain HTTP on 80 for /download/ alone, as the
// requests carry passwords. The wire format is read off the app's parsers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VoteServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class User { int id; String nickname, password, email, tokenSecret; }
    static class Vote { int id; String content, time; User author; }
    static class Option { int id; Vote vote; String content, time; User author; int up, down; }
    static class Discussion { int id, type; Vote vote; String content, time; User author; Discussion reply; }

    /** A refused request, answered as a plain result false carrying this message. */
    static class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    final Properties settings = new Properties();
    final Path folder;            // the settings file's folder, which /download/ serves
    final int pageSize;
    final List<String> admins = new ArrayList<>();

    final TreeMap<Integer, User> users = new TreeMap<>();
    final Map<String, User> tokenUsers = new HashMap<>();   // "kind\ntoken" -> weibo user (holds the secret)
    final TreeMap<Integer, Vote> votes = new TreeMap<>();
    final TreeMap<Integer, Option> options = new TreeMap<>();
    final TreeMap<Integer, Discussion> discussions = new TreeMap<>();
    int lastUser, lastVote, lastOption, lastDiscussion;

    VoteServer(Path settingsFile) throws IOException {
        try (Reader r = Files.newBufferedReader(settingsFile, UTF_8)) {
            settings.load(r);
        }
        folder = settingsFile.toAbsolutePath().getParent();
        pageSize = Integer.parseInt(settings.getProperty("page.size", "10").trim());
        for (String a : settings.getProperty("admins", "").split(","))
            if (!a.isBlank()) admins.add(a.trim());
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[0]), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Path file = Path.of(args.length > 2 ? args[2] : "stubs/server/vote-server.properties");
        VoteServer vs = new VoteServer(file);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", vs::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("VoteServer listening on https://127.0.0.2:443 (server.example, user.service.example)"
                + " and http://127.0.0.2:80 (/download/), settings " + file);
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            if (!(ex instanceof HttpsExchange)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> p = params(ex);
            String xml;
            try {
                synchronized (this) {
                    xml = path.startsWith("/client/") ? client(path, p) : null;
                }
            } catch (Refused r) {
                xml = result(false, r.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                return;
            }
            if (xml == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = xml.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** Query string and form body together, both decoded as UTF-8. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (part == null) continue;
            for (String pair : part.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                p.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** GET /download/name: a plain file of the settings folder. */
    void download(HttpExchange ex, String name) throws IOException {
        Path f = folder.resolve(name);
        if (!ex.getRequestMethod().equals("GET") || !name.matches("\\w[\\w.-]*") || !Files.isRegularFile(f)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(f);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        Files.copy(f, ex.getResponseBody());
    }

    // ---------------------------------------------------------------- XML

    static String esc(Object o) {
        return o == null ? "" : o.toString().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "")
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String result(boolean ok, String message) {
        return "<result>" + el("CommonResult", ok) + el("Message", message) + "</result>";
    }

    static String userXml(User u) {
        return "<user>" + el("userId", u.id) + el("nickname", u.nickname) + "</user>";
    }

    String voteXml(Vote v) {
        long count = options.values().stream().filter(o -> o.vote == v).count();
        return "<vote>" + el("id", v.id) + el("content", v.content) + el("optionCount", count)
                + el("authorName", v.author.nickname) + el("createTime", v.time) + "</vote>";
    }

    static String optionXml(Option o) {
        return "<optionItem>" + el("id", o.id) + el("content", o.content) + el("upCount", o.up)
                + el("downCount", o.down) + el("authorName", o.author.nickname) + el("createTime", o.time)
                + "</optionItem>";
    }

    static String discussionXml(Discussion d) {
        Discussion r = d.reply;
        return "<discussion>" + el("id", d.id) + el("content", d.content) + el("type", d.type)
                + el("authorName", d.author.nickname) + el("createTime", d.time)
                + el("replyDiscussionContent", r == null ? null : r.content)
                + el("replyDiscussionAuthorName", r == null ? null : r.author.nickname) + "</discussion>";
    }

    /** One page of a list (newest first) wrapped in tag, then page, pageCount and admins. */
    <T> String page(String tag, TreeMap<Integer, T> all, Predicate<T> keep, Function<T, String> xml,
            Map<String, String> p) {
        List<T> items = all.descendingMap().values().stream().filter(keep).toList();
        int pageCount = Math.max(1, (items.size() + pageSize - 1) / pageSize);
        int page = Math.min(Math.max(number(p.get("page")), 1), pageCount);
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (T t : items.subList((page - 1) * pageSize, Math.min(items.size(), page * pageSize)))
            sb.append(xml.apply(t));
        return sb + "</" + tag + ">" + el("page", page) + el("pageCount", pageCount)
                + el("admins", String.join(",", admins));
    }

    // ---------------------------------------------------------------- helpers

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static <T> T find(Map<Integer, T> map, String id, String what) throws Refused {
        T t = map.get(number(id));
        if (t == null) throw new Refused(what + "不存在…");
        return t;
    }

    static String content(String c) throws Refused {
        if (c == null || c.isBlank()) throw new Refused("内容不能为空…");
        if (c.length() > 120) throw new Refused("内容不能超过120字符…");
        return c;
    }

    static void allow(boolean allowed) throws Refused {
        if (!allowed) throw new Refused("没有权限进行此操作…");
    }

    static boolean same(String stored, String given) {
        return stored != null && stored.equals(given);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    boolean admin(User u) {
        return admins.contains(u.nickname);
    }

    User byNickname(String nickname) {
        return users.values().stream().filter(u -> u.nickname.equals(nickname)).findFirst().orElse(null);
    }

    User newUser(String nickname, String password, String email) throws Refused {
        if (nickname == null || nickname.isBlank()) throw new Refused("昵称不能为空…");
        if (byNickname(nickname) != null) throw new Refused("昵称已存在，请换一个…");
        User u = new User();
        u.id = ++lastUser;
        u.nickname = nickname;
        u.password = password;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    /** The weibo kind (sina or tencent) whose token the request carries, or null. */
    static String tokenKind(Map<String, String> p) {
        return p.containsKey("user.sinaUserToken") ? "sina" : p.containsKey("user.tencentUserToken") ? "tencent" : null;
    }

    static String tokenKey(String kind, Map<String, String> p) {
        return kind + "\n" + p.get("user." + kind + "UserToken");
    }

    static String tokenSecret(String kind, Map<String, String> p) {
        return p.get("user." + kind + "UserTokenSecret");
    }

    /** The user the request's credentials name, or Refused. */
    User auth(Map<String, String> p) throws Refused {
        User u = users.get(number(p.get("user.id")));
        String kind = tokenKind(p);
        boolean ok = u != null && u.nickname.equals(p.get("user.nickname"))
                && (kind == null ? same(u.password, p.get("user.password"))
                        : tokenUsers.get(tokenKey(kind, p)) == u && same(u.tokenSecret, tokenSecret(kind, p)));
        if (!ok) throw new Refused("请先登录…");
        return u;
    }

    // ---------------------------------------------------------------- /client/ paths

    /** The XML answer for a /client/ path, or null for an unknown path. */
    String client(String path, Map<String, String> p) throws Refused {
        switch (path) {
            case "/client/NewVersion" -> {
                return "<version>" + el("code", settings.getProperty("version.code", "1"))
                        + el("description", settings.getProperty("version.description", ""))
                        + el("url", settings.getProperty("version.url", ""))
                        + el("interval", settings.getProperty("version.interval", "86400000")) + "</version>";
            }
            case "/client/AllVotes" -> {
                return "<list>" + page("votes", votes, v -> true, this::voteXml, p) + "</list>";
            }
            case "/client/UserVotes" -> {
                int userId = number(p.get("userId"));
                return "<list>" + page("votes", votes, v -> v.author.id == userId, this::voteXml, p) + "</list>";
            }
            case "/client/Options" -> {
                Vote v = find(votes, p.get("vote.id"), "投票");
                return "<list>" + voteXml(v) + page("options", options, o -> o.vote == v, VoteServer::optionXml, p)
                        + "</list>";
            }
            case "/client/Discussions" -> {
                Vote v = find(votes, p.get("vote.id"), "投票");
                return "<list>" + page("discussions", discussions, d -> d.vote == v, VoteServer::discussionXml, p)
                        + "</list>";
            }
            case "/client/CreateVote" -> {
                User u = auth(p);
                Vote v = new Vote();
                v.content = content(p.get("vote.content"));
                v.id = ++lastVote;
                v.author = u;
                v.time = now();
                votes.put(v.id, v);
                return result(true, String.valueOf(v.id));
            }
            case "/client/DeleteVote" -> {
                User u = auth(p);
                Vote v = find(votes, p.get("vote.id"), "投票");
                allow(v.author == u || admin(u));
                votes.remove(v.id);
                options.values().removeIf(o -> o.vote == v);
                discussions.values().removeIf(d -> d.vote == v);
                return result(true, "删除成功！");
            }
            case "/client/AddOption" -> {
                User u = auth(p);
                Vote v = find(votes, p.get("option.vote.id"), "投票");
                allow(v.author == u);
                addOption(v, content(p.get("option.content")), u);
                return result(true, "添加成功！");
            }
            case "/client/UpOption", "/client/DownOption" -> {
                Option o = find(options, p.get("option.id"), "选项");
                if (path.endsWith("UpOption")) o.up++;
                else o.down++;
                return result(true, "投票成功！");
            }
            case "/client/DeleteOption" -> {
                User u = auth(p);
                Option o = find(options, p.get("option.id"), "选项");
                allow(o.vote.author == u || o.author == u || admin(u));
                options.remove(o.id);
                return result(true, "删除成功！");
            }
            case "/client/CreateDiscussion" -> {
                User u = auth(p);
                Discussion d = new Discussion();
                d.vote = find(votes, p.get("discussion.vote.id"), "投票");
                d.content = content(p.get("discussion.content"));
                String replyId = p.getOrDefault("discussion.replyDiscussion.id", "");
                if (!replyId.isBlank()) {
                    d.reply = find(discussions, replyId, "回复的讨论");
                    if (d.reply.vote != d.vote) throw new Refused("回复的讨论不存在…");
                }
                d.id = ++lastDiscussion;
                d.author = u;
                d.time = now();
                discussions.put(d.id, d);
                return result(true, "发表成功！");
            }
            case "/client/DeleteDiscussion" -> {
                User u = auth(p);
                Discussion d = find(discussions, p.get("discussion.id"), "讨论");
                allow(d.vote.author == u || d.author == u || admin(u));
                discussions.remove(d.id);
                return result(true, "删除成功！");
            }
            case "/client/DiscussionToOption" -> {
                User u = auth(p);
                Discussion d = find(discussions, p.get("discussion.id"), "讨论");
                allow(d.vote.author == u);
                if (d.type == 1) throw new Refused("该讨论已被设为投票选项…");
                addOption(d.vote, d.content, d.author);
                d.type = 1;
                return result(true, "已添加为投票选项！");
            }
            // user service
            case "/client/Register" -> {
                String password = p.get("user.password");
                if (password == null || password.isEmpty()) throw new Refused("密码不能为空…");
                if (!password.equals(p.get("confirmPassword"))) throw new Refused("两次输入的密码不相同…");
                return userXml(newUser(p.get("user.nickname"), password, p.get("user.email")));
            }
            case "/client/Login" -> {
                String kind = tokenKind(p);
                if (kind != null) {   // weibo sign-in: a known token pair, or a new user with that pair
                    String token = p.get("user." + kind + "UserToken"), secret = tokenSecret(kind, p);
                    User u = tokenUsers.get(tokenKey(kind, p));
                    if (token.isEmpty() || secret == null || secret.isEmpty() || u != null && !same(u.tokenSecret, secret))
                        throw new Refused("微博授权信息有误，请重新授权…");
                    if (u == null) {
                        u = newUser(p.get("user.nickname"), null, null);
                        u.tokenSecret = secret;
                        tokenUsers.put(tokenKey(kind, p), u);
                    }
                    return userXml(u);
                }
                User u = byNickname(p.get("user.nickname"));
                if (u == null || !same(u.password, p.get("user.password"))) throw new Refused("昵称或密码错误…");
                return userXml(u);
            }
            case "/client/ForgetPw" -> {
                String email = p.get("user.email");
                User u = users.values().stream().filter(x -> same(x.email, email)).findFirst().orElse(null);
                if (email == null || email.isBlank() || u == null) throw new Refused("该邮箱尚未注册…");
                System.out.println("ForgetPw: a password reset mail for " + u.nickname + " would go to " + email
                        + " (no mail is sent here)");
                return result(true, "找回密码的邮件已发出，请查收！");
            }
            case "/client/ModifyPw" -> {
                User u = auth(p);
                String password = p.get("newPassword");
                if (password == null || password.isEmpty()) throw new Refused("新密码不能为空…");
                if (!password.equals(p.get("confirmPassword"))) throw new Refused("两次输入的密码不相同…");
                u.password = password;
                return result(true, "密码修改成功！");
            }
            default -> {
                return null;
            }
        }
    }

    void addOption(Vote v, String content, User author) {
        Option o = new Option();
        o.id = ++lastOption;
        o.vote = v;
        o.content = content;
        o.author = author;
        o.time = now();
        options.put(o.id, o);
    }
}

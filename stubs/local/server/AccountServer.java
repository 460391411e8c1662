/*
 * Stand-in for the account (passport) server and the web shop's login service: a local HTTP
 * server (JDK HttpServer on 127.0.0.1) that keeps the accounts, sessions, SMS codes and web shop
 * logins it was sent, in memory. Passport methods arrive as form posts to /passport with a
 * "method" parameter and answer {"status":1,"data":...} or {"status":0,"error":code,"msg":...};
 * the web shop paths answer with "code" instead of "status". The SMS gateway and the web shop site
 * are this class too: codes are kept, not texted (captcha(mobile) reads them), and
 * createWebShopLogin() opens a web shop login with its short link.
 */
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServer {
    /**
     * A minor's play allowed per day, in seconds.
     */
    public static long minorPlaySeconds = 3600;
    private static HttpServer server;
    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> captchas = new ConcurrentHashMap<>();
    private static final Map<String, String> webShopLinks = new ConcurrentHashMap<>();
    private static final Map<String, WebShopLogin> webShopLogins = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static final AtomicLong nextFpid = new AtomicLong(100000);

    public static class User {
        public final String fpid = String.valueOf(nextFpid.incrementAndGet());
        public String guid;
        public String email;
        public String password;
        public String mobile;
        public String realName;
        public int idCardStatus;
        public int age = -1;
        public int deleteStatus;
        public long onlineSeconds;
        public long playedSeconds;
        final long createdTs = System.currentTimeMillis();
        /**
         * Bound platform ids ("wx:abc", "cn-media:uid") and their nick names.
         */
        public final Map<String, String> platforms = new LinkedHashMap<>();
    }

    public static class WebShopLogin {
        public final String session = UUID.randomUUID().toString();
        public String link;
        public int status;
        public String fpid;
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/passport", exchange -> StandInHttp.json(exchange, 200, passport(StandInHttp.form(exchange)).toString()));
        server.createContext("/webshop/", exchange -> StandInHttp.json(exchange, 200, webShop(exchange.getRequestURI().getPath(), StandInHttp.form(exchange)).toString()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static User user(String fpid) {
        return users.get(fpid);
    }

    public static String captcha(String mobile) {
        return captchas.get(mobile);
    }

    public static boolean hasSession(String sessionKey) {
        return sessions.containsKey(sessionKey);
    }

    /**
     * The web shop site opens a login waiting for a game user, with its short link.
     */
    public static WebShopLogin createWebShopLogin() {
        WebShopLogin login = new WebShopLogin();
        String code = Long.toHexString(random.nextLong());
        login.link = "http://127.0.0.1:" + server.getAddress().getPort() + "/webshop/payload?code=" + code;
        webShopLogins.put(login.session, login);
        webShopLinks.put(code, login.session);
        return login;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JSONObject passport(Map<String, String> p) {
        JSONObject response = new JSONObject();
        try {
            try {
                response.put("status", 1).put("data", handle(p.getOrDefault("method", ""), p));
            } catch (Failure f) {
                response.put("status", 0).put("error", f.code).put("msg", f.getMessage());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }

    private static synchronized JSONObject handle(String method, Map<String, String> p) throws Failure, JSONException {
        User user;
        switch (method) {
            case "express_signin":
                user = find(u -> p.get("guid").equals(u.guid));
                if (user != null) {
                    return login(user, false, null);
                }
                user = newUser();
                user.guid = p.get("guid");
                return login(user, true, null);
            case "signin":
                if (p.containsKey("mobile")) {
                    checkCaptcha(p.get("mobile"), p.get("code"));
                    user = find(u -> p.get("mobile").equals(u.mobile));
                    if (user == null) {
                        user = newUser();
                        user.mobile = p.get("mobile");
                        return login(user, true, null);
                    }
                    return login(user, false, null);
                }
                user = find(u -> p.get("email") != null && p.get("email").equals(u.email));
                if (user == null) {
                    throw new Failure(1102, "账号不存在");
                }
                if (!user.password.equals(p.get("password"))) {
                    throw new Failure(1101, "密码错误");
                }
                return login(user, false, null);
            case "signup":
                user = p.containsKey("fpid") ? known(p.get("fpid")) : null;
                boolean created = user == null;
                if (p.containsKey("mobile")) {
                    checkCaptcha(p.get("mobile"), p.get("code"));
                    if (find(u -> p.get("mobile").equals(u.mobile)) != null) {
                        throw new Failure(1104, "手机号已被绑定");
                    }
                    user = created ? newUser() : user;
                    user.mobile = p.get("mobile");
                } else {
                    if (p.get("email") == null || find(u -> p.get("email").equals(u.email)) != null) {
                        throw new Failure(1103, "邮箱已被注册");
                    }
                    user = created ? newUser() : user;
                    user.email = p.get("email");
                    user.password = p.get("password");
                }
                return login(user, created, null);
            case "login_with_sns":
            case "login_with_channel":
                String platformId = method.equals("login_with_sns") ? p.get("platform_id") : "cn-media:" + p.get("uid");
                if (platformId == null || platformId.endsWith(":null") || platformId.endsWith(":")) {
                    throw new Failure(1105, "缺少平台账号");
                }
                user = find(u -> u.platforms.containsKey(platformId));
                boolean isNew = false;
                if (user == null) {
                    isNew = !p.containsKey("fpid");
                    user = isNew ? newUser() : known(p.get("fpid"));
                    user.platforms.put(platformId, p.getOrDefault("nick_name", p.getOrDefault("name", "")));
                }
                return login(user, isNew, platformId);
            case "get_account_info":
                return accountInfo(authorized(p));
            case "change_password":
                user = known(p.get("fpid"));
                if (user.password == null || !user.password.equals(p.get("old_password"))) {
                    throw new Failure(1101, "密码错误");
                }
                user.password = p.get("new_password");
                return new JSONObject().put("fpid", user.fpid);
            case "reset_password":
                user = find(u -> p.get("email") != null && p.get("email").equals(u.email));
                if (user == null) {
                    throw new Failure(1102, "账号不存在");
                }
                user.password = Long.toHexString(random.nextLong());
                return new JSONObject().put("fpid", user.fpid);
            case "linkMobile":
                user = known(p.get("fpid"));
                user.mobile = p.get("token");
                return new JSONObject().put("mobile", user.mobile).put("verify_idcard_status", user.idCardStatus);
            case "emailValidation":
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Failure(1106, "邮箱格式不正确");
                }
                if (find(u -> email.equals(u.email)) != null) {
                    throw new Failure(1103, "邮箱已被注册");
                }
                return new JSONObject();
            case "sendCaptcha":
                String mobile = p.containsKey("fpid") ? known(p.get("fpid")).mobile : p.get("mobile");
                if (mobile == null) {
                    throw new Failure(1107, "未绑定手机号");
                }
                captchas.put(mobile, String.format("%06d", random.nextInt(1000000)));
                return new JSONObject();
            case "logout":
                authorized(p);
                sessions.remove(p.get("session_key"));
                return new JSONObject();
            case "destroySession":
                user = authorized(p);
                checkCaptcha(user.mobile, p.get("code"));
                String fpid = user.fpid;
                sessions.entrySet().removeIf(e -> e.getValue().equals(fpid) && !e.getKey().equals(p.get("session_key")));
                return new JSONObject();
            case "verify_idcard":
                user = authorized(p);
                String idCard = p.getOrDefault("id_card", "");
                LocalDate birth;
                try {
                    birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
                } catch (RuntimeException e) {
                    throw new Failure(1108, "身份证号无效");
                }
                if (p.getOrDefault("real_name", "").isEmpty()) {
                    throw new Failure(1108, "姓名不能为空");
                }
                user.realName = p.get("real_name");
                user.idCardStatus = 1;
                user.age = Period.between(birth, LocalDate.now()).getYears();
                return new JSONObject().put("verify_idcard_status", 1).put("id_card_age_gov", user.age);
            case "anti_addiction_report":
                user = authorized(p);
                user.playedSeconds += Long.parseLong(p.getOrDefault("played_seconds", "0"));
                boolean allow = user.age >= 18 || user.playedSeconds < minorPlaySeconds;
                return new JSONObject().put("allow_play", allow).put("msg", allow ? "" : "今日游戏时间已用完");
            case "user_online_report":
                authorized(p).onlineSeconds += Long.parseLong(p.getOrDefault("online_seconds", "0"));
                return new JSONObject();
            case "delete_account":
            case "revoke_delete_account":
                user = authorized(p);
                boolean delete = method.equals("delete_account");
                if (user.deleteStatus != (delete ? 0 : 1)) {
                    throw new Failure(1109, delete ? "账号已在注销中" : "账号未在注销中");
                }
                user.deleteStatus = delete ? 1 : 0;
                return new JSONObject().put("delete_status", user.deleteStatus);
            default:
                throw new Failure(1100, "unknown method " + method);
        }
    }

    private interface Match {
        boolean test(User user);
    }

    private static User find(Match match) {
        for (User user : users.values()) {
            if (match.test(user)) {
                return user;
            }
        }
        return null;
    }

    private static User newUser() {
        User user = new User();
        users.put(user.fpid, user);
        return user;
    }

    private static User known(String fpid) throws Failure {
        User user = fpid == null ? null : users.get(fpid);
        if (user == null) {
            throw new Failure(1102, "账号不存在");
        }
        return user;
    }

    private static User authorized(Map<String, String> p) throws Failure {
        String fpid = sessions.get(p.getOrDefault("session_key", ""));
        if (fpid == null || !fpid.equals(p.get("fpid"))) {
            throw new Failure(1110, "登录已失效");
        }
        return users.get(fpid);
    }

    private static void checkCaptcha(String mobile, String code) throws Failure {
        if (mobile == null || code == null || !code.equals(captchas.get(mobile))) {
            throw new Failure(1111, "验证码错误");
        }
        captchas.remove(mobile);
    }

    private static JSONObject login(User user, boolean isNew, String platformId) throws JSONException {
        String sessionKey = UUID.randomUUID().toString();
        sessions.put(sessionKey, user.fpid);
        return new JSONObject().put("fpid", user.fpid).put("session_key", sessionKey).put("is_new", isNew)
                .put("first_login_ts", user.createdTs).put("email", user.email).put("mobile", user.mobile)
                .put("platform_id", platformId).put("nick_name", platformId == null ? null : user.platforms.get(platformId));
    }

    private static JSONObject accountInfo(User user) throws JSONException {
        JSONArray platformIds = new JSONArray();
        JSONArray socialDetail = new JSONArray();
        if (user.mobile != null) {
            platformIds.put("mobile:" + user.mobile);
        }
        for (Map.Entry<String, String> platform : user.platforms.entrySet()) {
            platformIds.put(platform.getKey());
            String type = platform.getKey().substring(0, platform.getKey().indexOf(':'));
            socialDetail.put(new JSONObject().put(type, new JSONObject().put("nick_name", platform.getValue())));
        }
        int adult = user.age < 0 ? -1 : user.age >= 18 ? 1 : 0;
        return new JSONObject().put("fpid", user.fpid).put("platform_ids", platformIds).put("social_detail", socialDetail)
                .put("verify_idcard_status", user.idCardStatus).put("id_card_age_gov", user.age).put("delete_status", user.deleteStatus)
                .put("compliance", new JSONObject().put("adult_status", adult).put("age_phase", Math.max(user.age, 0)).put("consent_status", 1));
    }

    private static JSONObject webShop(String path, Map<String, String> p) {
        JSONObject response = new JSONObject();
        try {
            String session = path.endsWith("/payload") ? webShopLinks.get(p.getOrDefault("code", "")) : p.get("session_id");
            WebShopLogin login = session == null ? null : webShopLogins.get(session);
            if (login == null) {
                return response.put("code", 0).put("status", 0).put("error", 1201).put("msg", "web shop login not found");
            }
            if (path.endsWith("/status")) {
                login.status = Integer.parseInt(p.getOrDefault("status", "0"));
            } else if (path.endsWith("/info")) {
                if (!users.containsKey(p.getOrDefault("fpid", ""))) {
                    return response.put("code", 0).put("status", 0).put("error", 1102).put("msg", "账号不存在");
                }
                login.fpid = p.get("fpid");
                login.status = 4;
            }
            return response.put("code", 1).put("data", new JSONObject().put("session", session));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

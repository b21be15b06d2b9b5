// A plain stand-in for the game's online server (not a rebuild of it). It keeps all its state in
// memory, listens on 127.0.0.1 only, and answers the Server API that the client classes call.
package goserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback address that keeps every user, seek, game and tournament in
 * memory and answers each path with a JSON body under status 200. handle decodes the raw query
 * into a map and passes it with the path to answer, which is synchronized, stores that query and
 * the current time in fields that all request methods read, and first ends any unfinished game
 * whose side to move has run past its clock plus a two-second grace. A request pairs with a
 * waiting seek of the same board type and phrase, or starts a game against the built-in bot, whose
 * every turn is a pass, or else waits as a new seek. A game ends on two passes in a row, a
 * resignation or a timeout; finish packs winner, reason and lead into one integer and, for games
 * without a phrase, moves both ratings by an Elo-style change of under 32 points and updates any
 * running tournament of that board type. A RuntimeException inside a handler comes back as a
 * message object rather than an HTTP error.
 */
public class GoServer {
    static final List<String> GTYPES = List.of("go9", "go13", "go19");
    static final int[] SIZES = {9, 13, 19}, DEFAULT_SECONDS = {300, 600, 900};
    static final int GRACE_MS = 2000, GAMES_PAGE = 25, RANKING_PAGE = 20;
    static final long TOURNAMENT_MS = 7L * 24 * 3600 * 1000;

    /** A JSON object as it is written out. */
    @SuppressWarnings("serial")
    static class Json extends LinkedHashMap<String, Object> {}

    static class User {
        final String id, name, token = randomText(32), password = randomText(8);
        String profile = "";
        final int[] botLevels = new int[3], handicaps = new int[3];
        boolean hideOpponentStats, hideWatcherCount;
        double rating = 1500;
        int wins, losses;
        User(String id, String name) { this.id = id; this.name = name; }
    }

    static class Seek {
        final String id, gtype, phrase;
        final User user;
        final int tcb, tci;
        String game;
        Seek(String id, User user, String gtype, String phrase, int tcb, int tci) {
            this.id = id; this.user = user; this.gtype = gtype; this.phrase = phrase; this.tcb = tcb; this.tci = tci;
        }
    }

    static class Game {
        String id, gtype, phrase, header;
        int size, tcb, tci, result, watchers;
        List<Integer> handicap;
        User[] players;
        final List<String> moves = new ArrayList<>();
        final List<long[]> moveClocks = new ArrayList<>();
        long[] clocks;
        long turnStart;
        boolean finished;
        double blackGain, blackLoss;
        final int[] left = new int[2], oldWins = new int[2];
        final double[] oldRating = new double[2], newRating = new double[2];
        final Map<?, ?>[] tourn = new Map<?, ?>[2];

        int turn() { return (moves.size() + (handicap == null ? 0 : 1)) % 2; }
        int sideOf(User user) { return players[0] == user ? 0 : players[1] == user ? 1 : -1; }
    }

    static class Member {
        final User user;
        double rating = 1500;
        int wins, losses;
        Member(User user) { this.user = user; }
        String record() { return Math.round(rating) + "/" + wins + "/" + losses + "/0"; }
    }

    static class Tournament {
        final String id, name, gtype, creator;
        final long start, end;
        final Map<String, Member> members = new LinkedHashMap<>();
        Tournament(String id, String name, String gtype, String creator, long start) {
            this.id = id; this.name = name; this.gtype = gtype; this.creator = creator;
            this.start = start; this.end = start + TOURNAMENT_MS;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final User bot = new User("bot", "Bot");
    private final Map<String, Seek> seeks = new LinkedHashMap<>();
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Map<String, Tournament> tournaments = new LinkedHashMap<>();
    private final Set<String> closedGtypes = new HashSet<>();
    private int nextId = 1;
    private Map<String, String> query;
    private long now;
    private HttpServer http;
    private ExecutorService executor;

    public static GoServer start(int port) {
        GoServer server = new GoServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "goserver");
            thread.setDaemon(true);
            return thread;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        GoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
            }
        }
        String text;
        try {
            text = answer(exchange.getRequestURI().getPath().substring(1), query);
        } catch (RuntimeException e) {
            text = json(message("bad request: " + e.getMessage()));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized String answer(String name, Map<String, String> query) {
        this.query = query;
        now = System.currentTimeMillis();
        for (Game game : games.values()) {
            if (!game.finished && now - game.turnStart > game.clocks[game.turn()] + GRACE_MS) {
                finish(game, 1 - game.turn(), 2, 0);
            }
        }
        return json(switch (name) {
            case "login" -> login();
            case "settings" -> settings();
            case "set" -> set();
            case "request" -> request();
            case "seek" -> seek();
            case "join", "state" -> view(name.equals("join"));
            case "move", "resign", "clock" -> play(name);
            case "leave" -> leave();
            case "games" -> gamesList();
            case "ranking" -> ranking();
            case "user" -> user();
            case "tourn_current" -> currentTournament();
            case "tourn_create" -> createTournament();
            case "tourns" -> ongoingTournaments();
            case "tourn" -> tournament();
            case "report" -> report();
            case "admin" -> admin();
            default -> message("unknown request");
        });
    }

    private Json login() {
        String name = param("name").trim();
        if (name.isEmpty()) return message("name required");
        String id = name.toLowerCase(Locale.ROOT);
        if (id.equals(bot.id)) return message("name taken");
        User user = users.computeIfAbsent(id, key -> new User(id, name));
        return object("userId", user.id, "userName", user.name, "token", user.token, "password", user.password);
    }

    private Json settings() {
        Json counts = new Json();
        for (String gtype : GTYPES) counts.put(gtype, closedGtypes.contains(gtype) ? 0 : 1);
        Json answer = object("gameCounts", counts);
        if (query.containsKey("userId")) {
            User user = authenticated();
            if (user == null) return error("user");
            answer.putAll(object("botLevels", Arrays.stream(user.botLevels).boxed().toList(),
                    "handicaps", Arrays.stream(user.handicaps).boxed().toList(), "hideOpponentStats", user.hideOpponentStats,
                    "hideWatcherCount", user.hideWatcherCount, "profile", user.profile, "password", user.password));
        }
        return answer;
    }

    private Json set() {
        User user = authenticated();
        if (user == null) return error("user");
        String value = param("value");
        switch (param("key")) {
            case "botLevel": user.botLevels[GTYPES.indexOf(param("gtype"))] = Integer.parseInt(value); break;
            case "handicap": user.handicaps[GTYPES.indexOf(param("gtype"))] = Integer.parseInt(value); break;
            case "hideOpponentStats": user.hideOpponentStats = Boolean.parseBoolean(value); break;
            case "hideWatcherCount": user.hideWatcherCount = Boolean.parseBoolean(value); break;
            case "profile":
                if (value.length() > 200) return message("profile is over 200 characters");
                user.profile = value;
                break;
            default: return message("unknown setting");
        }
        return object();
    }

    private Json request() {
        User user = authenticated();
        if (user == null) return error("user");
        String gtype = param("gtype");
        int index = GTYPES.indexOf(gtype);
        if (index < 0) return message("unknown board size");
        if (closedGtypes.contains(gtype)) return error("maintenance");
        String phrase = param("phrase").isEmpty() ? null : param("phrase");
        int tcb = (int) number("tcb"), tci = (int) number("tci");
        if (tcb == 0) tcb = DEFAULT_SECONDS[index];
        seeks.values().removeIf(seek -> seek.user == user);
        for (Seek seek : seeks.values()) {
            if (seek.game == null && seek.gtype.equals(gtype) && Objects.equals(seek.phrase, phrase)) {
                seek.game = newGame(gtype, phrase, seek.tcb, seek.tci, seek.user, user, 0).id;
                return object("game", seek.game);
            }
        }
        if (phrase == null && user.botLevels[index] != -2) {
            return object("game", newGame(gtype, null, tcb, tci, user, bot, user.handicaps[index]).id);
        }
        Seek seek = new Seek(String.valueOf(nextId++), user, gtype, phrase, tcb, tci);
        seeks.put(seek.id, seek);
        return object("seek", seek.id, "waiting", waiting(gtype));
    }

    private Json seek() {
        Seek seek = seeks.get(param("seek"));
        if (seek == null) return message("no such seek");
        return seek.game != null ? object("game", seek.game) : object("waiting", waiting(seek.gtype));
    }

    private long waiting(String gtype) {
        return seeks.values().stream().filter(seek -> seek.game == null && seek.gtype.equals(gtype)).count();
    }

    private Game newGame(String gtype, String phrase, int tcb, int tci, User black, User white, int handicap) {
        int index = GTYPES.indexOf(gtype);
        Game game = new Game();
        game.id = String.valueOf(nextId++);
        game.gtype = gtype;
        game.size = SIZES[index];
        game.phrase = phrase;
        game.tcb = tcb;
        game.tci = tci;
        game.players = new User[] {black, white};
        game.clocks = new long[] {tcb * 1000L, tcb * 1000L};
        game.turnStart = now;
        if (handicap > 0) game.handicap = starPoints(game.size, Math.min(handicap, 9));
        if (phrase != null) {
            game.header = "score:vs-" + phrase;
        } else {
            double expected = expectedScore(black.rating, white.rating);
            game.blackGain = round1(32 * (1 - expected));
            game.blackLoss = round1(-32 * expected);
            game.header = String.format(Locale.US, "score:%+.1f/%+.1f", game.blackGain, game.blackLoss);
        }
        games.put(game.id, game);
        letBotPlay(game);
        return game;
    }

    private static List<Integer> starPoints(int size, int count) {
        int near = size >= 13 ? 3 : 2, far = size - 1 - near, middle = size / 2;
        int[][] corners = {{far, near}, {near, far}, {far, far}, {near, near}};
        List<Integer> points = new ArrayList<>();
        for (int i = 0; i < Math.min(count, 4); i++) points.add(corners[i][1] * 64 + corners[i][0]);
        if (count >= 6) { points.add(middle * 64 + near); points.add(middle * 64 + far); }
        if (count >= 8) { points.add(near * 64 + middle); points.add(far * 64 + middle); }
        if (count >= 5 && count % 2 == 1) points.add(middle * 64 + middle);
        return points;
    }

    private void letBotPlay(Game game) {
        while (!game.finished && game.players[game.turn()] == bot) {
            addMove(game, (game.turn() == 0 ? "B" : "W") + "pass", 0);
        }
    }

    private void addMove(Game game, String move, long ms) {
        int side = game.turn();
        game.clocks[side] -= ms;
        if (game.clocks[side] + GRACE_MS < 0) {
            finish(game, 1 - side, 2, 0);
            return;
        }
        game.clocks[side] += game.tci * 1000L;
        game.moves.add(move);
        game.moveClocks.add(game.clocks.clone());
        game.turnStart = now;
        int count = game.moves.size();
        if (count >= 2 && move.endsWith("pass") && game.moves.get(count - 2).endsWith("pass")) {
            double[] score = {game.handicap == null ? 0 : game.handicap.size(), 6.5};
            for (String played : game.moves) {
                if (!played.endsWith("pass")) score[played.charAt(0) == 'B' ? 0 : 1]++;
            }
            finish(game, score[0] > score[1] ? 0 : 1, 0, Math.abs(score[0] - score[1]));
        }
    }

    private void finish(Game game, int winner, int reason, double lead) {
        game.finished = true;
        game.result = (winner + 1) * 10000 + reason * 1000 + (int) Math.round(lead * 2);
        for (int side = 0; side < 2; side++) {
            game.oldRating[side] = game.players[side].rating;
            game.oldWins[side] = game.players[side].wins;
        }
        if (game.phrase == null) {
            double blackChange = winner == 0 ? game.blackGain : game.blackLoss;
            for (int side = 0; side < 2; side++) {
                User player = game.players[side];
                if (player == bot) continue;
                player.rating = round1(player.rating + (side == 0 ? blackChange : -blackChange));
                if (side == winner) player.wins++; else player.losses++;
            }
            updateTournaments(game, winner);
        }
        for (int side = 0; side < 2; side++) game.newRating[side] = game.players[side].rating;
    }

    private void updateTournaments(Game game, int winner) {
        for (Tournament tournament : tournaments.values()) {
            if (!tournament.gtype.equals(game.gtype) || tournament.start > now || now >= tournament.end) continue;
            Member[] members = new Member[2];
            double[] ratings = {1500, 1500};
            for (int side = 0; side < 2; side++) {
                User player = game.players[side];
                if (player == bot) continue;
                members[side] = tournament.members.computeIfAbsent(player.id, key -> new Member(player));
                ratings[side] = members[side].rating;
            }
            double blackChange = round1(32 * ((winner == 0 ? 1 : 0) - expectedScore(ratings[0], ratings[1])));
            for (int side = 0; side < 2; side++) {
                Member member = members[side];
                if (member == null) continue;
                double change = side == 0 ? blackChange : -blackChange;
                member.rating = round1(member.rating + change);
                if (side == winner) member.wins++; else member.losses++;
            }
            List<Member> standings = standings(tournament);
            for (int side = 0; side < 2; side++) {
                if (members[side] == null) continue;
                double change = side == 0 ? blackChange : -blackChange;
                game.tourn[side] = object("name", tournament.name,
                        "score", members[side].record() + "/" + String.format(Locale.US, "%.1f", change),
                        "rank", standings.indexOf(members[side]) + "/" + standings.size(), "id", tournament.id);
            }
        }
    }

    private Json view(boolean join) {
        Game game = games.get(param("game"));
        if (game == null) return message("no such game");
        User user = authenticated();
        if (user == null && query.containsKey("token")) return error("user");
        if (join) {
            int side = game.sideOf(user);
            if (side >= 0) game.left[side] = 0; else game.watchers++;
        }
        return gameJson(game, user);
    }

    private Json play(String action) {
        User user = authenticated();
        if (user == null) return error("user");
        Game game = games.get(param("game"));
        if (game == null) return message("no such game");
        if (game.finished) return error("finished");
        int turn = game.turn();
        long ms = number("ms");
        if (action.equals("resign")) {
            int side = game.sideOf(user);
            if (side < 0) return message("not your turn");
            if (side == turn) game.clocks[side] -= ms;
            finish(game, 1 - side, 1, 0);
        } else if (game.players[turn] != user) {
            return message("not your turn");
        } else if (action.equals("clock")) {
            if (number("side") != turn) return message("not your turn");
            game.clocks[turn] -= ms;
            game.turnStart = now;
            if (game.clocks[turn] + GRACE_MS < 0) finish(game, 1 - turn, 2, 0);
        } else {
            String move = param("m");
            if (!isValidMove(move, turn, game.size)) return message("bad move");
            addMove(game, move, ms);
            letBotPlay(game);
        }
        return gameJson(game, user);
    }

    private static boolean isValidMove(String move, int side, int size) {
        char letter = "BW".charAt(side);
        return move.equals(letter + "pass") || move.matches(letter + "[a-s]{2}") && Math.max(move.charAt(1), move.charAt(2)) < 'a' + size;
    }

    private Json leave() {
        User user = authenticated();
        if (user != null) seeks.values().removeIf(seek -> seek.user == user);
        Game game = games.get(param("game"));
        if (game != null) {
            int side = game.sideOf(user);
            if (side >= 0) {
                if (!game.finished) game.left[side] = 1;
            } else if (game.watchers > 0) {
                game.watchers--;
            }
        }
        return object();
    }

    private Json gameJson(Game game, User asking) {
        List<Object> moves = new ArrayList<>();
        for (int i = 0; i < game.moves.size(); i++) {
            moves.add(object("m", game.moves.get(i), "clocks", Arrays.stream(game.moveClocks.get(i)).boxed().toList()));
        }
        Json answer = object("id", game.id, "gtype", game.gtype, "size", game.size, "phrase", game.phrase,
                "tcb", game.tcb, "tci", game.tci, "grace", GRACE_MS, "handicap", game.handicap,
                "players", List.of(playerJson(game, 0), playerJson(game, 1)), "moves", moves,
                "clocks", Arrays.stream(game.clocks).boxed().toList(), "turn", game.turn(), "elapsed", game.finished ? 0 : now - game.turnStart,
                "finished", game.finished, "result", game.result, "watchers", game.watchers, "header", List.of(game.header));
        int side = game.sideOf(asking);
        if (side >= 0 && game.tourn[side] != null) answer.put("tourn", game.tourn[side]);
        return answer;
    }

    private Json playerJson(Game game, int side) {
        User player = game.players[side];
        double oldRating = game.finished ? game.oldRating[side] : player.rating;
        double newRating = game.finished ? game.newRating[side] : player.rating;
        return object("id", player.id, "name", player.name, "rating", player.rating, "dan", dan(player.rating),
                "oldR", oldRating, "newR", newRating, "oldD", dan(oldRating), "newD", dan(newRating),
                "oldW", game.finished ? game.oldWins[side] : player.wins, "left", game.left[side]);
    }

    private Json gamesList() {
        String gtype = param("gtype");
        if (closedGtypes.contains(gtype)) return error("maintenance");
        int page = (int) number("page");
        List<Object> rows = new ArrayList<>();
        for (Game game : games.values()) {
            if (game.finished || !game.gtype.equals(gtype)) continue;
            User black = game.players[0], white = game.players[1];
            rows.add(object("id", game.id, "gtype", game.gtype, "id0", black.id, "id1", white.id,
                    "name0", black.name, "name1", white.name, "rating0", black.rating, "rating1", white.rating,
                    "dan0", dan(black.rating), "dan1", dan(white.rating), "moves", game.moves.size()));
        }
        return object("gtype", gtype, "page", page, "length", rows.size(), "games", pageOf(rows, page, GAMES_PAGE));
    }

    private Json ranking() {
        int page = (int) number("page");
        List<User> ranked = new ArrayList<>(users.values());
        ranked.sort((a, b) -> Double.compare(b.rating, a.rating));
        List<Object> rows = new ArrayList<>();
        for (User user : ranked) rows.add(object("name", user.name, "score", user.rating));
        return object("page", page, "start", page * RANKING_PAGE, "total", rows.size(), "users", pageOf(rows, page, RANKING_PAGE));
    }

    private Json user() {
        String id = param("id");
        User user = id.equals(bot.id) ? bot : users.get(id);
        if (user == null) return message("no such user");
        return object("id", user.id, "name", user.name, "rating", user.rating, "dan", dan(user.rating),
                "wins", user.wins, "losses", user.losses, "profile", user.profile);
    }

    private Json currentTournament() {
        String gtype = param("gtype"), id = param("userName").toLowerCase(Locale.ROOT);
        Tournament found = null;
        for (Tournament tournament : tournaments.values()) {
            if (tournament.gtype.equals(gtype) && tournament.members.containsKey(id)) found = tournament;
        }
        if (found == null) return error("none");
        Member member = found.members.get(id);
        Json answer = tournamentJson(found);
        answer.put("score", member.record());
        answer.put("rank", standings(found).indexOf(member));
        return answer;
    }

    private Json createTournament() {
        User user = authenticated();
        if (user == null) return error("user");
        String name = param("name").trim(), gtype = param("gtype");
        if (name.isEmpty()) return message("name required");
        Tournament tournament = new Tournament(String.valueOf(nextId++), name, gtype, user.name, now);
        tournament.members.put(user.id, new Member(user));
        tournaments.put(tournament.id, tournament);
        return tournamentJson(tournament);
    }

    private Json ongoingTournaments() {
        List<Object> list = new ArrayList<>();
        for (Tournament tournament : tournaments.values()) {
            if (tournament.gtype.equals(param("gtype")) && tournament.end > now) list.add(tournamentJson(tournament));
        }
        return object("tourns", list);
    }

    private Json tournament() {
        Tournament tournament = tournaments.get(param("id"));
        if (tournament == null) return message("no such tournament");
        List<Object> rows = new ArrayList<>();
        for (Member member : standings(tournament)) rows.add(object("name", member.user.name, "score", member.record()));
        Json answer = tournamentJson(tournament);
        answer.put("standings", rows);
        return answer;
    }

    private Json tournamentJson(Tournament tournament) {
        return object("id", tournament.id, "name", tournament.name, "gtype", tournament.gtype, "userName", tournament.creator,
                "start", Math.floorDiv(tournament.start - now, 1000), "end", Math.floorDiv(tournament.end - now, 1000),
                "n", tournament.members.size());
    }

    private static List<Member> standings(Tournament tournament) {
        List<Member> list = new ArrayList<>(tournament.members.values());
        list.sort((a, b) -> Double.compare(b.rating, a.rating));
        return list;
    }

    private Json report() {
        if (authenticated() == null) return error("user");
        return object();
    }

    private Json admin() {
        String gtype = param("gtype");
        if ("0".equals(param("open"))) closedGtypes.add(gtype); else closedGtypes.remove(gtype);
        return object();
    }

    private User authenticated() {
        User user = users.get(param("userId"));
        return user != null && user.token.equals(param("token")) ? user : null;
    }

    private String param(String key) { return query.getOrDefault(key, ""); }

    private long number(String key) {
        String value = param(key);
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static List<Object> pageOf(List<Object> rows, int page, int pageSize) {
        int from = Math.min(rows.size(), Math.max(0, page) * pageSize);
        return rows.subList(from, Math.min(rows.size(), from + pageSize));
    }

    private static double expectedScore(double rating, double opponentRating) {
        return 1 / (1 + Math.pow(10, (opponentRating - rating) / 400));
    }

    private static int dan(double rating) { return (int) Math.floor((rating - 1400) / 100); }

    private static double round1(double value) { return Math.round(value * 10) / 10.0; }

    private static String randomText(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    private static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }

    private static Json object(Object... keysAndValues) {
        Json map = new Json();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Json error(String code) { return object("error", code); }

    private static Json message(String text) { return object("message", text); }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                writeJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            String separator = "";
            for (Object item : (Collection<?>) value) {
                out.append(separator);
                writeJson(out, item);
                separator = ",";
            }
            out.append(']');
        } else {
            out.append(value);
        }
    }
}

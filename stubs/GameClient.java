// A plain stand-in for the game client, which runs inside Minecraft and cannot run here.
// It holds no market logic: every figure it prints comes from the project's classes.
//
// java -cp target/economiesmod-core.jar stubs/GameClient.java [--server HOST:PORT] NAME ACTION...

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.torravan.economiesmod.core.AppliedEvent;
import io.github.torravan.economiesmod.core.AwaySummary;
import io.github.torravan.economiesmod.core.BotRules;
import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.MarketState;
import io.github.torravan.economiesmod.core.MarketView;
import io.github.torravan.economiesmod.core.Order;
import io.github.torravan.economiesmod.core.PlayerKeys;
import io.github.torravan.economiesmod.core.SequencedEvent;
import io.github.torravan.economiesmod.core.net.LineCodec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

public class GameClient {
    private static final String USAGE = "usage: GameClient [--server HOST:PORT] NAME "
            + "stipend | capture ITEM N | buy|sell ITEM N PRICE | cancel ORDER | screen [ITEM]";
    private static final Gson GSON = new Gson();

    private final UUID me;
    private final PlayerKeys keys;
    private final BufferedReader in;
    private final Writer out;
    private final MarketState state = new MarketState();
    private final List<AppliedEvent> applied = new ArrayList<>();
    private UUID marketId;
    private long lastSeq;

    GameClient(UUID me, PlayerKeys keys, Socket socket) throws Exception {
        this.me = me;
        this.keys = keys;
        this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        String host = "localhost";
        int port = 25580;
        List<String> a = new ArrayList<>(Arrays.asList(args));
        if (a.size() >= 2 && a.get(0).equals("--server")) {
            String hp = a.get(1);
            int colon = hp.lastIndexOf(':');
            if (colon < 0) usage();
            host = hp.substring(0, colon);
            port = (int) parse(hp.substring(colon + 1));
            a = a.subList(2, a.size());
        }
        if (a.size() < 2) usage();
        String name = a.get(0);
        String action = a.get(1);
        List<String> rest = a.subList(2, a.size());
        boolean ok;
        switch (action) {
            case "stipend": ok = rest.isEmpty(); break;
            case "capture": ok = rest.size() == 2; break;
            case "buy": case "sell": ok = rest.size() == 3; break;
            case "cancel": ok = rest.size() == 1; break;
            case "screen": ok = rest.size() <= 1; break;
            default: ok = false;
        }
        if (!ok) usage();
        for (int i = 1; i < rest.size(); i++) parse(rest.get(i));
        if (action.equals("cancel")) parse(rest.get(0));

        Path idFile = Paths.get(name + ".id");
        Path keyFile = Paths.get(name + ".key");
        if (!Files.exists(idFile)) Files.writeString(idFile, UUID.randomUUID() + "\n");
        UUID me = UUID.fromString(Files.readString(idFile).trim());
        if (!Files.exists(keyFile)) PlayerKeys.generate(PlayerKeys.Algorithm.ED25519).saveTo(keyFile);
        PlayerKeys keys = PlayerKeys.load(keyFile);

        try (Socket socket = new Socket(host, port)) {
            GameClient c = new GameClient(me, keys, socket);
            c.hello(name);
            if (!c.registered()) {
                Event.KeyRegistered k = new Event.KeyRegistered();
                k.publicKey = keys.publicKeyString();
                c.sendOrExit(k, "registered " + name + "'s key");
            }
            System.exit(c.run(name, action, rest));
        }
    }

    private static void usage() {
        System.out.println(USAGE);
        System.exit(2);
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            usage();
            return 0;
        }
    }

    private static String item(String s) {
        return s.contains(":") ? s : "minecraft:" + s;
    }

    private JsonObject call(JsonObject msg) throws Exception {
        out.write(msg + "\n");
        out.flush();
        String line = in.readLine();
        if (line == null) throw new IllegalStateException("the server closed the connection");
        return JsonParser.parseString(line).getAsJsonObject();
    }

    /** Says hello and rebuilds the market from the whole log. */
    private void hello(String name) throws Exception {
        JsonObject msg = new JsonObject();
        msg.addProperty("hello", name);
        msg.addProperty("userId", me.toString());
        msg.addProperty("after", 0);
        JsonObject reply = call(msg);
        if (reply.has("refused")) {
            System.out.println("refused: " + reply.get("refused").getAsString());
            System.exit(1);
        }
        marketId = UUID.fromString(reply.get("marketId").getAsString());
        for (String line : LineCodec.unpack(reply.get("lines").getAsString())) {
            SequencedEvent se = EventCanonical.fromLine(line);
            applied.add(state.apply(se, false));
            lastSeq = se.seq;
        }
    }

    private boolean registered() {
        Lock read = state.readLock();
        read.lock();
        try {
            return state.registeredUsers().contains(me);
        } finally { read.unlock(); }
    }

    /** Signs and sends one event: null when the server took it, else why not. */
    private String send(Event e) throws Exception {
        e.userId = me;
        e.marketId = marketId;
        e.clientEventId = UUID.randomUUID().toString();
        e.timestamp = System.currentTimeMillis();
        JsonObject msg = new JsonObject();
        msg.addProperty("eventType", EventCanonical.typeOf(e));
        msg.add("event", GSON.toJsonTree(e));
        msg.addProperty("signature", keys.sign(EventCanonical.canonicalPayload(e)));
        JsonObject reply = call(msg);
        return reply.get("refused").isJsonNull() ? null : reply.get("refused").getAsString();
    }

    private void sendOrExit(Event e, String done) throws Exception {
        String why = send(e);
        if (why != null) {
            System.out.println("refused: " + why);
            System.exit(1);
        }
        System.out.println(done);
    }

    private int run(String name, String action, List<String> rest) throws Exception {
        Event e;
        switch (action) {
            case "stipend":
                e = new Event.StipendClaimed();
                break;
            case "capture": {
                Event.ItemsCaptured c = new Event.ItemsCaptured();
                c.itemId = item(rest.get(0));
                c.amount = parse(rest.get(1));
                e = c;
                break;
            }
            case "buy":
            case "sell": {
                Event.PlaceOrder p = new Event.PlaceOrder();
                p.itemId = item(rest.get(0));
                p.isBid = action.equals("buy");
                p.amount = parse(rest.get(1));
                p.price = parse(rest.get(2));
                printQuote(p);
                e = p;
                break;
            }
            case "cancel": {
                Event.CancelOrder c = new Event.CancelOrder();
                c.orderId = parse(rest.get(0));
                e = c;
                break;
            }
            default:
                screen(name, rest.isEmpty() ? null : item(rest.get(0)));
                return 0;
        }
        String why = send(e);
        System.out.println(why == null ? "done" : "refused: " + why);
        return why == null ? 0 : 1;
    }

    private void printQuote(Event.PlaceOrder p) {
        MarketView.Quote q;
        Lock read = state.readLock();
        read.lock();
        try {
            q = MarketView.quote(state, me, p.itemId, p.isBid, p.price, p.amount);
        } finally { read.unlock(); }
        System.out.println("quote: total " + q.total + ", listing fee " + q.listingFee + ", tax " + q.tradingFee
                + ", fills now " + q.fillsNow + ", credits needed " + q.creditsNeeded
                + ", affordable " + (q.affordable ? "yes" : "no"));
    }

    private void screen(String name, String item) throws Exception {
        Path seenFile = Paths.get(name + ".seen");
        long seenSeq = Files.exists(seenFile) ? Long.parseLong(Files.readString(seenFile).trim()) : 0L;
        long now = System.currentTimeMillis();
        Lock read = state.readLock();
        read.lock();
        try {
            System.out.println("== market ==");
            System.out.printf("%-22s %7s %8s %6s %6s %5s %7s %8s %11s%n",
                    "item", "buy now", "sell now", "last", "price", "day", "volume", "you hold", "your orders");
            for (MarketView.ItemRow r : MarketView.browse(state, me, null, now)) {
                System.out.printf("%-22s %7s %8s %6s %6s %5s %7d %8d %11d%n", r.itemId,
                        MarketView.price(r.buyNow), MarketView.price(r.sellNow), MarketView.price(r.last),
                        MarketView.price(r.marketPrice), MarketView.change(r.dayChangePercent),
                        r.recentVolume, r.youHold, r.yourOrders);
            }

            if (item != null) {
                MarketView.Stats s = MarketView.stats(state, item, now);
                System.out.println();
                System.out.println("== " + item + " ==");
                System.out.println("low " + MarketView.price(s.low) + ", high " + MarketView.price(s.high)
                        + ", volume " + s.volume + ", spread " + MarketView.price(s.spread) + " ("
                        + s.trades.size() + " trades, " + (s.lastDay ? "last day" : "none in the last day: all kept")
                        + ")");
                MarketView.Depth d = MarketView.depth(state, me, item, 5);
                System.out.println("asks: price volume orders");
                for (MarketView.Level l : d.asks) printLevel(l);
                System.out.println("bids: price volume orders");
                for (MarketView.Level l : d.bids) printLevel(l);
            }

            System.out.println();
            System.out.println("== your orders ==");
            for (Order o : MarketView.yourOrders(state, me)) {
                System.out.println("  #" + BotRules.displayOrderId(o.orderId()) + " " + o.itemID() + " "
                        + (o.isBid() ? "buy" : "sell") + " " + o.volume() + " at " + o.price());
            }

            System.out.println();
            System.out.println("== your trades ==");
            for (MarketView.YourTrade t : MarketView.yourTrades(state, me, 10)) {
                System.out.println("  " + (t.bought ? "bought " : "sold ") + t.trade.itemId + " " + t.trade.quantity
                        + " at " + t.trade.price + ", " + MarketView.ago(t.trade.timestamp, now));
            }

            System.out.println();
            MarketView.Pnl pnl = MarketView.pnl(state, me, now);
            System.out.println("== P&L ==  realized " + MarketView.signed(pnl.realized)
                    + ", open " + MarketView.signed(pnl.open));

            System.out.println();
            System.out.println("== leaderboard ==");
            int place = 1;
            for (MarketView.Pnl p : MarketView.leaderboard(state, now)) {
                String who = me.equals(p.who) ? "you" : p.who.toString().substring(0, 8);
                System.out.println("  " + place++ + ". " + who + "  realized " + MarketView.signed(p.realized)
                        + ", open " + MarketView.signed(p.open));
            }

            System.out.println();
            System.out.println("== credits ==  " + state.wallets().getBalance(me));
        } finally { read.unlock(); }

        AwaySummary away = new AwaySummary(me, seenSeq);
        for (AppliedEvent a : applied) away.accept(a);
        System.out.println();
        System.out.println("== while you were away (after seq " + seenSeq + ") ==");
        if (away.isEmpty()) {
            System.out.println("  nothing of yours traded while you were away");
        } else {
            System.out.println("  " + away.fills() + " fills, net " + MarketView.signed(away.net()));
            for (AwaySummary.ItemTotal t : away.totals()) {
                System.out.println("  " + t.itemId + " " + (t.bought ? "bought " : "sold ") + t.quantity()
                        + " for " + t.credits() + " credits");
            }
        }
        Files.writeString(seenFile, lastSeq + "\n");
    }

    private static void printLevel(MarketView.Level l) {
        System.out.println("  " + l.price + " " + l.volume + " " + l.orders + (l.yours ? "  (yours)" : ""));
    }
}

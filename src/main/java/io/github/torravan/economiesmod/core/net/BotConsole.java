/*
 * Turns lines typed at the server terminal into calls on HostServer and its BotRunner, answering
 * through a reply sink. start launches a daemon reader thread that loops over readLine and passes
 * each non-blank trimmed line to handle. A failing command is reported instead of stopping the
 * thread. handle splits the line on whitespace, dispatches on the first word to help, stats,
 * player moderation or the bot subcommands, and checks arguments before calling the host. An end
 * of stream makes the thread wrap a new reader around the same stream, unless three immediate ends
 * come in a row or reading throws.
 */
package io.github.torravan.economiesmod.core.net;

import io.github.torravan.economiesmod.core.BotRules;
import io.github.torravan.economiesmod.core.MarketStats;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Commands typed into the server's terminal: market stats, cancelling a
 * player's orders, banning a player, and spawning, listing, pausing and
 * resuming bots.
 *
 * <p>One daemon thread reads lines and acts on them; answers go only to the
 * console that accepted the command.</p>
 */
public final class BotConsole {

    /**
     * Shown for help, ?, a bare bot or bots, and bot help; the columns are padded by hand, so
     * edits must keep the spaces lined up.
     */
    private static final String HELP =
            "server commands:\n"
            + "  stats                                             the money supply, who holds it, and what goods exist\n"
            + "  cancel-orders <player> [reason]                   take all of a player's orders off the book;\n"
            + "                                 what they reserved goes back to them (needs this\n"
            + "                                 server to have created the market)\n"
            + "  ban <player> [reason]                             deny them in the config, disconnect them, and\n"
            + "                                 cancel their orders\n"
            + "  a <player> is their id, the start of it, or the name they connected with\n"
            + "\n"
            + "bot commands:\n"
            + "  bot spawn <producer|maker> [count] [tick|threads] [item]\n"
            + "                                 add bots (count defaults to 1, scheduler to tick;\n"
            + "                                 a producer makes the item named, or the one\n"
            + "                                 fewest producers make)\n"
            + "  bot list                                          every bot and what it holds\n"
            + "  bot pause <bot>                                   take its orders off the book and stop it\n"
            + "  bot resume <bot>                                  start it again\n"
            + "  a <bot> is its id, the start of its id, or a name like producer#2";

    /** A read that ends the stream after at least this long is taken as a pressed Ctrl+D
     *  rather than a stream that was already closed. */
    static final long PRESSED_MS = 200L;

    private BotConsole() {
    }

    /**
     * Reads the operator's terminal for the life of the process, printing
     * answers to stdout.
     */
    public static void start(HostServer host) {
        // Production wiring: the process's standard input, with say prefixing every printed line.
        start(host, System.in, BotConsole::say);
    }

    // Takes the input and the reply sink as parameters so any stream can
    // stand in for the terminal.
    static Thread start(HostServer host, InputStream in, Consumer<String> out) {
        Thread t = new Thread(() -> {
            // Consecutive end-of-stream reads that came back immediately; three
            // in a row means there is no terminal, and the thread ends.
            int instantEnds = 0;
            while (true) {
                // After an end of stream the inner loop breaks and a new BufferedReader is wrapped
                // around the same stream, so a terminal that delivers more input after Ctrl+D is
                // still read.
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    while (true) {
                        // Timing the blocking read tells a pressed end of input from a stream
                        // already at its end, which returns null at once.
                        long before = System.currentTimeMillis();
                        String line = r.readLine();
                        if (line == null) {
                            // A slow end of stream was someone pressing Ctrl+D: ignore it
                            // and keep reading.
                            if (System.currentTimeMillis() - before >= PRESSED_MS) {
                                instantEnds = 0;
                                out.accept("that was Ctrl+D, which would have closed this console — ignored. "
                                        + "To leave the window and keep the server running: Ctrl+B, let go, then D.");
                                break;
                            }
                            // Three instant ends in a row, as with input from an empty or closed
                            // stream, end the thread so it does not spin; one or two just rebuild
                            // the reader and retry.
                            if (++instantEnds >= 3) {
                                return;
                            }
                            break;
                        }
                        // Any real line resets the run, so only consecutive instant ends count.
                        instantEnds = 0;
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        try {
                            handle(host, line, out);
                        } catch (Exception e) {
                            // A failed command must not take the console down.
                            out.accept("that did not work: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    // An exception from reading ends the thread for good; unlike a null read it is
                    // not retried.
                    return;
                }
            }
        }, "bot-console");
        // Daemon, so a thread blocked in readLine does not keep the JVM alive after the server
        // stops.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Prints each line of the message with a [bots] prefix. */
    private static void say(String msg) {
        // Splitting on newlines gives multi-line answers, such as HELP or the bot list, a prefix
        // on every line.
        for (String line : msg.split("\n")) {
            System.out.println("[bots] " + line);
        }
    }

    /** Acts on one typed line and answers through {@code out}. */
    static void handle(HostServer host, String line, Consumer<String> out) {
        String[] w = line.trim().split("\\s+");
        // Commands match case-insensitively; Locale.ROOT keeps the lowering independent of the
        // server's default locale.
        String c = w[0].toLowerCase(Locale.ROOT);
        if (c.equals("help") || c.equals("?")) {
            out.accept(HELP);
            return;
        }
        if (c.equals("stats")) {
            out.accept(MarketStats.of(host.state()).describe(host::nameOf, 5, 10));
            return;
        }
        if (c.equals("cancel-orders") || c.equals("ban")) {
            if (w.length < 2) {
                out.accept("whose? " + c + " <player> [reason]");
                return;
            }
            // resolvePlayer is tried first, so a real player wins over a bot that the same text
            // would match.
            UUID player = host.resolvePlayer(w[1]);
            BotRunner bots = host.botRunner();
            // When the text names a bot instead, the operator is pointed to bot pause rather than
            // told nothing matched; the runner may still be null here.
            if (player == null && bots != null && bots.resolve(w[1]) != null) {
                out.accept("'" + w[1] + "' is a bot \u2014 pause it instead (bot pause " + w[1]
                        + "), which also takes its orders off the book");
                return;
            }
            if (player == null) {
                out.accept("no single player matches '" + w[1]
                        + "' \u2014 use their id, or the start of it, if the name is shared or they never connected here");
                return;
            }
            // Words after the player are rejoined with single spaces, so "ban abc spam   and
            // abuse" gives the reason "spam and abuse"; with no extra words the reason stays null.
            String reason = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : null;
            // ban receives a null reason as is, while cancel-orders substitutes a default text.
            if (c.equals("ban")) host.banPlayer(player, reason, out);
            else host.cancelOrdersOf(player, reason != null ? reason : "cancelled by the server's operator", out);
            return;
        }
        if (!c.equals("bots") && !c.equals("bot")) {
            out.accept("unknown command '" + w[0] + "' \u2014 try: help");
            return;
        }
        // With no subcommand, bot on its own behaves as bot help.
        String sub = w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "help";
        // help is answered before the runner check, so the text is available even when no bots
        // run.
        switch (sub) {
            case "help":
                out.accept(HELP);
                return;
            default:
                break;
        }
        BotRunner runner = host.botRunner();
        // A null runner has two causes, told apart by botsEnabled: bots are allowed but the runner
        // has not started yet, or the market was created without them.
        if (runner == null) {
            out.accept(host.state().botsEnabled()
                    ? "the bots are not running yet — wait for the server to finish starting"
                    : "this market has no bots. They are switched on when a market is created, "
                            + "by starting the server with --bots on an empty log");
            return;
        }
        switch (sub) {
            case "spawn": {
                if (w.length < 3) {
                    out.accept("which type? bot spawn <producer|maker> [count] [tick|threads]");
                    return;
                }
                String type = typeOf(w[2]);
                if (type == null) {
                    out.accept("no bot type '" + w[2] + "' — there are: " + String.join(", ", BotRules.TYPES));
                    return;
                }
                int count = 1;
                BotRunner.Mode mode = BotRunner.Mode.TICK;
                // Each further word is a scheduler, a basket item (producers
                // only), or a count.
                String product = null;
                // Extra words may come in any order, and a later one overrides an earlier one of
                // the same kind; "bot spawn producer 3 threads wheat" sets count 3, the mode that
                // Mode.parse makes of threads, and minecraft:wheat if that item is in
                // BotRules.ITEMS.
                for (int i = 3; i < w.length; i++) {
                    BotRunner.Mode m = BotRunner.Mode.parse(w[i]);
                    // Scheduler words are tried first, so a word that Mode.parse accepts is never
                    // read as an item or a count.
                    if (m != null) { mode = m; continue; }
                    // A bare item name is taken to be in the minecraft namespace.
                    String item = w[i].contains(":") ? w[i] : "minecraft:" + w[i];
                    if (BotRules.ITEMS.contains(item)) {
                        // For a maker, a basket item is an error rather than being ignored.
                        if (!BotRules.PRODUCER.equals(type)) {
                            out.accept("only producers make an item of their own");
                            return;
                        }
                        product = item;
                        continue;
                    }
                    // Any word that is neither a mode nor a basket item must parse as an int; zero
                    // or negative values parse here and are caught by the range check below.
                    try { count = Integer.parseInt(w[i]); }
                    catch (NumberFormatException e) {
                        // Items are listed without their minecraft: prefix because they can be
                        // typed that way.
                        out.accept("expected a count, tick|threads, or one of the basket items ("
                                + String.join(", ", BotRules.ITEMS).replace("minecraft:", "")
                                + "), not '" + w[i] + "'");
                        return;
                    }
                }
                // Checked after every word is read, so only the last count given is validated.
                if (count < 1 || count > BotRules.MAX_PER_TYPE) {
                    out.accept("count must be between 1 and " + BotRules.MAX_PER_TYPE);
                    return;
                }
                // A null product leaves the choice of item to spawn.
                runner.spawn(type, count, mode, product, out);
                return;
            }
            case "list": {
                List<String> lines = runner.describe();
                if (lines.isEmpty()) {
                    out.accept("no bots yet (bot spawn <producer|maker> [count])");
                } else {
                    out.accept(String.join("\n", lines));
                }
                return;
            }
            case "pause":
            case "resume": {
                if (w.length < 3) {
                    out.accept("which bot? bot " + sub + " <id or name like producer#2>");
                    return;
                }
                UUID id = runner.resolve(w[2]);
                // One message covers every case where resolve finds no single bot.
                if (id == null) {
                    out.accept("no single bot matches '" + w[2] + "' (bot list shows them)");
                    return;
                }
                if (sub.equals("pause")) runner.pause(id, out);
                else runner.resume(id, out);
                return;
            }
            default:
                // Reached for unknown subcommands; w[1] is echoed as typed, not lowercased.
                out.accept("unknown bot command '" + w[1] + "' (try: bot help)");
        }
    }

    /** Maps a typed bot type to "producer" or "maker", or null if it is neither. */
    static String typeOf(String s) {
        // Hyphens and underscores are removed and one trailing s is dropped, so "Market-Makers"
        // becomes marketmaker, "MMs" becomes mm and "producers" becomes producer.
        String t = s.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        if (t.endsWith("s")) t = t.substring(0, t.length() - 1);
        // Returns the BotRules constants rather than the typed text, so callers can compare the
        // result with equals.
        switch (t) {
            case "producer":
                return BotRules.PRODUCER;
            case "maker":
            case "marketmaker":
            case "mm":
                return BotRules.MARKET_MAKER;
            default:
                return null;
        }
    }
}

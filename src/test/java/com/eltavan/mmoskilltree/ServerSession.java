package com.eltavan.mmoskilltree;

import com.hypixel.hytale.server.host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Test helper: boots the plug-in on the stand-in server as the start does, plays one player's
 * input lines, shuts down, and keeps what the server printed after each line.
 */
public final class ServerSession {

    private final List<String> lines = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    private final String boot;
    private final int exitCode;

    private ServerSession(String all, int exitCode) {
        this.exitCode = exitCode;
        // Each played line is echoed as "> line" at the start of a line. Example: "boot\n>
        // /mmoxp\nXP 5\n" gives boot "boot\n", line "/mmoxp" and output "XP 5\n".
        String[] parts = all.split("(?m)^> ");
        this.boot = parts[0];
        for (int i = 1; i < parts.length; i++) {
            int nl = parts[i].indexOf('\n');
            // An echo with no newline after it has empty output.
            lines.add(nl < 0 ? parts[i] : parts[i].substring(0, nl));
            outputs.add(nl < 0 ? "" : parts[i].substring(nl + 1));
        }
    }

    /** Plays the lines on a server rooted in a wiped working directory. */
    public static ServerSession play(String player, String... input) throws Exception {
        return play(player, Map.of(), input);
    }

    /**
     * Plays the lines like {@link #play(String, String...)}, after writing each file (a path relative to the
     * working directory, e.g. {@code mods/TestPack/manifest.json}, with its text) into the wiped directory.
     */
    public static ServerSession play(String player, Map<String, String> files, String... input) throws Exception {
        return play(player, false, files, input);
    }

    /** Plays the lines like {@link #play(String, Map, String...)}, with the sister plug-in loaded when asked. */
    public static ServerSession play(String player, boolean withStations, Map<String, String> files, String... input)
            throws Exception {
        prepare(files);
        return resume(player, withStations, input);
    }

    private static void prepare(Map<String, String> files) throws IOException {
        // Only mods and universe are wiped; files elsewhere in the working directory stay.
        wipe(Paths.get("mods"));
        wipe(Paths.get("universe"));
        for (Map.Entry<String, String> f : files.entrySet()) {
            Path path = Paths.get(f.getKey());
            // A bare file name has no parent to create.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            Files.writeString(path, f.getValue(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Plays the lines like {@link #play(String, Map, String...)}, with more plug-in classes loaded after the
     * plug-in (as the start's {@code --plugin} option does).
     */
    public static ServerSession playWithPlugins(String player, List<String> plugins, Map<String, String> files,
                                                String... input) throws Exception {
        prepare(files);
        return run(player, false, plugins, input);
    }

    /** Plays the lines on the server root as the last session left it (a restart: nothing is wiped). */
    public static ServerSession resume(String player, boolean withStations, String... input) throws Exception {
        return run(player, withStations, List.of(), input);
    }

    private static ServerSession run(String player, boolean withStations, List<String> plugins, String... input)
            throws Exception {
        // System.in and System.out are process-wide, so two sessions running at once would mix
        // their input and output.
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int code;
        // Auto-flush makes every println reach the buffer without an explicit flush.
        try (PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8)) {
            System.setIn(new PacedInput(input));
            System.setOut(out);
            code = StandInServer.run(player, withStations, null, plugins);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        String all = buf.toString(StandardCharsets.UTF_8);
        return new ServerSession(all, code);
    }

    /**
     * The input lines, handed to the server one line per read; before a {@code click} line it waits out the pages'
     * action rate limit (at most 500 ms between two actions), as a player's clicks would.
     */
    private static final class PacedInput extends InputStream {
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private InputStream line = InputStream.nullInputStream();

        PacedInput(String... input) {
            lines.addAll(List.of(input));
            // A closing "stop" ends every session, so the server exits and run returns.
            lines.add("stop");
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff keeps a 0xFF byte from being read as end of stream (-1).
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = line.read(b, off, len);
            // Once the queue is empty and the last line is used up, the exhausted stream's -1 ends
            // the input.
            if (n > 0 || lines.isEmpty()) return n;
            String next = lines.poll();
            if (next.startsWith("click ")) {
                try {
                    // 520 ms clears the 500 ms limit with 20 ms to spare.
                    Thread.sleep(520);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            line = new ByteArrayInputStream((next + "\n").getBytes(StandardCharsets.UTF_8));
            // A read never spans two lines, so the server receives them one per read.
            return line.read(b, off, len);
        }
    }

    private static void wipe(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order deletes each child before its directory.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** What the server printed while starting, before the first input line. */
    public String boot() {
        return boot;
    }

    /** What the server printed after the n-th occurrence (from 1) of an input line. */
    public String after(String line, int occurrence) {
        int seen = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Only matching lines count toward the occurrence.
            if (lines.get(i).equals(line) && ++seen == occurrence) return outputs.get(i);
        }
        // Also thrown when the line was played fewer times than asked.
        throw new AssertionError("line not played: " + line);
    }

    /** What the server printed after the first occurrence of an input line. */
    public String after(String line) {
        return after(line, 1);
    }

    public int exitCode() {
        return exitCode;
    }
}

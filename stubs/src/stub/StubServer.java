/*
 * A loopback HTTP server on a daemon thread pool, started by start and stopped at once by stop.
 * Each request goes through handle, which reads the whole body and matches the path. route then
 * answers by method and resource name, and any exception becomes a 500. handle logs one line per
 * request and sends the Reply. GET sync blocks a pool thread on the terminal's queue for up to the
 * wait time, 25 seconds by default. request and POST commands feed that queue. One counter numbers
 * kept bodies and unnamed uploads across all terminals.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the signage server that the player talks to (it can't be had here): a small working server on this
 * machine, on the JDK's HTTP server. Everything is under /api/terminals/<terminal id>/ (the player's UrlBuilder).
 * <p>
 * It answers from its data folder:
 * <ul>
 * <li>GET descriptor: {@code terminals/<id>/descriptor.json}, 404 while there is none;</li>
 * <li>GET pairing: {"paired": true} once that descriptor exists, else false;</li>
 * <li>GET media/<n>, templates/<n>: the file {@code media/<n>[.ext]}, {@code templates/<n>[.ext]};</li>
 * <li>GET sync: waits up to ?wait= seconds for a request queued for the terminal ("status", "screenshot",
 * "update"; queued by POST commands or {@link #request}), 204 when none came.</li>
 * </ul>
 * It keeps what it is sent under {@code received/}: one line a request in {@code received/requests.log}, and the
 * bodies of POST status, reports, events, sync-state, errors, timeline, screenshot (as
 * {@code received/<id>/<name>-<n>.<ext>}) and the files of the multipart POST log and logExhibitions (as
 * {@code received/<id>/logs/<file name>}; a file that is not a zip gets 422 "rejected" when the upload carries
 * X-Oblalix-Log-Rejection, else 400).
 * <p>
 * Run: {@code java stub.StubServer <data folder> <port>}; in-process: {@link #start(File, int)} (port 0: a free one).
 */
public final class StubServer {

    private static final Pattern PATH = Pattern.compile("/api/terminals/([A-Za-z0-9._-]+)/([A-Za-z-]+)(?:/([A-Za-z0-9._-]+))?");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private final File dataDir;
    private final File receivedDir;
    private final HttpServer server;
    private final Map<String, BlockingQueue<String>> requests = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    private StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.receivedDir = new File(dataDir, "received");
        if (!receivedDir.isDirectory() && !receivedDir.mkdirs()) {
            throw new IOException("unable to create " + receivedDir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public static StubServer start(File dataDir, int port) throws IOException {
        StubServer stub = new StubServer(dataDir, port);
        stub.server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stub.StubServer <data folder> <port>");
            System.exit(2);
        }
        StubServer stub = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stub server on http://127.0.0.1:" + stub.getPort() + " serving " + stub.dataDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public File getReceivedDir() {
        return receivedDir;
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a request ("status", "screenshot", "update") for the terminal's sync connection. */
    public void request(String terminalId, String request) {
        requests.computeIfAbsent(terminalId, id -> new LinkedBlockingQueue<>()).add(request);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Reply reply;
        try {
            Matcher matcher = PATH.matcher(path);
            reply = matcher.matches() ? route(exchange, method, matcher.group(1), matcher.group(2), matcher.group(3), body)
                    : new Reply(404, "no such resource");
        } catch (Exception e) {
            reply = new Reply(500, e.toString());
        }
        log(exchange, body.length, reply);
        exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atZone(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String method, String terminalId, String name, String item, byte[] body)
            throws Exception {
        File terminalDir = new File(new File(dataDir, "terminals"), terminalId);
        File descriptor = new File(terminalDir, "descriptor.json");
        if ("GET".equals(method)) {
            switch (name) {
                case "descriptor":
                    return descriptor.isFile() ? Reply.file(descriptor, "application/json")
                            : new Reply(404, "unknown terminal " + terminalId);
                case "pairing":
                    return Reply.json("{\"terminalId\":\"" + terminalId + "\",\"paired\":" + descriptor.isFile() + "}");
                case "media":
                case "templates":
                    File file = item != null ? find(new File(dataDir, name), item) : null;
                    return file != null ? Reply.file(file, "application/octet-stream") : new Reply(404, "no " + name + " " + item);
                case "sync":
                    String wait = query(exchange, "wait");
                    String request = requests.computeIfAbsent(terminalId, id -> new LinkedBlockingQueue<>())
                            .poll(wait != null ? Long.parseLong(wait) : 25L, TimeUnit.SECONDS);
                    return request != null ? new Reply(200, request) : new Reply(204, "");
                default:
                    return new Reply(404, "no such resource");
            }
        }
        if (!"POST".equals(method)) {
            return new Reply(405, "method not allowed");
        }
        File keptDir = new File(receivedDir, terminalId);
        switch (name) {
            case "commands":
                String request = new String(body, StandardCharsets.UTF_8).trim();
                request(terminalId, request);
                return Reply.json("{\"queued\":\"" + request + "\"}");
            case "status":
            case "reports":
            case "events":
            case "sync-state":
            case "errors":
            case "timeline":
                return Reply.json("{\"kept\":\"" + keep(keptDir, name, "json", body) + "\"}");
            case "screenshot":
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                String extension = type != null && type.startsWith("image/") ? type.substring(6) : "bin";
                return Reply.json("{\"kept\":\"" + keep(keptDir, name, extension, body) + "\"}");
            case "log":
            case "logExhibitions":
                return upload(exchange, new File(keptDir, "logs"), body);
            default:
                return new Reply(404, "no such resource");
        }
    }

    private Reply upload(HttpExchange exchange, File logsDir, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatcher = Pattern.compile("boundary=(.+)").matcher(type != null ? type : "");
        if (!boundaryMatcher.find()) {
            return new Reply(400, "not a multipart form");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + boundaryMatcher.group(1).trim();
        int partStart = text.indexOf(boundary);
        int headersEnd = partStart < 0 ? -1 : text.indexOf("\r\n\r\n", partStart);
        int partEnd = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd);
        if (partEnd < 0) {
            return new Reply(400, "malformed multipart form");
        }
        Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(partStart, headersEnd));
        String name = fileName.find() ? new File(fileName.group(1)).getName() : "upload-" + sequence.incrementAndGet();
        if (!SAFE_NAME.matcher(name).matches()) {
            return new Reply(400, "bad file name");
        }
        byte[] content = text.substring(headersEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1);
        if (content.length < 2 || content[0] != 'P' || content[1] != 'K') {
            return exchange.getRequestHeaders().containsKey("X-Oblalix-Log-Rejection")
                    ? new Reply(422, "rejected: " + name + " is not a zip") : new Reply(400, name + " is not a zip");
        }
        if (!logsDir.isDirectory() && !logsDir.mkdirs()) {
            throw new IOException("unable to create " + logsDir);
        }
        Files.write(new File(logsDir, name).toPath(), content);
        return Reply.json("{\"kept\":\"" + name + "\"}");
    }

    private String keep(File dir, String name, String extension, byte[] body) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("unable to create " + dir);
        }
        String fileName = name + "-" + sequence.incrementAndGet() + "." + extension;
        Files.write(new File(dir, fileName).toPath(), body);
        return fileName;
    }

    private static File find(File dir, String item) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (file.getName().equals(item) || file.getName().startsWith(item + "."))) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private synchronized void log(HttpExchange exchange, int bodyLength, Reply reply) throws IOException {
        String terminal = exchange.getRequestHeaders().getFirst("X-Terminal-Id");
        String line = Instant.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " terminal=" + terminal + " secret=" + exchange.getRequestHeaders().containsKey("X-Device-Secret")
                + " bytes=" + bodyLength + " -> " + reply.code + "\n";
        Files.write(new File(receivedDir, "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static final class Reply {
        final int code;
        final byte[] body;
        final String contentType;

        Reply(int code, byte[] body, String contentType) {
            this.code = code;
            this.body = body;
            this.contentType = contentType;
        }

        Reply(int code, String text) {
            this(code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        static Reply json(String json) {
            return new Reply(200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        static Reply file(File file, String contentType) throws IOException {
            return new Reply(200, Files.readAllBytes(file.toPath()), contentType);
        }
    }
}

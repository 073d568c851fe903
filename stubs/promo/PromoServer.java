package promo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the promo server that MoreGames asks at R.string.moregames_url; JDK only.
 * It serves a promo page file, or the text false when the request's updated_at equals the page's
 * stamp. Run: java stubs/promo/PromoServer.java [port] [page]
 */
public class PromoServer {
    private static final Pattern PAGE_STAMP = Pattern.compile("<meta name=\"updated_at\" content=\"([^\"]*)\"");
    private static final Pattern REQUEST_STAMP = Pattern.compile("\"updated_at\":\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path page = Path.of(args.length > 1 ? args[1] : "stubs/promo/moregames.html");
        System.out.println("Promo server on port " + port + ", page " + page);
        serve(new ServerSocket(port), page);
    }

    /** Answers one request at a time until the socket is closed. */
    public static void serve(ServerSocket server, Path page) throws IOException {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                answer(socket, page);
            } catch (SocketException closed) {
                // the server socket was closed
            }
        }
    }

    private static void answer(Socket socket, Path page) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        // On a device the query comes escaped; from the JVM its quotes, braces and spaces come raw.
        String requestLine = in.readLine();
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String query = URLDecoder.decode(target.substring(target.indexOf('?') + 1), StandardCharsets.UTF_8);
        String html = Files.readString(page);
        Matcher requestStamp = REQUEST_STAMP.matcher(query);
        Matcher pageStamp = PAGE_STAMP.matcher(html);
        boolean current = requestStamp.find() && pageStamp.find() && requestStamp.group(1).equals(pageStamp.group(1));
        byte[] body = (current ? "false" : html).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}

/*
 * Stand-in for the flvcd parse service, which can't be had here: an HTTP server on 127.0.0.1:PORT that
 * also takes requests sent to it as a proxy. For parse.php?...&kw=ADDRESS it answers a GB2312 page whose
 * 下载地址： line links ADDRESS itself, as flvcd does for a direct media address.
 * Start: java stubs/FlvcdServer.java PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class FlvcdServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/parse.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int kw = query == null ? -1 : query.indexOf("kw=");
            String address = kw < 0 ? "" : URLDecoder.decode(query.substring(kw + 3).split("&")[0], "UTF-8");
            byte[] page = ("<html><body>\n<br>下载地址：<a href=\"" + address + "\" target=\"_blank\">"
                    + address + "</a>\n</body></html>\n").getBytes("GB2312");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=gb2312");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.out.println("flvcd stand-in on 127.0.0.1:" + args[0]);
    }
}

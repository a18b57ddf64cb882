// Stands in for the ad server, which is not to be had here: it answers the splash plug-in's ad
// requests from the inventory in stubs/ads.txt, takes clicks and exposures, and prints each request.
// Run from the project root: java stubs/AdServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdServer
{
    public static void main(String[] args) throws IOException
    {
        List<String> ads = Files.readAllLines(Paths.get("stubs/ads.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, ads));
        server.start();
        System.out.println("ad server on 127.0.0.1:" + args[0]);
    }
    
    private static void answer(HttpExchange exchange, List<String> ads) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        System.out.println(path + " " + params);
        String body = path.equals("/gdt_mview.fcg")
                ? ads(params, ads, "http://" + exchange.getRequestHeaders().getFirst("Host")) : "";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
    
    private static String ads(Map<String, String> params, List<String> ads, String base)
    {
        if (params.getOrDefault("appid", "").isEmpty()) {
            return "{\"ret\":1}";
        }
        String posId = params.getOrDefault("posid", "");
        StringBuilder list = new StringBuilder();
        for (int line = 0; line < ads.size(); line++) {
            String[] ad = ads.get(line).split(" ");
            if (ad[0].equals(posId)) {
                String query = "?ad=" + line + "&posid=" + ad[0];
                list.append(list.length() == 0 ? "" : ",").append("{\"content\":\"").append(ad[2])
                        .append("\",\"click_url\":\"").append(base).append("/click").append(query)
                        .append("\",\"exposure_url\":\"").append(base).append("/exposure").append(query)
                        .append("\",\"billing_type\":\"").append(ad[1]).append("\"}");
            }
        }
        String group = list.length() == 0 ? "{\"ret\":1}" : "{\"ret\":0,\"list\":[" + list + "]}";
        return "{\"ret\":0,\"data\":{\"" + posId + "\":" + group + "}}";
    }
    
    private static Map<String, String> params(String query)
    {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }
}

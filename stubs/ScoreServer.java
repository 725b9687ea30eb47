// Stand-in for the game's score server, which is not served here: it answers /gs/score.php as
// HighScoreScreen.submitScore asks and parseConfig reads, from the scores sent to it, kept in
// memory while it runs. Start: java -cp target/classes ScoreServer [port], port 8008 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScoreServer {
   private final HttpServer server;
   // Best first; an equal score goes below the earlier one.
   private final List<String> names = new ArrayList<>();
   private final List<Integer> scores = new ArrayList<>();
   private final Set<String> tokens = new HashSet<>();

   public ScoreServer(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/gs/score.php", this::answer);
      server.start();
   }

   public int port() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private synchronized void answer(HttpExchange exchange) throws IOException {
      // A parameter given twice keeps its last value.
      Map<String, String> query = new HashMap<>();
      for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
         String[] field = pair.split("=", 2);
         query.put(field[0], URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
      }
      String token = query.get("ts");
      if (!tokens.contains(token)) {
         token = String.valueOf(tokens.size() + 1);
         tokens.add(token);
      }

      // k is a letter, then each character of the key followed by a random digit; en is the score
      // xor the key, in hex.
      String k = query.get("k");
      StringBuilder key = new StringBuilder();
      for (int i = 1; i < k.length(); i += 2) {
         key.append(k.charAt(i));
      }
      int score = (int)Long.parseLong(query.get("en"), 16) ^ Integer.parseInt(key.toString());
      StringBuilder out = new StringBuilder();
      if (String.valueOf(score).equals(query.get("pn"))) {
         String name = query.get("ud");
         int rank = 0;
         while (rank < scores.size() && scores.get(rank) >= score) {
            rank++;
         }
         // An empty name sends no score: it asks for the table only.
         if (!name.isEmpty()) {
            names.add(rank, name);
            scores.add(rank, score);
         }
         // l rows: the top l - 1 (empty rows where there are fewer scores), then the sent one.
         int rows = Integer.parseInt(query.get("l"));
         out.append("bg=");
         for (int i = 0; i < rows - 1; i++) {
            out.append(i + 1).append(',').append(i < names.size() ? names.get(i) : "").append(',')
               .append(i < scores.size() ? scores.get(i) : 0).append(';');
         }
         out.append(rank + 1).append(',').append(name).append(',').append(score);
         out.append("#ui=").append(rank + 1).append("#ni=排行榜共有").append(scores.size()).append("个成绩");
      }
      out.append("#st=").append(token);

      byte[] body = out.toString().getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      OutputStream output = exchange.getResponseBody();
      output.write(body);
      output.close();
   }

   public static void main(String[] args) throws IOException {
      ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
      System.out.println("score server on http://127.0.0.1:" + server.port());
   }
}

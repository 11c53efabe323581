/*
 * Score-server stand-in: a small HTTP server in place of the game's online high-score server,
 * which is not part of this project. It speaks the protocol the game's own code writes and parses
 * (POST bodies of one line per field, escaped as EscapedWriter does; replies of one line per
 * field) and keeps its players in memory. Start: java stubs/server/ScoreServer.java PORT, then
 * point the game at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer
{
  static final String BASE = "/fb/hs";

  static class Player
  {
    String nick, password;
    int best = -1;
  }

  final List<Player> players = new ArrayList<>();

  public static void main(String[] args) throws IOException
  {
    ScoreServer scores = new ScoreServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext(BASE, scores::handle);
    server.start();
    System.out.println("score server on port " + args[0]);
  }

  /** The players who have posted a score, best first. */
  List<Player> ranked()
  {
    List<Player> ranked = new ArrayList<>();
    for (Player p : players)
      if (p.best >= 0)
        ranked.add(p);
    ranked.sort((a, b) -> b.best - a.best);
    return ranked;
  }

  /** Splits a body into its fields: a backslash keeps the next character, a bare newline ends a field. */
  static List<String> fields(String body)
  {
    List<String> result = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    for (int i = 0; i < body.length(); i++)
    {
      char ch = body.charAt(i);
      if (ch == '\\' && i + 1 < body.length())
        field.append(body.charAt(++i));
      else if (ch == '\n')
      {
        result.add(field.toString());
        field.setLength(0);
      }
      else
        field.append(ch);
    }
    return result;
  }

  void handle(HttpExchange exchange) throws IOException
  {
    List<String> in = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
    String reply;
    synchronized (this)
    {
      reply = answer(in, exchange);
    }
    byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream body = exchange.getResponseBody())
    {
      body.write(out);
    }
  }

  String answer(List<String> in, HttpExchange exchange)
  {
    String path = exchange.getRequestURI().getPath();
    String playerUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE + "/p";
    String command = in.isEmpty() ? "" : in.get(0);
    Player named = null;
    if (in.size() > 2 && (command.equals("Register") || command.equals("Login")))
      for (Player p : players)
        if (p.nick.equals(in.get(1)))
          named = p;
    if (command.equals("Register") && in.size() > 2)
    {
      if (named != null)
        return "Error\nNICK IS TAKEN\n";
      named = new Player();
      named.nick = in.get(1);
      named.password = in.get(2);
      players.add(named);
      exchange.getResponseHeaders().set("X-RewrittenURL", playerUrl + players.indexOf(named));
      return "Register-OK\n";
    }
    if (command.equals("Login") && in.size() > 2)
    {
      if (named == null || !named.password.equals(in.get(2)))
        return "Error\nWRONG NICK OR PASSWORD\n";
      exchange.getResponseHeaders().set("X-RewrittenURL", playerUrl + players.indexOf(named));
      return "Login-OK\n";
    }
    if (command.equals("PostMy") && in.size() > 2)
    {
      Player me = null;
      if (path.startsWith(BASE + "/p"))
      {
        try
        {
          me = players.get(Integer.parseInt(path.substring(BASE.length() + 2)));
        }
        catch (RuntimeException e)
        {
          me = null;
        }
      }
      if (me == null)
        return "Error\nNOT LOGGED IN\n";
      me.best = Math.max(me.best, Integer.parseInt(in.get(2).trim()));
      // The page shown first is the top of the board; the second number is the player's place.
      return "PostMy-OK\n0\n" + ranked().indexOf(me) + "\n";
    }
    if (command.equals("Get10") && in.size() > 3)
    {
      List<Player> ranked = ranked();
      int first = Math.max(0, Integer.parseInt(in.get(2).trim()));
      int last = Math.min(ranked.size(), first + Math.max(0, Integer.parseInt(in.get(3).trim())));
      StringBuilder rows = new StringBuilder();
      for (int i = first; i < last; i++)
        rows.append(ranked.get(i).nick).append('\n').append(i).append('\n').append(ranked.get(i).best).append('\n');
      return "Get10-OK\n" + Math.max(0, last - first) + "\n" + rows;
    }
    return "Error\nUNKNOWN REQUEST\n";
  }
}

/*
 * Runs the score server from stubs/server/ScoreServer.java in a child JVM on a free port. It
 * points the JVM's http.proxyHost and http.proxyPort at that server, so every HTTP request, from
 * the MIDlet or from post, reaches it whatever host the URL names. Tests seed players through
 * post, drive the high scores, account and ranking screens with keys, and read the resulting
 * overlays. waitForBox and waitForRanking poll under the scene lock, because a waiting box covers
 * the screen while a request is out. Some tests repoint http.proxyPort at a closed port or a
 * silent socket, so requests fail or stay unanswered.
 */
package fb;

import static fb.Host.call;
import static fb.Host.get;
import static fb.Host.getInt;
import static fb.Host.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 12 to 16 against the score-server stand-in, reached through the JVM's proxy settings. */
public class OnlineTest
{
  private Process server;
  private String port;
  private Host host;

  @Before
  public void start() throws Exception
  {
    // Binding port 0 lets the system choose a free port. The socket is closed at once so the
    // server process can bind that port.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = String.valueOf(free.getLocalPort());
    }
    server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/server/ScoreServer.java", port).redirectErrorStream(true).start();
    // The setup stays here until the server has printed its first line of output.
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port);
    host = Host.start("fb.CWTMIDLetMIDP2");
  }

  @After
  public void stop()
  {
    host.stop();
    server.destroy();
  }

  /** Posts a request to the stand-in as the game would; returns the reply and the player's own URL. */
  private String[] post(String url, String body) throws Exception
  {
    // With the proxy properties set, HttpURLConnection sends the whole URL to the server, so the
    // example host name is never resolved.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream())
    {
      // ISO-8859-1 maps each char to one byte and back, so the request and reply lines go across
      // byte for byte.
      out.write(body.getBytes(StandardCharsets.ISO_8859_1));
    }
    String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    return new String[] {reply, connection.getHeaderField("X-RewrittenURL")};
  }

  /** Reads a request held on this socket whole, then answers it with the reply. */
  private static void answer(Socket request, String reply) throws Exception
  {
    // The header lines are read up to the blank line. The Content-Length header, matched in any
    // case, tells how many body characters to skip before the reply is written.
    BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.ISO_8859_1));
    int length = 0;
    for (String line; !(line = in.readLine()).isEmpty(); )
      if (line.toLowerCase().startsWith("content-length:"))
        length = Integer.parseInt(line.substring(15).trim());
    in.skip(length);
    // The reply is HTTP/1.0 with a Content-Length. reply.length() equals its byte count because
    // ISO-8859-1 writes one byte per char. Closing the socket ends the exchange.
    request.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length() + "\r\n\r\n" + reply)
        .getBytes(StandardCharsets.ISO_8859_1));
    request.close();
  }

  private void seed(String nick, int score) throws Exception
  {
    // The Register reply's X-RewrittenURL header is the URL that the PostMy request with the score
    // is sent to.
    String own = post("http://scores.example/fb/hs", "Register\n" + nick + "\nPW\nen\n")[1];
    post(own, "PostMy\nFB_RANK\n" + score + "\nen\n");
  }

  private String decode(byte[] text)
  {
    return (String) call(get(host.scene, "text"), "decode", text);
  }

  private String cell(Object screen, int row, int column)
  {
    return decode(((byte[][]) ((Vector<?>) get(screen, "list.rows")).elementAt(row))[column]);
  }

  /** From the main menu: High scores, Go online, then the register form filled with the keys. */
  private void openRegisterForm() throws Exception
  {
    host.key(Host.DOWN, Host.DOWN, Host.FIRE);
    assertEquals("RankScreen", host.topName());
    host.key(Host.FIRE);
    assertEquals("AccountScreen", host.topName());
    assertEquals(6, getInt(host.top(), "mode"));
  }

  private void register(int... nickKeys) throws Exception
  {
    openRegisterForm();
    host.key(nickKeys);
    // The wait ends only when onlineStatus is 1 and the high scores screen is back on top, after
    // the waiting box has gone.
    host.key(Host.SOFT_LEFT, '4', Host.SOFT_LEFT, '4', Host.SOFT_LEFT);
    host.waitLocked("the player to be online", () -> getInt(host.scene, "onlineStatus") == 1
        && "RankScreen".equals(host.topName()));
  }

  /** Waits for a box with this text on top; the waiting box, a box too, stands there while a request is out. */
  private void waitForBox(byte[] body) throws Exception
  {
    // Matching the body as well as the class name tells this box apart from the waiting box, which
    // is also a MessageBox.
    host.waitLocked("the box " + decode(body), () -> "MessageBox".equals(host.topName())
        && Arrays.equals(body, (byte[]) get(host.top(), "body")));
  }

  /** Waits for the ranking screen, which the waiting box covers while a page is out. */
  private Object waitForRanking() throws Exception
  {
    // The one-element array hands the found screen out of the lambda. Every overlay is scanned
    // because the waiting box may lie above the ranking.
    Object[] ranking = new Object[1];
    host.waitLocked("the ranking", () -> {
      for (Object overlay : host.overlays())
        if ("RankingScreen".equals(overlay.getClass().getSimpleName()))
          ranking[0] = overlay;
      return ranking[0] != null;
    });
    return ranking[0];
  }

  @Test
  public void highScoresScreenOfflineOffersGoOnlineAndBack() throws Exception
  {
    openRegisterForm();
    // SOFT_RIGHT leaves the form. Offline, the high scores screen has extended false and two
    // options, while the registered test below expects three.
    host.key(Host.SOFT_RIGHT);
    assertEquals("RankScreen", host.topName());
    assertFalse((Boolean) get(host.top(), "extended"));
    assertEquals(2, ((int[]) get(host.top(), "options")).length);
    host.key(Host.DOWN, Host.FIRE);
    assertEquals("MenuScreen", host.topName());
    assertEquals(2, getInt(host.top(), "menuList.selected"));
  }

  @Test
  public void registerByMultiTapThenLogInAgain() throws Exception
  {
    // The keys '2', then '3', then '8' twice, with RIGHT and SOFT_RIGHT between them, must yield
    // the nick AU.
    register('2', Host.RIGHT, '3', Host.RIGHT, Host.SOFT_RIGHT, '8', '8');
    assertEquals("AU", get(host.scene, "playerName"));
    assertEquals(3, ((int[]) get(host.top(), "options")).length);

    // With onlineStatus reset to 0, Go online opens the account form in mode 7 instead of the
    // register mode 6. One key and SOFT_LEFT there must bring the player online again.
    host.locked(() -> set(host.scene, "onlineStatus", 0));
    host.key(Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE);
    assertEquals("RankScreen", host.topName());
    host.key(Host.FIRE);
    assertEquals(7, getInt(host.top(), "mode"));
    host.key('4', Host.SOFT_LEFT);
    host.waitLocked("the login", () -> getInt(host.scene, "onlineStatus") == 1 && "RankScreen".equals(host.topName()));
  }

  @Test
  public void registerChecksFieldsAndShowsServerErrors() throws Exception
  {
    // Seeding B first means the later register attempt is expected to get the server's NICK IS
    // TAKEN error, shown as a box.
    seed("B", 10);
    openRegisterForm();
    Object form = host.top();
    // Sending the empty form must show box text 43. A partly filled form gives text 44 and leaves
    // focus on field 1.
    host.key(Host.SOFT_LEFT, Host.SOFT_LEFT, Host.SOFT_LEFT);
    waitForBox(host.text(43));
    host.closeBox();
    host.key('2', Host.DOWN, '4', Host.DOWN, '5', Host.SOFT_LEFT);
    waitForBox(host.text(44));
    host.closeBox();
    assertEquals(1, getInt(form, "focus"));
    host.key(Host.UP, '2', '2', Host.SOFT_LEFT, Host.SOFT_LEFT, Host.DOWN, Host.SOFT_RIGHT, '4', Host.SOFT_LEFT);
    waitForBox((byte[]) call(get(host.scene, "text"), "encode", "NICK IS TAKEN"));
    host.closeBox();
    // The socket is bound and then closed, so its port no longer listens. The next request must
    // fail to connect, show text 46 and leave onlineStatus at 0.
    try (ServerSocket closed = new ServerSocket(0))
    {
      System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }
    host.key(Host.SOFT_LEFT, Host.SOFT_LEFT, Host.SOFT_LEFT);
    waitForBox(host.text(46));
    assertEquals(0, getInt(host.scene, "onlineStatus"));
    host.closeBox();
    host.locked(() -> {
      // Sixteen presses go straight to keyPressed within one frame and alternate between two keys;
      // byte 15 of the first entry must still be 0 afterwards.
      for (int i = 0; i < 16; i++)
        call(host.canvas, "keyPressed", '2' + i % 2);
      assertEquals("a full nick keeps its end", 0, ((byte[][]) get(form, "entries"))[0][15]);
    });
  }

  @Test
  public void postMyBestShowsPlaceAndOpensRankingAtOwnRow() throws Exception
  {
    // Scores of 900, 800 and 100 place a best of 500 third. FIRE on the registered high scores
    // screen posts it, and the five-row page opens with the player's row, index 2, selected.
    seed("X1", 900);
    seed("X2", 800);
    seed("X3", 100);
    register('2');
    host.locked(() -> set(host.scene, "bestScore", 500));
    host.key(Host.FIRE);
    Object ranking = waitForRanking();
    assertEquals(3, getInt(host.scene, "playerRank"));
    host.waitLocked("the page", () -> ((Vector<?>) get(ranking, "list.rows")).size() == 5);
    assertEquals(2, getInt(ranking, "list.selected"));
    assertEquals("A", cell(ranking, 2, 1));
    assertEquals("3", cell(ranking, 2, 0));
    assertEquals("500", cell(ranking, 2, 2));
  }

  @Test
  public void topRatingsPageWithNextAndPreviousAndOpenUserInfo() throws Exception
  {
    // Twenty players score 2900 down to 1000 in steps of 100, so P1 leads and P16 holds rank 16.
    for (int i = 1; i <= 20; i++)
      seed("p" + i, 3000 - 100 * i);
    register('2');
    host.key(Host.DOWN, Host.FIRE);
    Object ranking = waitForRanking();
    host.waitLocked("the first page", () -> ((Vector<?>) get(ranking, "list.rows")).size() == 16);
    assertEquals("P1", cell(ranking, 0, 1));
    // Fifteen DOWN presses reach row 15, the last of the 16-row first page, and FIRE there loads a
    // 7-row page. On that page row 1 holds rank 16. FIRE again brings back the first page with row
    // 15 selected, and UP then FIRE opens the info box for P15.
    for (int i = 0; i < 15; i++)
      host.key(Host.DOWN);
    host.key(Host.FIRE);
    host.waitLocked("the next page", () -> ((Vector<?>) get(ranking, "list.rows")).size() == 7);
    assertEquals("16", cell(ranking, 1, 0));
    assertEquals("P16", cell(ranking, 1, 1));
    host.key(Host.FIRE);
    host.waitLocked("the previous page", () -> ((Vector<?>) get(ranking, "list.rows")).size() == 16);
    assertEquals(15, getInt(ranking, "list.selected"));
    host.key(Host.UP, Host.FIRE);
    assertEquals(11, getInt(host.top(), "kind"));
    assertArrayEquals(host.text(52), (byte[]) get(host.top(), "title"));
    assertEquals("NICK: P15\nRANK: 15\nSCORE: 1500", decode((byte[]) get(host.top(), "body")));
    host.closeBox();
    host.key(Host.SOFT_RIGHT);
    assertEquals("RankScreen", host.topName());
  }

  @Test
  public void waitingBoxCancelledByFireDropsTheRequest() throws Exception
  {
    // A socket that is bound but never answers keeps the request out, so the waiting box, kind 8,
    // stays up until fire cancels it. The 30 second timeout bounds each accept.
    try (ServerSocket silent = new ServerSocket(0))
    {
      silent.setSoTimeout(30000);
      System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
      openRegisterForm();
      host.key('2', Host.SOFT_LEFT, '4', Host.SOFT_LEFT, '4', Host.SOFT_LEFT);
      waitForBox(host.text(53));
      assertEquals(8, getInt(host.top(), "kind"));
      // The first request is accepted and held so that it can be answered late, after the form has
      // been sent again.
      Socket request = silent.accept();
      host.key(Host.FIRE);
      host.waitLocked("the box to go", () -> "AccountScreen".equals(host.topName()));
      assertTrue(((Vector<?>) get(host.scene, "network.requests")).isEmpty());
      host.key(Host.SOFT_LEFT);
      waitForBox(host.text(53));
      // The late reply to the dropped request must not change the waiting box of the second send.
      // The check runs only after the second request has reached the socket.
      answer(request, "Error\nNICK IS TAKEN\n");
      // The same form sent again while the dropped request was out is sent in its turn.
      Socket again = silent.accept();
      host.locked(() -> assertArrayEquals("the dropped request gets no reply", host.text(53),
          (byte[]) get(host.top(), "body")));
      answer(again, "Register-OK\n");
    }
    // Only the second reply, Register-OK, takes effect: the player ends online, with the high
    // scores screen as the single overlay.
    host.waitLocked("the player to be online", () -> getInt(host.scene, "onlineStatus") == 1
        && host.overlays().size() == 1 && "RankScreen".equals(host.topName()));
  }
}

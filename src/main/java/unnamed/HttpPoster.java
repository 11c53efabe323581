/*
 * Sends queued string payloads as HTTP POST bodies, one at a time, on a worker thread that the
 * constructor starts. post appends a payload and its callback to two parallel vectors and wakes
 * the worker. The worker sends the head without holding the lock, reports to its callback, and
 * then removes it, unless the head has changed meanwhile, as after clear. A reply header can
 * replace url for later requests.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpPoster
  implements Runnable
{
  // When set, the worker thread exits after its next wake-up.
  private volatile boolean running = false;

  private volatile Thread worker = null;

  /**
   * Parallel to callbacks: entry i of each is one request, so every add and remove touches both.
   */
  private Vector requests = null;

  private Vector callbacks = null;
  public String url = null;

  public HttpPoster(String url, String payloadKey)
  {
    this.url = url;

    this.requests = new Vector();
    this.callbacks = new Vector();

    this.worker = new Thread(this);
    this.worker.start();
  }

  public final synchronized void post(String payload, HttpCallback callback)
    throws IOException
  {
    this.requests.addElement(payload);
    this.callbacks.addElement(callback);
    this.running = false;

    notify();
  }

  public final void run()
  {
    Thread myThread = Thread.currentThread();
    while (myThread == this.worker)
    {
      String payload = null;

      HttpCallback callback = null;
      take:
      synchronized (this)
      {
        do
        {
          if (this.requests.size() != 0) {
            payload = (String)this.requests.elementAt(0);
            callback = (HttpCallback)this.callbacks.elementAt(0);
            // break take leaves the lock with the head copied but not removed.
            break take;
          }
          try
          {
            wait(); } catch (InterruptedException ignored) {
          }
        } while (!this.running);
        // Reached when running is true after a wait; it ends the outer loop and with it the
        // thread.
        break;
      }

      send(payload, callback);
      synchronized (this)
      {
        // Removed after sending, because no lock is held during send; an equal payload queued
        // after a clear() is another request and stays.
        if (isQueued(payload)) {
          this.requests.removeElementAt(0);
          this.callbacks.removeElementAt(0);
        }
      }
    }
    System.out.println("HttpPoster thread exited");
  }

  private final void send(String payload, HttpCallback callback)
  {
    HttpConnection connection = null;
    InputStream in = null;
    OutputStream out = null;

    String result = null;

    String error = null;
    boolean failed = false;
    // stage counts finished steps and prefixes the error text: failing to open the input stream
    // gives "6;" and failing while reading the body gives "8;".
    int stage = 0;
    int status = 0;
    try {
      connection = (HttpConnection)Connector.open(this.url);
      stage++;
      connection.setRequestMethod("POST");
      stage++;
      String contentLength = Integer.toString(payload.length());
      connection.setRequestProperty("Content-Length", contentLength);
      stage++;
      out = connection.openOutputStream();
      stage++;
      int len = payload.length();
      // Each char goes out as one byte, its low 8 bits, so the Content-Length counted in chars
      // matches the bytes sent.
      for (int i = 0; i < len; i++) {
        out.write(payload.charAt(i));
      }
      stage++;
      stage++;
      in = connection.openInputStream();
      stage++;
      long lngth = connection.getLength();

      // getLength gives -1 when the length is unknown, which falls back to a default-sized buffer.
      StringBuffer data = (lngth > 0L) ? new StringBuffer((int)lngth) : new StringBuffer();

      stage++;
      int ch;
      while ((ch = in.read()) != -1)
        data.append((char)ch);
      stage++;
      result = data.toString();

      stage++;
      String newUrl = connection.getHeaderField("X-RewrittenURL");
      if (newUrl != null) {
        // Later requests from this poster go to the rewritten URL.
        this.url = newUrl;
      }
      stage++;
    } catch (Exception ex) {
      failed = true;
      error = stage + ";" + ex.getMessage();
    } finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ignored) {
        }
      }
      if (connection != null) {
        try {
          connection.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
    // A request cleared while in flight gets no callback; otherwise the callback runs on the
    // worker thread without the lock.
    if (!isQueued(payload))
      return;
    if (failed)
    {
      callback.onFailure(error);
    }
    else callback.onSuccess(result);

  }

  /** The request being sent stays at the head of the queue until it is sent or cleared. */
  private final synchronized boolean isQueued(String payload)
  {
    return this.requests.size() != 0 && this.requests.elementAt(0) == payload;
  }

  public final void clear()
  {
    synchronized (this) {
      this.requests.removeAllElements();
      this.callbacks.removeAllElements();
    }
  }
}

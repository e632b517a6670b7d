/*
 * Maintains one OkHttp WebSocket to App.WS_URL, authenticated by a token query parameter. Each
 * incoming JSON message goes to the listeners registered for its "type", on the main thread. Text
 * sent before the socket opens waits in a queue of at most 40 entries, flushed in onOpen. A
 * failure or close of the current socket schedules a reconnect after 3 seconds unless disconnect
 * was called or the user is logged out.
 */
package asia.sytv14.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * WebSocket connection with listeners per message type.
 */
public class Ws {

    public interface Listener {
        void on(JSONObject msg);
    }

    /**
     * Pings every 20 seconds keep the connection alive and let OkHttp notice a dead peer and
     * report it through onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by message type; on keeps each list free of duplicates, and off leaves the entry in
     * place even when its list becomes empty.
     */
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();
    private WebSocket socket;
    private boolean ready = false;
    private boolean manualClose = false;
    private final List<String> pending = new ArrayList<>();

    public void on(String type, Listener listener) {
        if (type == null || listener == null) return;
        List<Listener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) list.add(listener);
    }

    public void off(String type, Listener listener) {
        List<Listener> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    public boolean isOpen() {
        return ready;
    }

    public void connect() {
        // Returns while logged out or while a socket already exists, so repeated calls from
        // sendRaw or the reconnect timer do not replace a live socket.
        if (!App.I.loggedIn()) return;
        if (socket != null) return;
        manualClose = false;
        ready = false;

        String url = App.WS_URL + "?token=" + App.I.token();
        Request request = new Request.Builder().url(url).build();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                ready = true;
                sendRaw("{\"type\":\"ping\"}");
                // 发送队列里积压的消息
                synchronized (pending) {
                    for (String s : pending) webSocket.send(s);
                    pending.clear();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject msg = new JSONObject(text);
                    String type = msg.optString("type");
                    if (type.isEmpty()) return;

                    // A message whose type has no listener is dropped; nothing is buffered for
                    // listeners registered later.
                    List<Listener> list = listeners.get(type);
                    if (list == null || list.isEmpty()) return;

                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Iterating over a copy lets a listener call on or off for this type
                            // while being notified. An exception from one listener does not stop
                            // the rest.
                            for (Listener listener : new ArrayList<>(list)) {
                                try {
                                    listener.on(msg);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // An old socket, dropped by disconnect, leaves the current one alone.
                if (webSocket != socket) return;
                // Clearing the field lets the next connect, from the timer or from sendRaw, build
                // a new socket.
                socket = null;
                ready = false;
                scheduleReconnect();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // An old socket, dropped by disconnect, leaves the current one alone.
                if (webSocket != socket) return;
                socket = null;
                ready = false;
                scheduleReconnect();
            }
        });
    }

    private void scheduleReconnect() {
        // 简单重连：断线后 3 秒自动重连
        if (manualClose || !App.I.loggedIn()) return;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }, 3000);
    }

    public void disconnect() {
        // Set before closing so no reconnect is scheduled. Because socket is cleared here, the
        // later close callback sees an old socket and returns.
        manualClose = true;
        ready = false;
        if (socket != null) {
            try {
                socket.close(1000, "bye");
            } catch (Exception ignored) {
            }
            socket = null;
        }
        synchronized (pending) {
            pending.clear();
        }
    }

    public void send(JSONObject obj) {
        if (obj == null) return;
        sendRaw(obj.toString());
    }

    private void sendRaw(String text) {
        // A send while disconnected starts a connection itself, so callers need not call connect
        // first. If the user is not logged in, the text is still queued.
        if (socket == null) connect();
        if (ready && socket != null) {
            socket.send(text);
            return;
        }
        // 未连接完成时先塞队列，onOpen 后会补发
        synchronized (pending) {
            // With 40 queued, the oldest is removed before adding, so a 41st pending send drops
            // the first.
            if (pending.size() >= 40) pending.remove(0);
            pending.add(text);
        }
    }
}

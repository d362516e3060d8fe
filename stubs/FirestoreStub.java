/*
 * Stand-in for Firestore's REST API, which can't be had here: a small working replacement of the
 * one call the app makes, POST {base}/v1/projects/{p}/databases/(default)/documents:commit, with
 * documents kept in memory. It serves the token stand-in at /v1/token on the same loopback port.
 */
package rs.garrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirestoreStub {
    public final TokenStub tokeni = new TokenStub();
    /** Documents by full name (projects/…/documents/kolekcija/id): their fields in REST form. */
    public final Map<String, JSONObject> dokumenti = new ConcurrentHashMap<>();
    /** Names of the documents written, in commit order. */
    public final List<String> upisi = Collections.synchronizedList(new ArrayList<>());
    /** Runs on the server thread as each commit arrives, before it is answered. */
    public volatile Runnable priUpisu = () -> {};
    private final HttpServer server;

    /** Listens on a free loopback port; the base URL is {@link #url()}. */
    public FirestoreStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/token", tokeni);
        server.createContext("/v1/projects/", x -> {
            try {
                commit(x);
            } catch (JSONException e) {
                odgovori(x, 400, greska(400, "INVALID_ARGUMENT"));
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void commit(HttpExchange x) throws IOException, JSONException {
        JSONObject zahtev = new JSONObject(telo(x));
        priUpisu.run();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (!x.getRequestURI().getPath().endsWith("/documents:commit")) {
            odgovori(x, 404, greska(404, "NOT_FOUND"));
            return;
        }
        // Only ids handed out by TokenStub pass here; real Firestore verifies signed Google
        // tokens.
        if (auth == null || !auth.startsWith("Bearer ") || !tokeni.izdati.contains(auth.substring(7))) {
            odgovori(x, 401, greska(401, "UNAUTHENTICATED"));
            return;
        }
        JSONArray upisiZahteva = zahtev.getJSONArray("writes");
        // Preconditions first: a failed one writes nothing of the commit.
        for (int i = 0; i < upisiZahteva.length(); i++) {
            JSONObject w = upisiZahteva.getJSONObject(i);
            JSONObject uslov = w.optJSONObject("currentDocument");
            // A failed exists precondition gives 404 NOT_FOUND both ways, while real Firestore
            // answers ALREADY_EXISTS when exists is false and the document is there.
            if (uslov != null && uslov.has("exists")
                    && uslov.getBoolean("exists") != dokumenti.containsKey(w.getJSONObject("update").getString("name"))) {
                odgovori(x, 404, greska(404, "NOT_FOUND"));
                return;
            }
        }
        String vreme = Instant.now().toString();
        JSONArray rezultati = new JSONArray();
        for (int i = 0; i < upisiZahteva.length(); i++) {
            JSONObject w = upisiZahteva.getJSONObject(i);
            String ime = w.getJSONObject("update").getString("name");
            JSONObject nova = w.getJSONObject("update").optJSONObject("fields");
            if (nova == null) nova = new JSONObject();
            JSONObject maska = w.optJSONObject("updateMask");
            JSONObject polja;
            if (maska == null) {
                polja = nova;
            } else {
                polja = dokumenti.containsKey(ime) ? new JSONObject(dokumenti.get(ime).toString()) : new JSONObject();
                JSONArray putanje = maska.getJSONArray("fieldPaths");
                for (int j = 0; j < putanje.length(); j++) {
                    String p = putanje.getString(j);
                    // Field paths are taken as top-level keys, unlike Firestore, which reads dots
                    // as nested paths.
                    if (nova.has(p)) polja.put(p, nova.get(p)); else polja.remove(p);
                }
            }
            JSONArray transformacije = w.optJSONArray("updateTransforms");
            for (int j = 0; transformacije != null && j < transformacije.length(); j++) {
                JSONObject t = transformacije.getJSONObject(j);
                // Only REQUEST_TIME is applied; other transforms, such as increment, are skipped,
                // unlike real Firestore.
                if ("REQUEST_TIME".equals(t.optString("setToServerValue")))
                    polja.put(t.getString("fieldPath"), new JSONObject().put("timestampValue", vreme));
            }
            dokumenti.put(ime, polja);
            upisi.add(ime);
            rezultati.put(new JSONObject().put("updateTime", vreme));
        }
        odgovori(x, 200, new JSONObject().put("writeResults", rezultati).put("commitTime", vreme));
    }

    static String greska(int kod, String status) {
        return "{\"error\":{\"code\":" + kod + ",\"status\":\"" + status + "\"}}";
    }

    static String telo(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void odgovori(HttpExchange x, int kod, Object telo) throws IOException {
        byte[] b = telo.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(kod, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }
}

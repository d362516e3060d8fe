/*
 * Stand-in for the sign-in token service (securetoken's refresh_token grant), which can't be had
 * here. Not the real service: a refresh token it was given (an account) gets a fresh id_token
 * that lasts 3600 s; any other answers 400. FirestoreStub accepts only the id tokens issued here.
 */
package rs.garrotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenStub implements HttpHandler {
    /** Refresh tokens of the accounts. */
    public final Set<String> racuni = ConcurrentHashMap.newKeySet();
    /** Id tokens issued and still valid; clearing it revokes them. */
    public final Set<String> izdati = ConcurrentHashMap.newKeySet();
    /** How many id tokens were ever issued. */
    public volatile int brojIzdatih;

    @Override
    public void handle(HttpExchange x) throws java.io.IOException {
        Map<String, String> forma = new HashMap<>();
        for (String par : FirestoreStub.telo(x).split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) forma.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        try {
            if (!"refresh_token".equals(forma.get("grant_type")) || !racuni.contains(forma.get("refresh_token"))) {
                FirestoreStub.odgovori(x, 400, FirestoreStub.greska(400, "INVALID_REFRESH_TOKEN"));
                return;
            }
            String id = UUID.randomUUID().toString();
            izdati.add(id);
            brojIzdatih++;
            FirestoreStub.odgovori(x, 200, new JSONObject().put("id_token", id).put("expires_in", "3600")
                    .put("token_type", "Bearer").put("refresh_token", forma.get("refresh_token")));
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
    }
}

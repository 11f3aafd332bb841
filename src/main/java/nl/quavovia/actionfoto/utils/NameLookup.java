/*
 * Resolves player UUIDs to display names through two HTTPS JSON services. Standard UUIDs go to a
 * name-history lookup. Bedrock-style UUIDs go to a gamertag lookup, which needs an API token read
 * once from the configuration when the class loads. Both lookups build a URL from a format string
 * and call getRawJsonResponse, which returns null for any non-200 reply.
 */
package nl.quavovia.actionfoto.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import nl.quavovia.actionfoto.Main;

public class NameLookup {

    private static final String LOOKUP_URL = "https://api.mojang.com/user/profiles/%s/names";
    private static final String BEDROCK_LOOKUP_URL = "https://xapi.us/v2/gamertag/%s";
    /**
     * Stays null when the config still holds the placeholder text, and then getGamerTag returns
     * null without sending any request.
     */
    private static String XAPIToken;

    static {
        XAPIToken = Main.getSConfig().getFile().getString("XAPIToken");
        if (Objects.equals(XAPIToken, "Get your token from https://xapi.us/register")) {
            // If the value isn't changed from https://xapi.us/register -> Set null
            XAPIToken = null;
        }
    }

    /**
     * Returns null for any UUID whose first eight hex digits are not all zero, and also when the
     * gamertag lookup throws an IOException.
     */
    public static String getPlayerNameSafe(UUID uuid) {
        String uuidStr = uuid.toString();
        uuidStr = uuidStr.replace("-", "");

        if (isBedrockUUID(uuidStr)) {
            try {
                return getGamerTag(uuid.toString());
            } catch (IOException ex) {
                return null;
            }
        }

        return null;
    }

    public static String getPlayerName(String uuid) throws IOException {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        URL url = new URL(String.format(LOOKUP_URL, uuid));

        String response = getRawJsonResponse(url);
        if (response == null) {
            return null;
        }

        JsonElement result = JsonParser.parseString(response);
        if (!result.isJsonArray()) {
            return null;
        }

        JsonArray array = result.getAsJsonArray();
        // The reply is a name history array, and the name field of its last element is taken as
        // the result.
        return array == null || array.size() == 0 ? null : array.get(array.size() - 1).getAsJsonObject().get("name").getAsString();
    }

    public static String getGamerTag(String uuid) throws IOException {
        if (XAPIToken == null) {
            return null;
        }

        if (uuid == null || uuid.isEmpty()) {
            return null;
        }

        // Toggle UUID Representation
        uuid = String.valueOf(Long.parseLong(uuid.replaceAll("-", "").substring(19), 16));

        URL url = new URL(String.format(BEDROCK_LOOKUP_URL, uuid));
        String response = getRawJsonResponse(url, XAPIToken);

        return response == null ? null : response.trim();
    }

    public static boolean isBedrockUUID(String uuid) {
        return uuid.startsWith("00000000");
    }

    private static String getRawJsonResponse(URL u) throws IOException {
        return getRawJsonResponse(u, null);
    }

    private static String getRawJsonResponse(URL u, String authToken) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
        conn.setRequestMethod("GET");

        if (authToken != null) {
            conn.setRequestProperty("X-Auth", authToken);
        }

        int code = conn.getResponseCode();
        if (code != HttpsURLConnection.HTTP_OK) {
            return null;
        }

        try (BufferedReader rd = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, so any line breaks in the reply are dropped.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        }
    }
}

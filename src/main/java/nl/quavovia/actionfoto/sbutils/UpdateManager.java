/*
 * Runs two separate async flows. check reads the published version, compares it with the running
 * one and passes the result plus the raw string to the version handler. runUpdate asks for a
 * download address, streams the jar into the update folder under the plugin's name, and reports
 * DONE, UNAVAILABLE or ERROR. Set the handlers through the chaining setters before calling either
 * flow. Both handlers run on a scheduler thread, not the main one.
 */
package nl.quavovia.actionfoto.sbutils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Checks the marketplace for a newer version of the plugin and downloads it into the server's update
 * folder, plugins/update/. A paid resource's download is granted only for a purchase.
 */
public class UpdateManager {

    private static final String VERSION_URL = "https://api.polymart.org/v1/getResourceInfoSimple/?resource_id=%s&key=version";
    /**
     * The seven %s are filled in order: running version, resource id, user id, nonce, agent, time
     * and token.
     */
    private static final String UPDATE_URL = "https://api.polymart.org/v1/requestUpdateURL/?inject_version=%s&resource_id=%s&user_id=%s&nonce=%s&download_agent=%s&download_time=%s&download_token=%s";
    // The resource and the buyer's identity, as placeholders, like the buyer that Main prints.
    private static final String RESOURCE_ID = "00000";
    private static final String USER_ID = "00000";
    private static final String NONCE = "00000";
    private static final String DOWNLOAD_AGENT = "00000";
    private static final String DOWNLOAD_TIME = "00000";
    private static final String DOWNLOAD_TOKEN = "00000";

    private final JavaPlugin plugin;
    /**
     * The defaults do nothing, so check and runUpdate also work when no handler was set.
     */
    private BiConsumer<VersionResponse, Version> versionHandler = (response, version) -> {};
    private BiConsumer<DownloadResponse, String> downloadHandler = (response, fileName) -> {};

    /**
     * POLYMART_PAID, a paid resource of the marketplace, is the only kind of check.
     */
    public UpdateManager(JavaPlugin plugin, CheckType checkType) {
        this.plugin = plugin;
    }

    public UpdateManager handleResponse(BiConsumer<VersionResponse, Version> versionHandler) {
        this.versionHandler = versionHandler;
        return this;
    }

    public UpdateManager handleDownloadResponse(BiConsumer<DownloadResponse, String> downloadHandler) {
        this.downloadHandler = downloadHandler;
        return this;
    }

    /**
     * Off the main thread, compares the marketplace's version with this one.
     */
    public void check() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String latest;
            try {
                // The trimmed response body is taken as the version string itself.
                latest = read(String.format(VERSION_URL, RESOURCE_ID));
            } catch (IOException ex) {
                // A network failure becomes null, which compare turns into UNAVAILABLE and Version
                // passes on as null.
                latest = null;
            }
            versionHandler.accept(compare(plugin.getDescription().getVersion(), latest), new Version(latest));
        });
    }

    /**
     * Off the main thread, asks the marketplace for the address of the latest jar and fetches it.
     */
    public void runUpdate() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String answer = read(String.format(UPDATE_URL, plugin.getDescription().getVersion(), RESOURCE_ID, USER_ID, NONCE, DOWNLOAD_AGENT, DOWNLOAD_TIME, DOWNLOAD_TOKEN));
                JsonElement url = null;
                try {
                    // The address is read from response.result.url. Any other shape throws inside
                    // this try and leaves url null.
                    JsonObject result = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("response").getAsJsonObject("result");
                    url = result == null ? null : result.get("url");
                } catch (RuntimeException ignored) {
                }
                // A missing or non-text url is reported as UNAVAILABLE, not ERROR, and no file
                // name is given.
                if (url == null || !url.isJsonPrimitive()) {
                    downloadHandler.accept(DownloadResponse.UNAVAILABLE, null);
                    return;
                }
                String fileName = plugin.getDescription().getName() + ".jar";
                // The update folder sits beside the data folder, so it is plugins/update/ when the
                // data folder is plugins/ActionFoto/.
                File updateFolder = new File(plugin.getDataFolder().getParentFile(), "update");
                updateFolder.mkdirs();
                try (InputStream jar = new URL(url.getAsString()).openStream()) {
                    // REPLACE_EXISTING lets a newer download overwrite one that hasn't been
                    // installed yet.
                    Files.copy(jar, new File(updateFolder, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                downloadHandler.accept(DownloadResponse.DONE, fileName);
            } catch (IOException ex) {
                downloadHandler.accept(DownloadResponse.ERROR, null);
            }
        });
    }

    private static String read(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Both timeouts are ten seconds, so a server that hangs fails with an IOException instead
        // of holding the thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "ActionFoto");
        try (InputStream in = connection.getInputStream()) {
            // trim drops a trailing newline, so a body of "1.2.0" followed by a newline still
            // parses.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Compares two versions part by part as numbers, so 1.10 is newer than 1.9; a missing part counts
     * as 0. No latest version, or one that is no version, gives UNAVAILABLE.
     */
    static VersionResponse compare(String current, String latest) {
        try {
            String[] ours = current.split("\\.");
            String[] theirs = latest.split("\\.");
            // Loops to the longer length. For 1.9 against 1.10, the first parts are 1 and 1, then
            // 10 beats 9, giving FOUND_NEW. For 1.0 against 1.0.0, every part equals 0 or 1,
            // giving LATEST.
            for (int i = 0; i < Math.max(ours.length, theirs.length); i++) {
                int difference = Integer.compare(i < theirs.length ? Integer.parseInt(theirs[i]) : 0, i < ours.length ? Integer.parseInt(ours[i]) : 0);
                if (difference != 0)
                    return difference > 0 ? VersionResponse.FOUND_NEW : VersionResponse.THIS_NEWER;
            }
            return VersionResponse.LATEST;
        } catch (NullPointerException | NumberFormatException ex) {
            return VersionResponse.UNAVAILABLE;
        }
    }

    public enum CheckType {
        POLYMART_PAID,
    }

    public enum VersionResponse {
        LATEST,
        FOUND_NEW,
        /**
         * The running version is ahead of the one that was published.
         */
        THIS_NEWER,
        UNAVAILABLE,
    }

    public enum DownloadResponse {
        DONE,
        ERROR,
        UNAVAILABLE,
    }

    /**
     * A version as the marketplace gave it.
     */
    public static class Version {

        private final String version;

        public Version(String version) {
            this.version = version;
        }

        public String get() {
            return version;
        }
    }
}

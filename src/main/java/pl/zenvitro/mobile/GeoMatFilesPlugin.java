/*
 * Streams an export from the web page into a cache file in base64 chunks, then lets the user pick
 * a destination in the system document picker and copies the file there. A session runs begin,
 * in-order appends, finish, then the picker callback; cancel and activity teardown can end it
 * earlier. Session state lives in the instance fields and is reset by clear, which also deletes
 * the temporary file. Each JavaScript entry point first checks the page origin on the UI thread,
 * and the session methods are synchronized on the plugin.
 */
package pl.zenvitro.mobile;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "GeoMatFiles")
public class GeoMatFilesPlugin extends Plugin {

    private FileOutputStream output;
    private File file;
    private String id;
    private String name;
    private String mime;
    /**
     * Byte count announced at begin; append refuses a chunk that would pass it, and finish
     * requires written to equal it exactly.
     */
    private long expected;
    private long written;
    /**
     * True from the moment finish launches the picker until clear; while set, append and cancel
     * refuse the session and handleOnDestroy skips cleanup.
     */
    private boolean choosing;

    /**
     * Each step tolerates null fields, so repeated calls do nothing more. Synchronized because the
     * copy thread in exportSelected also calls it. name, mime and expected are not reset; begin
     * overwrites them.
     */
    private synchronized void clear() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
            // Zakończenie i usunięcie danych nie może się przerwać wyjątkiem.
        }
        if (file != null) {
            file.delete();
        }
        output = null;
        file = null;
        id = null;
        choosing = false;
        written = 0;
    }

    private void check(PluginCall call) throws IOException {
        String requested = call.getString("id");
        if (id == null || !id.equals(requested)) {
            throw new IOException("Nieaktualny eksport");
        }
    }

    @Override
    public void load() {
        // Removes export files left in the cache before this plugin loaded; the prefix and suffix
        // match those begin passes to createTempFile, and listFiles returns null if the directory
        // cannot be read.
        File[] leftovers = getContext()
            .getCacheDir()
            .listFiles((directory, name) -> name.startsWith("geomat-export-") && name.endsWith(".part"));
        if (leftovers != null) {
            for (File leftover : leftovers) {
                leftover.delete();
            }
        }
    }

    /**
     * The WebView URL may only be read on the UI thread, so the origin check and the action run
     * together in one UI-thread task and see the same page.
     */
    private void runTrusted(PluginCall call, Runnable action) {
        // Operacje eksportu są dozwolone tylko ze strony serwera aplikacji.
        getActivity().runOnUiThread(() -> {
            if (!GeoMatUpdateUrlPolicy.isTrustedPage(getBridge().getWebView().getUrl(), getBridge().getServerUrl())) {
                call.reject("Otwórz eksport z aplikacji Agromapa.", "UNTRUSTED_ORIGIN");
                return;
            }
            action.run();
        });
    }

    @PluginMethod
    public void beginExport(PluginCall call) {
        runTrusted(call, () -> beginTrusted(call));
    }

    @PluginMethod
    public void appendExport(PluginCall call) {
        runTrusted(call, () -> appendTrusted(call));
    }

    @PluginMethod
    public void cancelExport(PluginCall call) {
        runTrusted(call, () -> cancelTrusted(call));
    }

    @PluginMethod
    public void finishExport(PluginCall call) {
        runTrusted(call, () -> finishTrusted(call));
    }

    /**
     * Refuses control characters and both path separators, so the suggested title cannot name a
     * subdirectory; an empty name passes here and is refused by the caller.
     */
    private static boolean validFilename(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character) || character == '/' || character == '\\') {
                return false;
            }
        }
        return true;
    }

    private synchronized void beginTrusted(PluginCall call) {
        if (id != null) {
            call.reject("Inny eksport jest w toku");
            return;
        }
        Integer requestedSize = call.getInt("size");
        String requestedName = call.getString("name");
        String requestedMime = call.getString("mime", "application/octet-stream");
        // Example: size 536870912 (512 MiB) passes, 536870913 fails; mime must be a bare
        // type/subtype such as text/csv, without parameters or spaces.
        if (
            requestedSize == null
            || requestedSize < 0
            || requestedSize > 512 * 1024 * 1024
            || requestedName == null
            || requestedName.isEmpty()
            || requestedName.length() > 160
            || !validFilename(requestedName)
            || !requestedMime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
        ) {
            call.reject("Nieprawidłowy eksport lub plik większy niż 512 MB");
            return;
        }
        try {
            file = File.createTempFile(
                "geomat-export-",
                ".part",
                getContext().getCacheDir()
            );
            output = new FileOutputStream(file);
            id = UUID.randomUUID().toString();
            name = requestedName;
            mime = requestedMime;
            expected = requestedSize;
            written = 0;
            JSObject result = new JSObject();
            result.put("id", id);
            call.resolve(result);
        } catch (IOException error) {
            clear();
            call.reject("Nie udało się przygotować pliku");
        }
    }

    /**
     * Accepts chunks strictly in order: offset must equal the bytes already written, so a repeated
     * or skipped chunk is refused. A failure only rejects the call; the session stays open for
     * cancel or another attempt.
     */
    private synchronized void appendTrusted(PluginCall call) {
        try {
            check(call);
            String encoded = call.getString("data");
            Integer requestedOffset = call.getInt("offset");
            // 174764 is the base64 length of 131072 bytes (43691 groups of 4 characters), matching
            // the decoded 128 KiB cap below before any decoding work.
            if (
                choosing
                || output == null
                || requestedOffset == null
                || requestedOffset != written
                || encoded == null
                || encoded.length() > 174764
            ) {
                throw new IOException("Nieprawidłowa kolejność fragmentów");
            }
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // Example: with expected 300000 and written 262144, a 40000-byte chunk is refused
            // because 302144 exceeds 300000.
            if (bytes.length > 128 * 1024 || written + bytes.length > expected) {
                throw new IOException("Nieprawidłowy rozmiar");
            }
            output.write(bytes);
            written += bytes.length;
            call.resolve();
        } catch (Exception error) {
            call.reject("Nie udało się przygotować fragmentu pliku");
        }
    }

    /**
     * Always resolves, even for a stale or unknown id, so the page can cancel without checking
     * state.
     */
    private synchronized void cancelTrusted(PluginCall call) {
        // Anulowanie dotyczy tylko aktualnej sesji i nie przerywa trwającego wyboru miejsca zapisu.
        if (id != null && id.equals(call.getString("id")) && !choosing) {
            clear();
        }
        call.resolve();
    }

    /**
     * Requires every announced byte, then syncs and closes the stream before the picker opens, so
     * only the callback reads the file afterwards. Any failure here, including a wrong id or short
     * size, clears the whole session.
     */
    private synchronized void finishTrusted(PluginCall call) {
        try {
            check(call);
            if (choosing || written != expected || output == null) {
                throw new IOException("Niepełny eksport");
            }
            output.getFD().sync();
            output.close();
            output = null;
            choosing = true;
            // Wybrany URI nie jest przekazywany do JavaScriptu.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(call, intent, "exportSelected");
        } catch (Exception error) {
            clear();
            call.reject("Nie udało się otworzyć miejsca zapisu");
        }
    }

    @ActivityCallback
    private void exportSelected(PluginCall call, ActivityResult result) {
        if (call == null) {
            clear();
            return;
        }
        if (
            result.getResultCode() != android.app.Activity.RESULT_OK
            || result.getData() == null
            || result.getData().getData() == null
        ) {
            clear();
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        Uri target = result.getData().getData();
        if (!"content".equalsIgnoreCase(target.getScheme())) {
            clear();
            call.reject("Wybrane miejsce nie obsługuje bezpiecznego zapisu.");
            return;
        }
        // Kopiowanie dużego pliku tymczasowego nie może blokować głównego wątku.
        new Thread(() -> {
            // The local output shadows the field, which finish already set to null. Success and
            // failure both call clear, so the temporary file is deleted either way.
            try (
                InputStream input = new FileInputStream(file);
                OutputStream output = getContext()
                    .getContentResolver()
                    .openOutputStream(target, "w")
            ) {
                if (output == null) throw new IOException("Brak miejsca zapisu");
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
                clear();
                JSObject accepted = new JSObject();
                accepted.put("cancelled", false);
                call.resolve(accepted);
            } catch (Exception error) {
                clear();
                call.reject(
                    "Nie udało się zapisać pliku. W wybranym miejscu może pozostać niepełna kopia; "
                    + "oryginał pozostaje w Agromapa."
                );
            }
        }, "geomat-file-export").start();
    }

    @Override
    protected void handleOnDestroy() {
        if (!choosing) {
            clear();
        }
    }
}

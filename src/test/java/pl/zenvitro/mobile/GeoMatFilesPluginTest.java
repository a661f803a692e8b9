package pl.zenvitro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoMatFilesPluginTest {
    private final Page page = new Page();
    private String finishCall;

    private String begin(int size) throws Exception {
        return page.call("GeoMatFiles", "beginExport", "{size:" + size + ",name:'pola.csv',mime:'text/csv'}")
            .getJSONObject("data").getString("id");
    }

    private JSONObject append(String id, int offset, byte[] bytes) throws Exception {
        String data = Base64.getEncoder().encodeToString(bytes);
        return page.call("GeoMatFiles", "appendExport", "{id:'" + id + "',offset:" + offset + ",data:'" + data + "'}");
    }

    /** Stages the bytes in two chunks and finishes: returns the picker that the call started. */
    private Intent stageAndFinish(String first, String second) throws Exception {
        String id = begin(first.length() + second.length());
        assertTrue(append(id, 0, first.getBytes()).getBoolean("success"));
        assertTrue(append(id, first.length(), second.getBytes()).getBoolean("success"));
        finishCall = page.post("GeoMatFiles", "finishExport", "{id:'" + id + "'}");
        return Page.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult()).intent;
    }

    private File[] staged() {
        return page.activity.getCacheDir().listFiles((folder, name) -> name.startsWith("geomat-export-"));
    }

    @Test
    public void exportWritesTheBytesToThePickedDocument() throws Exception {
        Intent picker = stageAndFinish("id;uprawa\n", "1;pszenica\n");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        assertEquals("pola.csv", picker.getStringExtra(Intent.EXTRA_TITLE));

        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/pola.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        assertFalse(page.answer(finishCall).getJSONObject("data").getBoolean("cancelled"));
        assertEquals("id;uprawa\n1;pszenica\n", saved.toString());
        assertEquals(0, staged().length);
    }

    @Test
    public void dismissedPickerResolvesCancelled() throws Exception {
        shadowOf(page.activity).receiveResult(stageAndFinish("a", "b"), Activity.RESULT_CANCELED, null);
        assertTrue(page.answer(finishCall).getJSONObject("data").getBoolean("cancelled"));
        assertEquals(0, staged().length);
    }

    @Test
    public void fileUriIsRefused() throws Exception {
        Intent picker = stageAndFinish("a", "b");
        Uri file = Uri.parse("file:///sdcard/pola.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.activity.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertFalse(page.answer(finishCall).getBoolean("success"));
        assertEquals(0, saved.size());
        assertEquals(0, staged().length);
    }

    @Test
    public void cancelExportDropsTheSession() throws Exception {
        String id = begin(2);
        assertTrue(page.call("GeoMatFiles", "cancelExport", "{id:'" + id + "'}").getBoolean("success"));
        assertFalse(append(id, 0, new byte[2]).getBoolean("success"));
        assertEquals(0, staged().length);
        begin(2);
    }

    @Test
    public void pageOnAnotherOriginIsRefused() throws Exception {
        page.activity.getBridge().getWebView().loadUrl("https://agromapa.example.evil.test/app");
        assertEquals("UNTRUSTED_ORIGIN", Page.code(page.call("GeoMatFiles", "beginExport", "{size:1,name:'a.csv'}")));
    }

    @Test
    public void loadDeletesStagedFilesLeftInTheCache() throws Exception {
        File left = new File(page.activity.getCacheDir(), "geomat-export-123.part");
        File other = new File(page.activity.getCacheDir(), "geomat-export-123.txt");
        assertTrue(left.createNewFile() && other.createNewFile());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(left.exists());
        assertTrue(other.exists());
    }

    @Test
    public void destroyClearsTheSession() throws Exception {
        append(begin(3), 0, "abc".getBytes());
        assertEquals(1, staged().length);
        page.controller.pause().stop().destroy();
        assertEquals(0, staged().length);
    }

    @Test
    public void destroyKeepsTheStagedFileWhileThePickerIsOpen() throws Exception {
        stageAndFinish("a", "b");
        page.controller.pause().stop().destroy();
        assertEquals(1, staged().length);
    }

    @Test
    public void beginRejectsABadSizeNameOrMimeAndASecondExport() throws Exception {
        for (String options : new String[] {
            "{size:536870913,name:'a.csv'}",
            "{size:-1,name:'a.csv'}",
            "{size:1}",
            "{size:1,name:'" + "x".repeat(161) + "'}",
            "{size:1,name:'../a.csv'}",
            "{size:1,name:'a\\u0007.csv'}",
            "{size:1,name:'a.csv',mime:'text/csv; charset=utf-8'}",
        }) {
            assertFalse(options, page.call("GeoMatFiles", "beginExport", options).getBoolean("success"));
        }
        assertTrue(page.call("GeoMatFiles", "beginExport", "{size:536870912,name:'" + "x".repeat(160) + "'}")
            .getBoolean("success"));
        assertFalse(page.call("GeoMatFiles", "beginExport", "{size:1,name:'a.csv'}").getBoolean("success"));
    }

    @Test
    public void appendTakesOnlyTheNextChunkOfTheCurrentExportWithinItsSize() throws Exception {
        String id = begin(128 * 1024 + 1);
        assertFalse("out of order", append(id, 1, new byte[2]).getBoolean("success"));
        assertFalse("over 128 KiB", append(id, 0, new byte[128 * 1024 + 1]).getBoolean("success"));
        assertFalse("other export", append("0" + id, 0, new byte[2]).getBoolean("success"));
        assertTrue(append(id, 0, new byte[128 * 1024]).getBoolean("success"));
        assertFalse("over the size", append(id, 128 * 1024, new byte[2]).getBoolean("success"));
        assertTrue(append(id, 128 * 1024, new byte[1]).getBoolean("success"));
    }

    @Test
    public void finishBeforeAllBytesIsRejectedAndEndsTheExport() throws Exception {
        String id = begin(4);
        append(id, 0, new byte[2]);
        assertFalse(page.call("GeoMatFiles", "finishExport", "{id:'" + id + "'}").getBoolean("success"));
        assertFalse(append(id, 2, new byte[2]).getBoolean("success"));
        assertEquals(0, staged().length);
    }
}

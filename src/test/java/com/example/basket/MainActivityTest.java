/*
 * Exercises MainActivity under Robolectric against a local StockService. setUp starts the service
 * and stores its address and credentials in the activity's preferences. It then makes AsyncTask
 * work run inline and only after that builds the activity; tearDown stops the server. scan()
 * imitates a DataWedge broadcast and drains the main looper, so each assertion after it sees the
 * finished round trip. The tests check the screen, the goods list, sound, toasts and
 * notifications, Bluetooth printing, the saved printer MAC and the back button.
 */
package com.example.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import stock.StockService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StockService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        String userPassword = "kladovshik:sklad";
        service = new StockService(userPassword);
        // The base path returned by start() contains a port picked at random, so it has to be
        // stored on every run, and before setup() builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.APP_PREFERENCES_BASE_PATH, service.start())
                .putString(MainActivity.APP_PREFERENCES_USER_PASSWORD, userPassword).commit();
        // Runnable::run executes each AsyncTask background step at once on the thread that starts
        // it, so one idle() in scan() is enough to see the server's answer.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scan(String barcode) {
        activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION)
                .putExtra("com.symbol.datawedge.data_string", barcode));
        // In Robolectric's paused looper the broadcast is only queued; idle() delivers it and runs
        // whatever it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsEmptyBasket() {
        assertEquals("Basket", activity.getSupportActionBar().getTitle());
        // Joining the four texts checks with one assert that all of them are empty.
        assertEquals("", text(R.id.cellTextView) + text(R.id.goodTextView) + text(R.id.messageTextView) + text(R.id.modeTextView));
        assertEquals(0, ((ListView) activity.findViewById(R.id.GoodsListView)).getAdapter().getCount());
        // setUp stored no MAC, so this is the value the activity reports when nothing has been
        // saved.
        assertEquals("AC:3F:A4:B0:7B:29", activity.printerMacAddress);
        // Scans reach the activity only through this receiver, so every scan() depends on it being
        // registered.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(MainActivity.BROADCAST_ACTION)).isEmpty());
    }

    @Test
    public void scanFillsBasket() {
        // The stub treats "12" as a cell number (up to six digits) and answers with mode 1, named
        // "Товар". The next barcodes are therefore looked up as goods.
        scan("12");
        assertEquals("12", text(R.id.cellTextView));
        assertEquals("Товар", text(R.id.modeTextView));
        scan("4600000000024");
        scan("4600000000017");
        // Trace: 024 gives count 1, 017 count 1, and 024 again count 2. The last message therefore
        // ends in ": 2", and the basket holds two distinct goods.
        scan("4600000000024");
        assertEquals("12", text(R.id.cellTextView));
        assertEquals("Хлеб белый", text(R.id.goodTextView));
        assertEquals("->добавлено в ячейку 12: 2", text(R.id.messageTextView));

        ListView list = (ListView) activity.findViewById(R.id.GoodsListView);
        assertEquals(2, list.getAdapter().getCount());
        // The stub keeps rows in insertion order, so row 0 is the first item scanned, with its
        // code, its name and a count of 2.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("00024", ((TextView) row.findViewById(R.id.textViewId)).getText().toString());
        assertEquals("Хлеб белый", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.textViewCount)).getText().toString());
        assertTrue(shadowOf(activity.sp).wasResourcePlayed(R.raw.shot));
    }

    @Test
    public void scanErrorsAreReported() {
        scan("12");
        // "ABC" is neither a catalogue barcode nor digits. In mode 1 the stub returns an error
        // with "неизвестный штрихкод: ABC", and the toast shows it after "ошибка ".
        scan("ABC");
        assertEquals("ошибка неизвестный штрихкод: ABC", ShadowToast.getTextOfLatestToast());
        assertEquals("Ошибка", shadowOf(activity.getSystemService(NotificationManager.class))
                .getNotification(106).extras.getString("android.title"));

        // With the server stopped, the scan gets no parsable answer. The toast reports a format
        // error, and the cell view still shows 12.
        service.stop();
        scan("4600000000017");
        assertEquals("ошибка формата", ShadowToast.getTextOfLatestToast());
        assertEquals("12", text(R.id.cellTextView));
    }

    @Test
    public void printSendsLabelToSavedPrinter() throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Печать", menu.findItem(R.id.action_Print).getTitle());
        assertTrue(menu.performIdentifierAction(R.id.action_Print, 0));
        // The socket is looked up by the saved MAC and PrintZPL.SPP_UUID, the same pair the
        // printing code connects with. The shadow's sink then yields what was written.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(activity.printerMacAddress)
                .createRfcommSocketToServiceRecord(PrintZPL.SPP_UUID);
        // The label is ASCII, so its length in characters equals its length in UTF-8 bytes, and
        // that length sizes the buffer.
        String label = "^XA^FO30,250^BY2^BCN,100,N,N,N^FD123456^FS^ASN,100,100^FO30,125^FD123456^FS^XZ";
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] got = new byte[label.length()];
        int n = 0;
        // Printing runs on its own thread, so the loop polls the sink every 10 ms for up to 5
        // seconds until the whole label has arrived. On timeout, only the n bytes read so far are
        // compared, and the assert fails.
        for (long end = System.currentTimeMillis() + 5000; n < got.length && System.currentTimeMillis() < end; ) {
            if (sink.available() > 0) n += sink.read(got, n, Math.min(sink.available(), got.length - n));
            else Thread.sleep(10);
        }
        assertEquals(label, new String(got, 0, n, "UTF-8"));
    }

    @Test
    public void macSavedOnStopIsReadAtNextStart() {
        activity.printerMacAddress = "00:11:22:33:44:55";
        // The new activity belongs to the same application, so it reads the MAC from the same
        // preferences the stopped one wrote to.
        controller.pause().stop();
        assertEquals("00:11:22:33:44:55", Robolectric.buildActivity(MainActivity.class).setup().get().printerMacAddress);
    }

    @Test
    public void secondBackWithin500msLeaves() {
        // The first press leaves the activity open; the second, made right after it, finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Sends each scanned barcode to an HTTP service and shows the JSON answer. The broadcast receiver
 * passes the scanned string to barcodeScanned, which posts the current cell, mode and barcode
 * through AsTaskHTTPRequest off the main thread. On completion the task stores the body in
 * http_result, and doingAfterAsSync hands it to takeout. takeout parses it into basketInfo, keeps
 * the server's mode, cell and goods for the next request, and redraws the screen. Failures go
 * through sayErr as a notification plus a toast; settings are loaded in onCreate and the printer
 * address is saved on stop and destroy.
 */
package com.example.basket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Last response body, written in onPostExecute just before doingAfterAsSync reads it, so it is
     * only meaningful during that call; it is empty when the request failed.
     */
    public String http_result="";

    /**
     * A new adapter is built instead of notifying the old one, because takeout replaces goodsList
     * with the list parsed from the answer and the old adapter still holds the previous list. Must
     * run after basketInfo is set, since the text views read from it.
     */
    protected void updateViews(){

        goodsListViewAdapter = new myAdapterGood(this, goodsList);
        //вешаем адаптер на список
        goodsListView.setAdapter(goodsListViewAdapter);
        goodsListViewAdapter.notifyDataSetInvalidated();
        goodsListView.invalidate();

        // The int is turned into a string because setText(int) would treat it as a string resource
        // id.
        cellTextView.setText(Integer.toString(basketInfo.cell));
        goodTextView.setText(basketInfo.name);
        messageTextView.setText("->"+basketInfo.message);
        modeTextView.setText(modeName);

    };

    /**
     * Plays the sound loaded in onCreate at full volume on both channels, priority 0, no loop,
     * normal rate.
     */
    public void playOk(){
        sp.play(soundIdShot, 1, 1, 0, 0, 1);
    }
    /**
     * Every error reuses NOTIFY_ID, so a new error replaces the previous notification instead of
     * stacking; the scan receiver clears it on the next scan.
     */
    public void sayErr(String ms){

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_error)
                .setContentTitle("Ошибка")
                .setContentText(ms)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        Notification notification = notificationBuilder.build();
        // The flags are OR-ed into the built notification so both vibration and default sound
        // apply.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notificationManager.notify(NOTIFY_ID, notification);

        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, ms, duration);
        toast.show();
    }

    public void sayAnything(String cap){
        Context context = getApplicationContext();
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, cap, duration);
        toast.show();
    }

    /**
     * An empty body, which is what the task returns on any failure, or a malformed one ends in the
     * catch, so the format message also covers failed requests. When the server sets error, mode,
     * cell and list keep their old values, so the next scan resends them.
     */
    protected void takeout(String http_result){
        try{
            Type type = new TypeToken<BasketInfo>(){}.getType();

            basketInfo = new Gson().fromJson(http_result, type);
            // вполне еще может быть ошибка

            if(basketInfo.error){
                sayErr("ошибка "+ basketInfo.errordesc); // ошибка 1с
            }else{
                // These values go into the body of the next barcodeScanned request, so the server
                // decides mode and cell from one answer to the next.
                mode = basketInfo.mode;
                modeName = basketInfo.mode_name;

                cellBasket = basketInfo.cell;
                goodsList = basketInfo.list;

                updateViews();

                playOk();

            }



        } catch(Exception ex) { //ошибка формата
            sayErr("ошибка формата");
        }

    }

    /**
     * Routes on the tag carried through the task; any tag other than takeout does nothing.
     */
    public void doingAfterAsSync(String whatDo){
        switch(whatDo){
            case "takeout": { // положить в корзину
                takeout(this.http_result);
                break;
            }
        }
    }


    @Override
    public void onBackPressed() {

        // Leaving needs two presses within 500 ms; a single press only records its time.
        // back_pressed is static, so it survives a new instance of the activity in the same
        // process, and goBack runs on every press either way.
        if (back_pressed + 500 > System.currentTimeMillis())
            super.onBackPressed();
        else
            back_pressed = System.currentTimeMillis();
        goBack();

    }

    /**
     * Builds one label: a barcode field at 30,250 with bar width 2, height 100 and its printed
     * text turned off. The same data is then placed as a separate text field at 30,125, so the
     * digits appear above the bars. The label is sent to the saved printer address.
     */
    void print(String barcode){
        String tsplZPL="^XA";

        //- позиция штрихкода
        tsplZPL+="^FO30,250";

        //- вот тут печатаем само значение кода
        tsplZPL+="^BY2";
        tsplZPL+="^BCN,100,N,N,N"; // Generates 128 Barcode
        tsplZPL+="^FD"+barcode; //Data string
        tsplZPL+="^FS"; //Field Separator

        tsplZPL+="^ASN,100,100"; // шрифт для цифр

        //- цифры печатаем отдельным полем по заданным координатам
        tsplZPL+="^FO30,125"; // координаты цифр

        //сам код цифрами
        tsplZPL+="^FD"+barcode; //Data string
        tsplZPL+="^FS"; //Field Separator

        tsplZPL+="^XZ"; //конец этикетки

        PrintZPL printZ = new PrintZPL();
        printZ.printZPLViaBluetooth( tsplZPL, printerMacAddress);

    };

    ///////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.action_Print:
                // The menu prints a fixed test value, not the last scanned barcode.
                print("123456");
                processed=true;
                break;
        }

        if(processed){
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    ///////////////////////////////////////////////////////////////////

    // адрес http-сервиса 1С и пользователь:пароль читаются из Настроек, здесь значения по умолчанию
    final static String base_path_default="http://203.0.113.10:82/sm.ut/hs/stock";
    /**
     * Read in loadSettings; requests go to base_path plus "/" plus the tag, e.g. base_path +
     * "/takeout".
     */
    String base_path;
    final static String user_password_default="USER:PASSWORD";
    /**
     * Expected in user:password form; the task sends it Base64-encoded in a Basic Authorization
     * header.
     */
    String user_password;

    SoundPool sp;
    int soundIdShot;

    /**
     * mode and cellBasket start at 0 and are replaced only by successful answers; both are sent
     * with every scan.
     */
    int mode = 0;
    String modeName = "";


    int cellBasket=0;

    ListView goodsListView;
    ArrayList<BasketListItem> goodsList;
    myAdapterGood goodsListViewAdapter;

    TextView cellTextView;
    TextView goodTextView;
    TextView messageTextView;
    TextView modeTextView;

    //BROADCAST_ACTION Встроенного сканера
    BroadcastReceiver br;

    private static long back_pressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Basket");

        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIdShot = sp.load(this, R.raw.shot, 1);

        // Clearing all notifications first removes a previous error before the new request starts.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String data = intent.getStringExtra("com.symbol.datawedge.data_string");

                // убираем оповещения
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

                barcodeScanned(data);
            }
        };

        //register
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        registerReceiver(br, intentFilter);

        goodsListView = (ListView) findViewById(R.id.GoodsListView);

        // Starts empty so the adapter has a list to count before the first answer.
        goodsList = new ArrayList<BasketListItem>();
        goodsListViewAdapter = new myAdapterGood(this, goodsList);
        //вешаем адаптер на список
        goodsListView.setAdapter(goodsListViewAdapter);

        cellTextView = (TextView) findViewById(R.id.cellTextView);
        goodTextView = (TextView) findViewById(R.id.goodTextView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        modeTextView = (TextView) findViewById(R.id.modeTextView);

        // Receiver callbacks run on the main thread only after onCreate returns, so base_path and
        // user_password are set before the first scan even though the receiver is registered
        // above.
        loadSettings();

    }


    /**
     * Only the printer address is written; base_path and user_password are only ever read.
     * mSettings comes from loadSettings, so this relies on onCreate having run.
     */
    public void saveSettings(){
        SharedPreferences.Editor editor = mSettings.edit();

        editor.putString(APP_PREFERENCES_MAC_ADDRESS, printerMacAddress);
        editor.apply();
    }

    public void loadSettings(){

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // When the key is missing, a fixed default address is used, and the next onStop writes it
        // back, so from then on the key exists.
        if (mSettings.contains(APP_PREFERENCES_MAC_ADDRESS)) {
            // Получаем MAC-адрес принтера из настроек
            printerMacAddress =mSettings.getString(APP_PREFERENCES_MAC_ADDRESS, "");
        }else{
            // Задаем значения по умолчанию
            printerMacAddress ="AC:3F:A4:B0:7B:29";
        };

        // These use getString defaults and are never written here, so they change only if those
        // keys are set elsewhere.
        base_path = mSettings.getString(APP_PREFERENCES_BASE_PATH, base_path_default);
        user_password = mSettings.getString(APP_PREFERENCES_USER_PASSWORD, user_password_default);

    }

    SharedPreferences mSettings;

    public static final String APP_PREFERENCES = "mysettings";

    public static final String APP_PREFERENCES_MAC_ADDRESS = "mac_address";
    public static final String APP_PREFERENCES_BASE_PATH = "base_path";
    public static final String APP_PREFERENCES_USER_PASSWORD = "user_password";
    public String printerMacAddress;
    public BasketInfo basketInfo;//класс объект из json-информации с сервера
    public static final String BROADCAST_ACTION = "scan.rcv.message";
    private static final int NOTIFY_ID = 106;



    ////////////////////////////////////////
    @Override
    protected void onDestroy() {

        // Repeats the save from onStop; unregistering pairs with the registration in onCreate.
        saveSettings();

        //Unregister the BroadcastReceiver
        unregisterReceiver(br);

        sp.release();

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        saveSettings();
        super.onStop();
    }
    ////////////////////////////////////////////////////////////////

    public class AsTaskHTTPRequest extends AsyncTask<String, Void,String> {

        /**
         * Arguments are positional: method, url, credentials, body, then the tag that decides what
         * happens with the answer.
         */
        public AsTaskHTTPRequest() {
        }

        public String whatDo; // что делать после загрузки

        @Override
        protected String doInBackground(String... arg) {
            String answer = ""; // переменная, куда скинем полученный ответ
            String method = arg[0]; // определяем переданный метод как GET или POST
            String url = arg[1]; //ссылка отдельно
            String user_password = arg[2]; // данные пользователя для авторизации

            String post_data = arg[3]; // по методу POST в этой переменной - тело сообщения

            // The tag is kept on the task instance so onPostExecute can pass it on.
            whatDo = arg[4];

            try {
                HttpClient client = new DefaultHttpClient();
                HttpRequestBase request;
                // в зависимости от нужного метода получаем объект запроса
                if (method.equals("GET")) request = new HttpGet(url);
                else if (method.equals("POST")) {
                    request = new HttpPost(url);
                    // если метод POST, то заносим в его сущность наши данные
                    ((HttpPost) request).setEntity(new ByteArrayEntity(post_data.getBytes("UTF-8")));
                }
                else request = null;
                // авторизация
                final String basicAuth = "Basic " + Base64.encodeToString(user_password.getBytes(), Base64.NO_WRAP);
                request.setHeader("Authorization", basicAuth);
                // выполняем запрос
                answer = client.execute(request, new BasicResponseHandler()); // передаем запрос и получаем ответ в виде строки


            }
            catch (Exception e) {
                // при ошибке возвращаем пустой ответ
            }
            // Any failure, including an HTTP status of 300 or above (BasicResponseHandler throws
            // on those) or a method other than GET or POST, leaves answer empty.
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so doingAfterAsSync may touch views.
            http_result = result;
            doingAfterAsSync(whatDo);

        }
    }

    /**
     * With cell 0, mode 0 and barcode "123", the body is {"cell":0,"mode":0,"barcode":"123"},
     * posted to base_path + "/takeout". The catch covers JSON building and starting the task;
     * network errors surface later as an empty answer.
     */
    private void barcodeScanned(String barcode) {

        String post_data ="";
        String method = "POST";
        String whatDo = "takeout";
        String http_url = base_path+"/"+whatDo;

        try {
            JSONObject post_dataJSON = new JSONObject();
            post_dataJSON.put("cell",cellBasket);
            post_dataJSON.put("mode",mode);
            post_dataJSON.put("barcode",barcode);
            post_data = post_dataJSON.toString();

            AsTaskHTTPRequest task = new AsTaskHTTPRequest();
            task.execute(method, http_url, user_password, post_data, whatDo);

        } catch (Exception ex) { //ошибка отправки
            sayErr("ошибка отправки");
        }


    }

    private void goBack() {

    }
}

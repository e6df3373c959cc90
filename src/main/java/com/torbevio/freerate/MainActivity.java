/*
 * Acts as the start screen, showing either two sign-in buttons or, once the server accepts a
 * stored token, the scanner button and bottom menu. On creation it reads the token from the
 * "user_data" preferences: an empty token shows the login buttons, and any other value is posted
 * to the server by VerifyTokenTask, whose JSON reply decides which state to show. Google sign-in
 * runs the library's sign-in intent, then LoginGoogle posts the account fields, stores the
 * returned token, nickname and avatar, and chains into VerifyTokenTask. Choosing exit from the
 * menu clears the token and returns to the login state. Both network tasks run off the main thread
 * and touch views only in onPostExecute.
 */
package com.torbevio.freerate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * which sign-in flow has returned.
     */
    private static final int UNITY_LOGIN_STATUS = 2;
    private static final int GOOGLE_LOGIN_STATUS = 3;
    /**
     * Base address for both POST requests, taken from the system property freerate.server when it
     * is set and otherwise from the default literal; read once per activity instance.
     */
    private final String server = System.getProperty("freerate.server", "https://api.rating-service.example");
    /**
     * Built in onCreate from gso; used to launch the sign-in intent and to sign out on exit.
     */
    GoogleSignInClient gsc;
    GoogleSignInOptions gso;
    private Button loginGoogle, loginUnity;
    /**
     * Receives the server's message when a Google login is rejected.
     */
    private TextView error_bar;

    private LinearLayout main_button_reviews, main_button_about;
    private ImageView main_button_scaner;
    private FrameLayout main_bottom_menu;
    private View main_bottom_border;
    /**
     * Set only in onCreateOptionsMenu, so showLoginButton and showScanButton check it for null
     * before toggling it.
     */
    private MenuItem exit_menu_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        error_bar = findViewById(R.id.display_error);
        loginGoogle = findViewById(R.id.authorization_google);
        loginUnity = findViewById(R.id.authorization_unity);
        // Both sign-in buttons start hidden, so nothing is clickable until the stored token is
        // found empty or has been checked.
        loginGoogle.setVisibility(View.GONE);
        loginUnity.setVisibility(View.GONE);

        main_bottom_border = findViewById(R.id.main_bottom_border);
        main_bottom_menu = findViewById(R.id.main_bottom_menu);
        main_button_reviews = findViewById(R.id.main_button_reviews);
        main_button_about = findViewById(R.id.main_button_about);
        main_button_scaner = findViewById(R.id.main_button_scaner);

        // Default sign-in options plus the account email; no server auth code is requested here,
        // so sign_with_google falls back to the string "null" when the account has none.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        gsc = GoogleSignIn.getClient(this,gso);

        SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // A missing key yields the empty default, so a first launch and a signed-out user take the
        // same branch; any non-empty value is checked with the server before the main menu
        // appears.
        String token = sharedPref.getString("token", "");
        if (token.isEmpty()) {
            showLoginButton();
        } else {
            verifyToken(token);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.app_menu, menu);
        // Starts hidden; showScanButton reveals it once a session is confirmed and showLoginButton
        // hides it again.
        exit_menu_btn = menu.findItem(R.id.action_exit);
        exit_menu_btn.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_exit) {
            // Signs out of the Google client and removes only the token; nickname and avatar stay
            // in preferences, but the next launch takes the empty-token branch.
            gsc.signOut();
            SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("token");
            editor.apply();
            showLoginButton();
            return true;
        } else if (id == R.id.action_about){
            Intent intent = new Intent(MainActivity.this, aboutActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }



     // ФУНКЦИЯ ОТОБРАЖЕНИЯ КНОПОК ВХОДА

    private void showLoginButton() {
        // Switches to the signed-out state, with the sign-in buttons on and the scanner and bottom
        // menu off; the listeners below are set again on each call, replacing any earlier ones.
        loginGoogle.setVisibility(View.VISIBLE);
        loginUnity.setVisibility(View.VISIBLE);
        main_bottom_border.setVisibility(View.GONE);
        main_bottom_menu.setVisibility(View.GONE);
        main_button_scaner.setVisibility(View.GONE);
        if (exit_menu_btn != null) {
            exit_menu_btn.setVisible(false);
        }

        loginGoogle.setOnClickListener(new View.OnClickListener() { // РЕАЛИЗАЦИЯ ВХОДА ЧЕРЕЗ ГУГЛ
            @Override
            public void onClick(View v) {
                Intent signIntent = gsc.getSignInIntent();
                // The outcome arrives in onActivityResult under GOOGLE_LOGIN_STATUS.
                startActivityForResult(signIntent, GOOGLE_LOGIN_STATUS);
            }
        });

        loginUnity.setOnClickListener(new View.OnClickListener() { // РЕАЛИЗАЦИЯ ВХОДА ЧЕРЕЗ РЕГИСТРАЦИЮ ЮНИТИ
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LoginUnity.class);
                // When LoginUnity returns RESULT_OK, onActivityResult reads its "report" extra.
                startActivityForResult(intent, UNITY_LOGIN_STATUS);
            }
        });
    }

    private void verifyToken(String token) {
        // Only starts the background check; the screen state is chosen later in
        // VerifyTokenTask.onPostExecute.
        new VerifyTokenTask().execute(token);
    }

    /**
     * Posts the token with the verfly_token flag and returns the raw body, or null on any
     * exception; a non-200 status returns an empty string, which then fails JSON parsing and leads
     * to the login buttons.
     */
    private class VerifyTokenTask extends AsyncTask<String, Void, String> { // ПРИ ПОВТОРНОМ ВХОДЕ ПРОВЕРЯТЬ ТОКЕН НА АКТИВНОСТЬ
        @Override
        protected String doInBackground(String... args) {
            String token = args[0];
            StringBuilder response = new StringBuilder();
            try {
                // Same endpoint as LoginGoogle; the flag field in the form body selects the
                // action.
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                // The token is URL-encoded so characters such as + or & cannot break the form
                // body; for a token a+b the body is verfly_token=y&token=a%2Bb.
                String postData = "verfly_token=y&" +
                    "token=" + URLEncoder.encode(token, "UTF-8");

                OutputStream out = connection.getOutputStream();
                // After encoding, the body is plain ASCII, so the default charset used by getBytes
                // does not change it.
                out.write(postData.getBytes());
                out.flush();
                out.close();

                // Only a 200 reply is read; any other status leaves response empty, so the method
                // returns "" rather than null.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    // Lines are joined without separators, which leaves a JSON body parseable.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    responseStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            // null means a network or I/O failure; that case, and any reply without a usable
            // online flag, fall back to the login buttons.
            if (result != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    // getBoolean throws when the key is missing or not boolean, which sends
                    // control to the catch below and then to the login buttons.
                    boolean isOnline = jsonResponse.getBoolean("online");
                    if (isOnline) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        String nickname = data.getString("nickname");
                        String avatar = data.getString("avatar");
                        String tech_mess = data.getString("technical_message");
                        // A value equal to the string "false" means there is no message; any other
                        // value is shown in display_tech_mess.
                        if (!tech_mess.equals("false")) {
                            TextView textView = findViewById(R.id.display_tech_mess);
                            textView.setText(tech_mess);
                            textView.setVisibility(View.VISIBLE);
                        }

                        String count_prod = data.getString("count_products");
                        TextView textView_p = findViewById(R.id.display_products);
                        textView_p.setText("Товаров в базе: "+count_prod);
                        textView_p.setVisibility(View.VISIBLE);

                        String count_rew = data.getString("count_reviews");
                        textView_p = findViewById(R.id.display_reviews);
                        textView_p.setText("Отзывов в базе: "+count_rew);
                        textView_p.setVisibility(View.VISIBLE);

                        SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Refreshes the cached profile fields each time the token is confirmed;
                        // the stored token itself is left as it is.
                        editor.putString("nickname", nickname);
                        editor.putString("avatar", avatar);
                        editor.apply();
                        // Reached only when every field above has parsed; a reply missing any of
                        // them ends in the catch and shows the login buttons instead.
                        showScanButton();
                    } else {
                        showLoginButton();
                    }
                } catch (JSONException e) {
                    Log.e("VerifyTokenTask", "JSONException: " + e.getMessage(), e);
                    Toast.makeText(MainActivity.this, "Ошибка обработки данных: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    showLoginButton();
                }
            } else {
                showLoginButton();
            }
        }
    }

    private void showScanButton() {
        // Switches to the signed-in state without hiding the sign-in buttons; callers hide them
        // first or come from onCreate, where they start hidden.
        if (exit_menu_btn != null) { exit_menu_btn.setVisible(true); }
        main_bottom_border.setVisibility(View.VISIBLE);
        main_bottom_menu.setVisibility(View.VISIBLE);
        main_button_scaner.setVisibility(View.VISIBLE);

        // As in showLoginButton, these listeners are reassigned on each call, replacing earlier
        // ones.
        main_button_scaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ScanBarcode.class);
                startActivity(intent);
            }
        });

        main_button_reviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, historyActivity.class);
                startActivity(intent);
            }
        });



        main_button_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, aboutActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) { // ИНФОРМАЦИЯ ИЗ АКТИВНОСТЕЙ
        super.onActivityResult(requestCode, resultCode, intent);
        // Both branches require RESULT_OK, so a cancelled sign-in falls through with no message.
        if (requestCode == UNITY_LOGIN_STATUS && resultCode == RESULT_OK) { // ВОЗВРАТНЫЕ ДАННЫЕ ИЗ ЮНИТИ
            String result = intent.getStringExtra("report");
            // Only a "success" report, in any letter case, counts; this path switches to the
            // signed-in state directly, with no VerifyTokenTask call.
            if (result.equalsIgnoreCase("success")) {
                loginGoogle.setVisibility(View.GONE);
                loginUnity.setVisibility(View.GONE);
                exit_menu_btn.setVisible(true);
                showScanButton();
            } else {

                Toast.makeText(this, "Вход завершился неудачей! Ошибка 1", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == GOOGLE_LOGIN_STATUS && resultCode == RESULT_OK) { // ВОЗВРАТНЫЕ ДАННЫЕ ИЗ ГУГЛ
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            try {
                // getResult rethrows a sign-in failure as ApiException; the returned account is
                // not kept because sign_with_google reads the last signed-in account instead.
                task.getResult(ApiException.class);
                sign_with_google();
            } catch (ApiException e) {
                Toast.makeText(this, "Вход завершился неудачей! Ошибка 2", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sign_with_google() { // РЕГИСТРАЦИЯ ОТ ГУГЛ (ДАННЫЕ С ГУГЛ ОТПРАВЛЯЮТСЯ НА СЕРВЕР)
        // Reads the account cached by the sign-in that has just completed; null means none is
        // stored and only a toast is shown.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleAccount != null) {
            String email = googleAccount.getEmail();
            String name = googleAccount.getDisplayName();
            String id = googleAccount.getId();
            // A missing photo or auth code is sent as the string "null" so that URLEncoder
            // receives a value for each.
            String avatar = googleAccount.getPhotoUrl() != null ? googleAccount.getPhotoUrl().toString() : "null";
            String authCode = googleAccount.getServerAuthCode() != null ? googleAccount.getServerAuthCode() : "null";
            String model = Build.MODEL;
            // Device model and OS release go with the login request.
            String os = Build.VERSION.RELEASE;

            LoginGoogle loginGoogleTask = new LoginGoogle();
            // Argument order must match the params indexes read in LoginGoogle.doInBackground.
            loginGoogleTask.execute(email, name, id, avatar, authCode, model, os);
        } else {
            Toast.makeText(this, "Вход завершился неудачей! Ошибка 3", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the account fields with the login_google flag; like VerifyTokenTask, it returns null
     * on any exception and an empty string for a non-200 status.
     */
    private class LoginGoogle extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String email = params[0];
            String name = params[1];
            String id = params[2];
            String avatar = params[3];
            String authCode = params[4];
            String model = params[5];
            String os = params[6];
            StringBuilder response = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                // Each field is URL-encoded separately; the leading space before the release
                // encodes to +, so release 13 gives os=Android+13.
                String postData = "login_google=y&" +
                        "email=" + URLEncoder.encode(email, "UTF-8") + "&" +
                        "name=" + URLEncoder.encode(name, "UTF-8") + "&" +
                        "id=" + URLEncoder.encode(id, "UTF-8") + "&" +
                        "avatar=" + URLEncoder.encode(avatar, "UTF-8") + "&" +
                        "auth_code=" + URLEncoder.encode(authCode, "UTF-8") + "&" +
                        "model=" + URLEncoder.encode(model, "UTF-8") + "&" +
                        "os=Android" + URLEncoder.encode(" "+os, "UTF-8") ;

                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes());
                out.flush();
                out.close();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    responseStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return response.toString();
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // null is reported as a network error, while an empty or malformed body ends in the
            // JSONException toast.
            if (s != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(s);
                    // When error is true, the server message goes to error_bar and the sign-in
                    // buttons stay visible for another try.
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        String message = jsonResponse.getString("message");
                        error_bar.setText(message);
                    } else {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        String nickname = data.getString("nickname");
                        String avatar = data.getString("avatar");
                        // The token is read from the top level of the reply, beside data rather
                        // than inside it.
                        String token = jsonResponse.getString("token");
                        SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("token", token);
                        editor.putString("nickname", nickname);
                        editor.putString("avatar", avatar);
                        editor.apply();

                        loginGoogle.setVisibility(View.GONE);
                        loginUnity.setVisibility(View.GONE);

                        // The new token goes through the same check as a stored one, so the main
                        // menu appears only after VerifyTokenTask confirms it with the server.
                        new VerifyTokenTask().execute(token);
                    }
                } catch (JSONException e) {
                    Toast.makeText(MainActivity.this, "Ошибка обработки данных", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MainActivity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

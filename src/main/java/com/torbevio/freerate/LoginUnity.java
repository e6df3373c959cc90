/*
 * Collects an e-mail and password and posts them, with the device model and OS release, to the
 * server's api.php as a login_unity form on a background AsyncTask. The network call runs in
 * doInBackground; all view and preference work runs in onPostExecute on the main thread. A JSON
 * reply either puts the server's message in the error bar or stores token, nickname and avatar in
 * the "user_data" preferences and finishes with RESULT_OK. A null result means the request threw,
 * and an empty or malformed body ends as a JSON error.
 */
package com.torbevio.freerate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with an account of the app's own server ("Unity"). On success the token is saved and the
 * screen returns RESULT_OK with the extra "report" = "success" to MainActivity.
 */
public class LoginUnity extends Activity {
    /**
     * Read once, when the activity object is constructed, so the freerate.server system property
     * must be set before the activity is created; otherwise the built-in URL is used.
     */
    private final String server = System.getProperty("freerate.server", "https://api.rating-service.example");
    private EditText login_email, login_password;
    private TextView error_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_unity);

        error_bar = findViewById(R.id.display_error);
        login_email = findViewById(R.id.login_email);
        login_password = findViewById(R.id.login_password);

        Button login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the e-mail is trimmed; a password made only of spaces counts as non-empty
                // and is sent as typed.
                String email = login_email.getText().toString().trim();
                String password = login_password.getText().toString();

                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginUnity.this, "Введите e-mail и пароль!", Toast.LENGTH_SHORT).show();
                } else {
                    // Parameters go by position: e-mail, password, device model and OS release,
                    // matching params[0] to params[3] in doInBackground.
                    new LoginUnityTask().execute(email, password, Build.MODEL, Build.VERSION.RELEASE);
                }
            }
        });

        ImageView go_back = findViewById(R.id.go_back);
        go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUnity.this.finish();
            }
        });
    }

    private class LoginUnityTask extends AsyncTask<String, Void, String> { // ДАННЫЕ ВХОДА ОТПРАВЛЯЮТСЯ НА СЕРВЕР
        @Override
        protected String doInBackground(String... params) {
            String email = params[0];
            String password = params[1];
            String model = params[2];
            String os = params[3];
            StringBuilder response = new StringBuilder();

            try {
                URL url = new URL(server + "/система/модули/свободная_оценка/api.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);

                // URLEncoder turns the leading space into '+', so release "13" is sent as
                // os=Android+13, which a form decoder reads as "Android 13".
                String postData = "login_unity=y&" +
                        "email=" + URLEncoder.encode(email, "UTF-8") + "&" +
                        "password=" + URLEncoder.encode(password, "UTF-8") + "&" +
                        "model=" + URLEncoder.encode(model, "UTF-8") + "&" +
                        "os=Android" + URLEncoder.encode(" " + os, "UTF-8");

                OutputStream out = connection.getOutputStream();
                out.write(postData.getBytes());
                out.flush();
                out.close();

                // On any status other than 200 the body is not read and an empty string is
                // returned, which then fails JSON parsing in onPostExecute and shows the
                // data-processing toast rather than the network one.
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
                // Any failure to connect, write or read returns null, which onPostExecute reports
                // as a network error.
                return null;
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(s);
                    // getBoolean throws if "error" is absent or not a boolean, so a reply without
                    // it ends in the catch below.
                    if (jsonResponse.getBoolean("error")) {
                        error_bar.setText(jsonResponse.getString("message"));
                    } else {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        SharedPreferences sharedPref = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // The token sits at the top level of the reply, while nickname and avatar
                        // come from its "data" object; if any of the three is missing, the
                        // exception skips apply() and nothing is saved.
                        editor.putString("token", jsonResponse.getString("token"));
                        editor.putString("nickname", data.getString("nickname"));
                        editor.putString("avatar", data.getString("avatar"));
                        editor.apply();

                        Intent result = new Intent();
                        result.putExtra("report", "success");
                        // The caller receives RESULT_OK plus report=success; setResult has to come
                        // before finish() for the result to be delivered.
                        setResult(RESULT_OK, result);
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(LoginUnity.this, "Ошибка обработки данных", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LoginUnity.this, "Ошибка сети", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

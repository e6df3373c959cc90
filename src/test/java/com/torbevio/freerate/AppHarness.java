/*
 * Shared base for the Robolectric tests. Before each test it starts an ApiServer, points the app
 * at it through the freerate.server system property, makes AsyncTask work run on the calling
 * thread and registers Picasso's provider; after each test it stops the server and clears the
 * property. Helpers sign in over HTTP, post raw forms, fetch bytes, read the app's "user_data"
 * preferences and pull text or visibility from views. AsyncTask results are still posted to the
 * main looper, so tests call idle() after building an activity or clicking to let onPostExecute
 * run.
 */
package com.torbevio.freerate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.torbevio.freerate.server.ApiServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test against a fresh api.php stand-in, with AsyncTasks run where they are started. */
public abstract class AppHarness {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        // LoginUnity and historyActivity read this property when they are constructed, so it has
        // to be set before any activity is built in the test.
        System.setProperty("freerate.server", server.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android creates the providers of the manifest; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.torbevio.freerate.com.squareup.picasso");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("freerate.server");
    }

    /** Signs in as a "Unity" account of the stand-in and saves the token as the app does. */
    protected String signIn(String email, String password) throws Exception {
        // The e-mail is URL-encoded but the password is inserted raw, so test passwords must avoid
        // characters such as &, = or +.
        String token = new JSONObject(post("login_unity=y&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + password + "&model=test&os=test")).getString("token");
        // commit() writes synchronously, so the token is in place before the next activity reads
        // it.
        prefs().edit().putString("token", token).commit();
        return token;
    }

    protected String post(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/система/модули/свободная_оценка/api.php").openConnection();
        // Setting doOutput makes HttpURLConnection send a POST; getInputStream throws an
        // IOException for error statuses, so a failed call surfaces as a test exception.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

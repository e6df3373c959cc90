/*
 * Drives MainActivity and LoginUnity against the test server to check which controls show when
 * signed in or out, and each way of getting there. The cases are a saved token checked at start,
 * Google and Unity sign-in results, a rejected token, a non-JSON reply, a missing Google account,
 * empty or wrong credentials, signing out from the menu and opening the about screen. The
 * signed-in and signed-out states are each recognised by the same four views.
 */
package com.torbevio.freerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    /**
     * setup() runs create, start and resume; idle() then lets queued AsyncTask results reach the
     * views before the test asserts.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Signed out means both sign-in buttons are visible and the scanner button and bottom menu are
     * gone; assertSignedIn checks the exact opposite.
     */
    private static void assertSignedOut(Activity activity) {
        assertEquals(View.VISIBLE, shown(activity, R.id.authorization_google));
        assertEquals(View.VISIBLE, shown(activity, R.id.authorization_unity));
        assertEquals(View.GONE, shown(activity, R.id.main_button_scaner));
        assertEquals(View.GONE, shown(activity, R.id.main_bottom_menu));
    }

    private static void assertSignedIn(Activity activity) {
        assertEquals(View.GONE, shown(activity, R.id.authorization_google));
        assertEquals(View.GONE, shown(activity, R.id.authorization_unity));
        assertEquals(View.VISIBLE, shown(activity, R.id.main_button_scaner));
        assertEquals(View.VISIBLE, shown(activity, R.id.main_bottom_menu));
    }

    @Test
    public void firstStartShowsOnlyTheSignInButtons() {
        assertSignedOut(start());
    }

    @Test
    public void savedTokenIsCheckedAndFillsTheMainScreen() throws Exception {
        // Signing in first leaves a valid token in preferences, so start() sees a saved session.
        signIn("anna@example.org", "anna-secret");
        MainActivity activity = start();

        assertSignedIn(activity);
        // The expected texts come from the test server's data for this account; the nickname is
        // also expected to be written into preferences.
        assertEquals("Сервис работает в тестовом режиме", text(activity, R.id.display_tech_mess));
        assertEquals("Товаров в базе: 2", text(activity, R.id.display_products));
        assertEquals("Отзывов в базе: 3", text(activity, R.id.display_reviews));
        assertEquals("Анна", prefs().getString("nickname", ""));
    }

    @Test
    public void tokenTheServerDoesNotKnowOrCannotCheckShowsTheSignInButtons() {
        prefs().edit().putString("token", "expired").commit();
        assertSignedOut(start());

        // A reply that is not JSON (here the 404 of a wrong path) is no check either.
        System.setProperty("freerate.server", server.url() + "/moved");
        assertSignedOut(start());
    }

    @Test
    public void googleSignInSavesTheTokenAndOpensTheMainScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.authorization_google).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // The extras mimic what the Google sign-in screen returns; the test expects a token to be
        // saved and the name extra to become the nickname.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("email", "gleb@example.org").putExtra("name", "Глеб").putExtra("id", "g-1"));
        idle();

        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("Глеб", prefs().getString("nickname", ""));
        assertSignedIn(activity);
    }

    @Test
    public void googleResultWithoutAnAccountFails() {
        MainActivity activity = start();
        activity.findViewById(R.id.authorization_google).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // An empty result intent with RESULT_OK carries no account and must end in the error toast
        // with the screen still signed out.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();

        assertEquals("Вход завершился неудачей! Ошибка 2", ShadowToast.getTextOfLatestToast());
        assertSignedOut(activity);
    }

    /**
     * The request intent is handed back through a one-element array, so the test can later return
     * LoginUnity's result to MainActivity with it.
     */
    private static LoginUnity openLoginUnity(MainActivity activity, Intent[] request) {
        activity.findViewById(R.id.authorization_unity).performClick();
        request[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginUnity.class.getName(), request[0].getComponent().getClassName());
        return Robolectric.buildActivity(LoginUnity.class, request[0]).setup().get();
    }

    private static void typeAndLogin(LoginUnity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // idle() lets LoginUnity's onPostExecute run before the caller checks finishing state,
        // toasts and the error bar.
        idle();
    }

    @Test
    public void unitySignInReturnsSuccessToTheMainScreen() {
        MainActivity activity = start();
        Intent[] request = new Intent[1];
        LoginUnity login = openLoginUnity(activity, request);

        typeAndLogin(login, "vera@example.org", "vera-secret");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(prefs().getString("token", "").isEmpty());
        // receiveResult delivers LoginUnity's result intent, carrying report=success, back to the
        // activity that started it.
        shadowOf(activity).receiveResult(request[0], Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertSignedIn(activity);
    }

    @Test
    public void unitySignInShowsTheServerErrorAndSendsNothingWhenAFieldIsEmpty() {
        LoginUnity login = openLoginUnity(start(), new Intent[1]);

        // An empty password is stopped before any request: only the toast appears and the error
        // bar stays blank.
        typeAndLogin(login, "vera@example.org", "");
        assertEquals("Введите e-mail и пароль!", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(login, R.id.display_error));

        // A wrong password reaches the server, whose message lands in the error bar while the
        // screen stays open and no token is stored.
        typeAndLogin(login, "vera@example.org", "wrong");
        assertEquals("Неверный e-mail или пароль", text(login, R.id.display_error));
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void signOutFromTheMenuRemovesTheToken() throws Exception {
        signIn("anna@example.org", "anna-secret");
        MainActivity activity = start();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));

        // contains() is checked rather than an empty value, so signing out must remove the key,
        // not blank it.
        assertFalse(prefs().contains("token"));
        assertSignedOut(activity);
    }

    @Test
    public void aboutOpensFromTheMenuAndTheBottomMenu() throws Exception {
        signIn("anna@example.org", "anna-secret");
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.main_button_about).performClick();
        Intent fromBottom = shadowOf(activity).getNextStartedActivity();
        assertEquals(aboutActivity.class.getName(), fromMenu.getComponent().getClassName());
        assertEquals(aboutActivity.class.getName(), fromBottom.getComponent().getClassName());

        aboutActivity about = Robolectric.buildActivity(aboutActivity.class, fromBottom).setup().get();
        // The version label reflects the versionName the test build reports through the package
        // manager.
        assertEquals("Версия: 1.0", text(about, R.id.display_version));
        assertEquals(about.getString(R.string.about_text), text(about, R.id.display_about));
        about.findViewById(R.id.go_back).performClick();
        assertTrue(about.isFinishing());
    }
}

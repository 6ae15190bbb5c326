/*
 * Drives the launcher, login, the screen list, opening a screen and logout through Robolectric
 * activity controllers. These run against a stub BI server that reads a temporary copy of the data
 * file, and against FixedServer instances for canned answers. Requests run off the main thread, so
 * tests poll with waitFor; the cookie cache singleton links the screens, so tests seed it or read
 * it directly. logIn is the shared path: it fills the form, waits for login's intent back to main,
 * delivers that intent to the same main and waits for the two seeded rows.
 */
package com.daldador.fbitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldador.fbitv.http.HttpConnection;
import com.daldador.fbitv.utils.CookieUtils;
import com.daldador.fbitv.web.WebBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;

import stubs.BiServer;

/** Login, the screen list, opening a screen and logging out, against the stub BI server on a free port. */
public class LoginAndScreensTest extends AppTestCase {

    private Path data;
    private BiServer stub;
    private String address;

    @Before
    public void startStub() throws Exception {
        // Each test works on its own temporary copy, so rows appended in one test leave the
        // checked-in file and the other tests untouched.
        data = Files.createTempFile("bi-data", ".txt");
        Files.copy(Paths.get("stubs/bi-data.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        stub = new BiServer(0, data);
        address = "127.0.0.1:" + stub.port();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static CookieUtils cache() {
        return CookieUtils.getInstance();
    }

    /** The launcher with no token opens login; returns the login screen, with main stopped behind it. */
    private LoginActivity openLogin(ActivityController<MainActivity> main) {
        // A new MainActivity with no token cached starts LoginActivity. That intent is replayed in
        // a new controller, with main stopped first, as it would be while login is in front.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private static void fill(LoginActivity login, String ip, String name, String password) {
        ((EditText) login.findViewById(R.id.ip)).setText(ip);
        ((EditText) login.findViewById(R.id.username)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /** Logs in through the login screen and brings main back as singleTask does; returns main. */
    private MainActivity logIn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = openLogin(main);
        fill(login, address, "admin", "admin123");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // newIntent hands login's intent to the same main instance, as singleTask does, and
        // restart, start and resume bring main back to the foreground.
        main.newIntent(shadowOf(login).getNextStartedActivity()).restart().start().resume();
        // The seeded data file holds two screens, so a count of 2 means the list request has
        // finished.
        waitFor(() -> list(main.get()).getCount() == 2);
        return main.get();
    }

    /** The showing progress dialog's message, once it has the window focus that a device gives it. */
    private static String progressMessage() {
        // getLatestDialog returns the dialog shown most recently, so this helper must run right
        // after the action that shows the progress dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.onWindowFocusChanged(true);
        return ((TextView) dialog.findViewById(R.id.tvProgressDialogMsG)).getText().toString();
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    private static String row(MainActivity main, int position, int id) {
        ListView list = list(main);
        // getView with no recycled view inflates a fresh row from the adapter, so row text can be
        // read even before the ListView lays the row out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void logInFromCachedFormCachesTokenAndBringsMainBack() throws Exception {
        // With url, name and password cached before main starts, login fills its form from the
        // cache; the url is stored here without a scheme.
        cache().setCache("url", address);
        cache().setCache("name", "admin");
        cache().setCache("password", "admin123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = openLogin(main);
        // tvid is set only after login has opened, so the end of the test can show that coming
        // back from login does not reopen this cached screen.
        cache().setCache("tvid", "101");
        assertEquals(address, ((EditText) login.findViewById(R.id.ip)).getText().toString());
        assertEquals("admin", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("admin123", ((EditText) login.findViewById(R.id.password)).getText().toString());

        login.findViewById(R.id.button).performClick();
        assertEquals("登录中...", progressMessage());
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The dialog is hidden by the time login starts main, so the wait for the intent also
        // covers closing the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Login asks main to refresh its list and not to reboot; the default of true in the second
        // check makes a missing extra fail.
        assertTrue(back.getBooleanExtra(MainActivity.KEY_NEED_REFRESH, false));
        assertFalse(back.getBooleanExtra(MainActivity.KEY_REBOOT, true));
        assertEquals("http://" + address, cache().getCache("url"));
        assertEquals(32, cache().getCache("token").length());

        // Back from login: the list loads and the cached screen does not reopen.
        main.newIntent(back).restart().start().resume();
        waitFor(() -> list(main.get()).getCount() == 2);
        assertEquals("销售监控", row(main.get(), 0, R.id.name));
        assertEquals("2026-11-30 09:15:00", row(main.get(), 0, R.id.date));
        // A null here means main started nothing, so the cached tvid did not reopen a screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsToastAndSendNothing() throws Exception {
        // This server answers with a token, so a request sent by mistake would log in; headers
        // stays null only if no request reached it.
        FixedServer server = new FixedServer(200, "{\"token\":\"t\"}");
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup());
        // Each row leaves exactly one field empty and gives the toast expected for that field.
        String[][] cases = {{"", "u", "p", "ip不能为空!"}, {server.address(), "", "p", "用户名不能为空!"},
                {server.address(), "u", "", "密码不能为空!"}};
        for (String[] c : cases) {
            fill(login, c[0], c[1], c[2]);
            login.findViewById(R.id.button).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // The pause gives any wrongly started request time to reach the server before headers is
        // checked.
        Thread.sleep(300);
        assertNull(server.headers);
        server.stop();
    }

    @Test
    public void enterOnPasswordSendsTheFormWithMobileLoginType() throws Exception {
        FixedServer server = new FixedServer(200, "{}");
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup());
        fill(login, server.address(), "admin", "pw 1");
        // Releasing Enter on the password field submits the form, as the button does.
        login.findViewById(R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("mobile_app", server.headers.getFirst("login-type"));
        // With no token cached, the Authorization header is sent empty. The form body is
        // URL-encoded, so the space in the password arrives as +.
        assertEquals("", server.headers.getFirst("Authorization"));
        assertTrue(server.body.contains("username=admin") && server.body.contains("password=pw+1"));
        // 200 without a token
        assertEquals("登录失败!", ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    @Test
    public void failedLoginsToastWhy() throws Exception {
        LoginActivity login = openLogin(Robolectric.buildActivity(MainActivity.class).setup());
        // A wrong password against the stub gives a toast that differs from the generic failure
        // text checked next.
        fill(login, address, "admin", "wrong");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

        // A 200 answer whose body is not JSON falls back to the generic failure toast.
        FixedServer html = new FixedServer(200, "<html>");
        fill(login, html.address(), "admin", "admin123");
        login.findViewById(R.id.button).performClick();
        // shownToastCount counts every toast shown in the test, so a count of 2 means this
        // attempt's toast has arrived.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("登录失败!", ShadowToast.getTextOfLatestToast());
        html.stop();

        // no server at the address: the error text (status -1)
        stub.stop();
        fill(login, address, "admin", "admin123");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        // The toast text is passed as the assertion message, so a failure shows the actual error
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        // None of the three attempts stored a token.
        assertNull(cache().getCache("token"));
    }

    @Test
    public void refreshLoadsTheListAgain() throws Exception {
        MainActivity main = logIn();
        // The appended tab-separated row adds a third screen to the stub's data while main is
        // still open.
        Files.write(data, "screen\t103\tadmin\t1\t2026-12-17 10:00:00\t新屏\n".getBytes("UTF-8"),
                StandardOpenOption.APPEND);
        main.findViewById(R.id.titleRefresh).performClick();
        assertEquals("加载中...", progressMessage());
        waitFor(() -> list(main).getCount() == 3);
        assertEquals("新屏", row(main, 2, R.id.name));
        // The progress dialog is closed once the reloaded list is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingARowOpensItsScreenFullScreen() throws Exception {
        MainActivity main = logIn();
        String token = cache().getCache("token");
        // Screen 101 opens under /bi/monitorAnimate and 102 under /chart/ma, each with the token
        // as a query parameter; the two rows come from the seeded data.
        String[] urls = {"http://" + address + "/bi/monitorAnimate/101?token=" + token,
                "http://" + address + "/chart/ma/102?token=" + token};
        for (int i = 0; i < 2; i++) {
            list(main).performItemClick(null, i, i);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebBrowserActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], web.getStringExtra(WebBrowserActivity.KEY_URL));
            assertTrue(web.getBooleanExtra(WebBrowserActivity.KEY_FULLSCREEN, false));
            // Opening a screen caches its id and version; a later fresh start uses them to reopen
            // that screen.
            assertEquals(String.valueOf(101 + i), cache().getCache("tvid"));
            assertEquals(String.valueOf(i + 1), cache().getCache("tvversion"));
        }
    }

    @Test
    public void freshStartReopensTheLastScreen() throws Exception {
        // Opening row 1 caches screen 102. A new MainActivity, with the token still cached, then
        // starts WebBrowserActivity for that screen at once.
        list(logIn()).performItemClick(null, 1, 1);
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent web = shadowOf(fresh).getNextStartedActivity();
        assertEquals("http://" + address + "/chart/ma/102?token=" + cache().getCache("token"),
                web.getStringExtra(WebBrowserActivity.KEY_URL));
    }

    @Test
    public void logOutClearsTokenAndShowsLogin() throws Exception {
        MainActivity main = logIn();
        list(main).performItemClick(null, 0, 0);
        // This drains the web screen's intent, so the next intent read is the one that logout
        // starts.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.titleLogout).performClick();
        // Logout leaves the token as an empty string, and hasLogin treats that as logged out.
        assertEquals("", cache().getCache("token"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A fresh start after it opens login only, not the cached screen.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void tokenTheServerNoLongerKnowsOpensLogin() throws Exception {
        MainActivity main = logIn();
        // A new stub on the same port and data did not issue the old token, so the refresh is
        // rejected; main is expected to clear the token and open login.
        int port = stub.port();
        stub.stop();
        stub = new BiServer(port, data);
        main.findViewById(R.id.titleRefresh).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", cache().getCache("token"));
    }

    @Test
    public void unlicensedAnswerToastsAndSkipsTheListener() throws Exception {
        // The 555 answer is checked for its toast and for the request it was sent with. The
        // address is cached without a scheme.
        FixedServer server = new FixedServer(555, "{}");
        cache().setCache("url", server.address());
        cache().setCache("token", "abc");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.titleRefresh).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("产品未授权或授权已过期！", ShadowToast.getTextOfLatestToast());
        // The cached token is sent in the Authorization header, prefixed with "token ".
        assertEquals("token abc", server.headers.getFirst("Authorization"));
        // The progress dialog is still showing, which means nothing closed it after the 555
        // answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.stop();
    }

    @Test
    public void getParamsJoinTheQueryTheUrlAlreadyHas() throws Exception {
        FixedServer server = new FixedServer(200, "{}");
        Map<String, String> params = Collections.singletonMap("b", "2 3");
        // The GET params are URL-encoded and appended with & after the query the URL already has,
        // so the space becomes + and a=1 stays first.
        new HttpConnection("http://" + server.address() + "/x?a=1", params, HttpConnection.HttpMethod.GET, null).sendRequest();
        assertEquals("a=1&b=2+3", server.uri.getRawQuery());
        server.stop();
    }

    @Test
    public void unreadableListToastsLoadFailure() throws Exception {
        FixedServer server = new FixedServer(200, "not json");
        // Here the cached url includes the scheme. With a token cached, main requests the list as
        // soon as it starts, with no click.
        cache().setCache("url", "http://" + server.address());
        cache().setCache("token", "abc");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("加载失败!", ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    @Test
    public void backOnTheListAsksForASecondPress() throws Exception {
        MainActivity main = logIn();
        // A single Back press only shows a toast, and the activity stays open.
        main.onBackPressed();
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}

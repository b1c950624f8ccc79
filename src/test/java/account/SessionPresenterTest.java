/*
 * Drives the login presenters against a local BackendServer started through Session, and records
 * what their views receive in the shown, errors and hidden lists. Each test attaches an anonymous
 * view and starts a request. It then blocks in Session.await until a list reaches the expected
 * size, because replies arrive asynchronously. The assertions check the request paths the server
 * logged, and the token and user kept in the VipManager singleton, which the presenters both read
 * and write.
 */
package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.mvp.model.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import server.BackendServer;
import testutil.Session;
import views.DeviceLoginView;
import views.HomeView;
import views.QuickLoginView;

@RunWith(RobolectricTestRunner.class)
public class SessionPresenterTest {

    /**
     * Users passed to onUserLoaded, in arrival order; the size also counts completed user fetches.
     */
    private final List<UserBean> shown = new ArrayList<>();
    /**
     * Every view in a test appends here, so await conditions count failures across all presenters.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> hidden = new ArrayList<>();

    /**
     * Each call gives a new presenter and a new HomeView, both feeding the shared lists.
     */
    private DeviceSessionPresenter homePresenter() {
        DeviceSessionPresenter presenter = new DeviceSessionPresenter();
        presenter.attachView(new HomeView() {
            @Override
            public void onUserLoaded(UserBean userBean) {
                shown.add(userBean);
            }

            @Override
            public void hideLoading() {
                hidden.add("home");
            }

            @Override
            public void showError(String message) {
                errors.add(message);
            }
        });
        return presenter;
    }

    /** Home tab without a token: device login, device report, user info; with the token: user info only. */
    @Test
    public void homeResumeLogsInOnceThenFetchesUser() {
        BackendServer server = Session.server();
        DeviceSessionPresenter presenter = homePresenter();
        // The empty token is the precondition that sends loginByDevice through the device login
        // first.
        assertEquals("", VipManager.getInstance().getToken());
        presenter.loginByDevice();
        Session.await(() -> shown.size() == 1);
        // Three requests in this order: device login, device report, then user info.
        assertEquals(Arrays.asList("api/user/visitorlogin", "api/user/saveTerminalInfo", "api/user/baseMsg"), server.paths());
        String token = VipManager.getInstance().getToken();
        assertEquals(server.user(token).get("idcode"), shown.get(0).getIdcode());

        // Second fetch, with the token now set: exactly one more path is logged, at index 3, and
        // the token does not change.
        presenter.fetchUserInfo();
        Session.await(() -> shown.size() == 2);
        assertEquals(4, server.paths().size());
        assertEquals("api/user/baseMsg", server.paths().get(3));
        assertEquals(token, VipManager.getInstance().getToken());
    }

    /** With the backend gone, each device login hides its loading and shows the failure. */
    @Test
    public void unreachableBackendEndsDeviceLoginWithError() {
        // Stopped before any presenter is made, so every request fails to connect; each failure
        // message names the loopback host the server listened on.
        Session.server().stop();
        homePresenter().loginByDevice();
        QuickLoginPresenter quick = new QuickLoginPresenter();
        quick.attachView(new QuickLoginView() {
            public void onUserLoaded(UserBean userBean) {
            }

            public void hideLoading() {
                hidden.add("quick");
            }

            public void showError(String message) {
                errors.add(message);
            }
        });
        quick.loginByDevice();
        DeviceLoginPresenter device = new DeviceLoginPresenter();
        device.attachView(new DeviceLoginView() {
            public void hideLoading() {
                hidden.add("device");
            }

            public void showError(String message) {
                errors.add(message);
            }
        });
        device.loginByDevice();
        // Three presenters each report one error and one hideLoading; the tag strings in hidden
        // count the latter.
        Session.await(() -> errors.size() == 3);
        assertEquals(3, hidden.size());
        for (String message : errors) assertTrue(message, message.contains("127.0.0.1"));
    }

    @Test
    public void deviceLoginStoresUserAndReportsDevice() {
        // signIn leaves a token and user in VipManager; the server's records for that token are
        // compared with them.
        Session.signIn();
        String token = VipManager.getInstance().getToken();
        BackendServer server = Session.server();
        assertEquals(server.user(token).get("idcode"), VipManager.getInstance().getUser().getIdcode());
        Map<String, Object> report = server.deviceReport(token);
        assertNotNull(report);
        assertEquals("android", report.get("os"));
        // The invite code kept locally equals the user's idcode.
        assertEquals(VipManager.getInstance().getUser().getIdcode(), VipManager.getInstance().getInviteCode());
    }

    @Test
    public void unknownTokenRunsOnUnauthorizedAndShowsServerMessage() {
        Session.server();
        // A user whose token the server does not know; the failure clears the token to the empty
        // string and the user to null.
        VipManager.getInstance().setUser(new Gson().fromJson("{\"token\":\"stale\",\"idcode\":\"1\"}", UserBean.class));
        homePresenter().fetchUserInfo();
        Session.await(() -> !errors.isEmpty());
        assertEquals("登录已失效，请重新登录", errors.get(0));
        assertEquals("", VipManager.getInstance().getToken());
        assertEquals(null, VipManager.getInstance().getUser());
    }

    @Test
    public void nonSuccessStatusReachesShowError() {
        Session.server();
        SmsLoginPresenter presenter = new SmsLoginPresenter();
        presenter.attachView(new views.SmsLoginView() {
            public void showLoading(String message) {
            }

            public void hideLoading() {
            }

            public void showError(String message) {
                errors.add(message);
            }

            public void onLoginSuccess() {
                throw new AssertionError();
            }
        });
        // A five-digit number is refused by the server; the request is still sent, and the message
        // of the non-success reply reaches showError, while a call to onLoginSuccess would fail
        // the test.
        presenter.sendSmsCode("12345");
        Session.await(() -> !errors.isEmpty());
        assertEquals("请输入正确的手机号", errors.get(0));
        assertTrue(Session.server().paths().contains("api/user/sendMobileCode"));
    }
}

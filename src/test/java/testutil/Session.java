/*
 * Keeps one backend server per application instance and drives the app's own login presenters
 * against it, so tests begin from a real signed-in state. server() starts a new server whenever
 * MintsApplication's context changes, so no test reuses a server from an earlier test. signIn and
 * signInAsMember build on server() and return only after await sees what the app stored. await is
 * the shared wait loop, and every helper here blocks on it.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.seltalia.wisdomclean.MintsApplication;
import com.seltalia.wisdomclean.manager.VipManager;
import com.seltalia.wisdomclean.mvp.model.UserBean;

import java.util.function.BooleanSupplier;

import account.DeviceLoginPresenter;
import account.QuickLoginPresenter;
import server.BackendServer;
import views.DeviceLoginView;
import views.QuickLoginView;

/**
 * Test helper around the backend stand-in. Call server() (or signIn()) before building an activity, so the
 * app's ApiService is made against the stand-in. Each test (each new application) gets a fresh server.
 */
public final class Session {

    private static BackendServer server;
    /**
     * The application context the current server was started for; comparing it by identity is how
     * a new test application is detected.
     */
    private static Object serverApp;

    private Session() {
    }

    public static BackendServer server() {
        if (server == null || serverApp != MintsApplication.getContext()) {
            // The previous test's server is stopped before the next one starts, so it does not
            // keep running.
            if (server != null) server.stop();
            server = BackendServer.start();
            serverApp = MintsApplication.getContext();
        }
        return server;
    }

    /** Device login through the app's own presenter; the token ends up in VipManager. */
    public static void signIn() {
        BackendServer backend = server();
        // The count is taken first, so the wait below needs a new terminal-info report from this
        // sign-in, not one from earlier.
        int reports = count(backend, "api/user/saveTerminalInfo");
        DeviceLoginPresenter presenter = new DeviceLoginPresenter();
        presenter.attachView(new DeviceLoginView() {
            @Override
            public void hideLoading() {
            }

            @Override
            public void showError(String message) {
                // Throwing here surfaces a login error at once, rather than as a 30 s timeout in
                // await.
                throw new AssertionError("device login failed: " + message);
            }
        });
        presenter.loginByDevice();
        // Waits for both the token and the terminal report, so no request from this sign-in is
        // still pending when the test goes on.
        await(() -> !TextUtils.isEmpty(VipManager.getInstance().getToken())
                && count(backend, "api/user/saveTerminalInfo") > reports);
        presenter.detachView();
    }

    /** signIn(), then the stand-in makes the user a (monthly, auto-renewing) member and the app reloads the user. */
    public static void signInAsMember() {
        signIn();
        server().makeMember(VipManager.getInstance().getToken(), false);
        QuickLoginPresenter presenter = new QuickLoginPresenter();
        presenter.attachView(new QuickLoginView() {
            @Override
            public void onUserLoaded(UserBean userBean) {
            }
        });
        // Reloads the user so that VipManager picks up the membership the server has just granted;
        // await then polls isVip.
        presenter.fetchUserInfo();
        await(() -> VipManager.getInstance().isVip());
        presenter.detachView();
    }

    /** Idles the main looper until the condition holds (fails after ~30 s). */
    public static void await(BooleanSupplier condition) {
        // Wall-clock deadline; with 10 ms sleeps the loop checks the condition roughly 3000 times
        // at most.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Idling before each check runs posted main-thread work, such as presenter callbacks,
            // which may change the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int count(BackendServer backend, String path) {
        int n = 0;
        // Counts repeats, because paths() can list the same path once for each request made to it.
        for (String p : backend.paths()) if (p.equals(path)) n++;
        return n;
    }
}

/*
 * Tests of the start and account screens, each launching the app itself, since some need no
 * account and others close and relaunch it. A new StubServer starts before each test and stops
 * after it; a4 replaces it within the test to make the saved token unknown. The checks compare the
 * top screen's class and the current user in AccountDatastore, so they see both where the app
 * landed and who it signed in.
 */
package com.melvodor.nakamap.jobs;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.nakamap.AppDriver;
import com.melvodor.nakamap.activity.password.InvalidTokenAlertActivity;
import com.melvodor.nakamap.activity.profile.SignupProfileEditActivity;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.activity.splash.LoginActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.SignOutUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs A1-A5: the start and the accounts, from the launcher, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Reassigned by a4 within its test, so tearDown stops whichever server is current.
     */
    private StubServer mServer;
    /**
     * JUnit builds a new test instance per method, so each test gets a new AppDriver, which is not
     * started until the test starts it.
     */
    private final AppDriver mApp = new AppDriver();

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void a1_startWithoutAccountShowsLogin() throws Exception {
        mApp.start();
        assertEquals(LoginActivity.class, mApp.top().getClass());
        assertTrue(mApp.texts().contains("Sign up with mail"));
    }

    @Test
    public void a2_signUpWithMail() throws Exception {
        // The form step fills in mail and password on the mail sign-up screen, and the app then
        // asks for a profile name.
        mApp.start().steps("tap Sign up with mail", "form mail=alice@example.com password=secret");
        assertEquals(SignupProfileEditActivity.class, mApp.top().getClass());
        mApp.steps("type lobi_signup_profile_name Alice", "tap Done");
        assertEquals(RootActivity.class, mApp.top().getClass());
        assertEquals("Alice", AccountDatastore.getCurrentUser().getName());
    }

    @Test
    public void a3_signInAgainAfterSignOut() throws Exception {
        mApp.start().signUp("Alice");
        // Closing and starting again keeps the saved account on the device.
        mApp.close();
        mApp.start(); // a second launch goes straight to the tabs
        assertEquals(RootActivity.class, mApp.top().getClass());

        SignOutUtils.signOutAndRestart(mApp.top());
        mApp.settle();
        assertEquals(LoginActivity.class, mApp.top().getClass());
        mApp.steps("tap With Facebook"); // the sign-in stand-in answers "cancelled"
        assertEquals(LoginActivity.class, mApp.top().getClass());
        // Signs in with the mail and password that the signUp in this test is expected to have
        // registered.
        mApp.steps("tap Sign in with mail", "form mail=alice@example.com password=secret");
        assertEquals(RootActivity.class, mApp.top().getClass());
        assertEquals("Alice", AccountDatastore.getCurrentUser().getName());
    }

    @Test
    public void a4_invalidTokenLeadsToLogin() throws Exception {
        mApp.start().signUp("Alice");
        mApp.close();
        mServer.stop();
        mServer = StubServer.start(); // a server that knows no token
        // The saved account is still on the device, so this start tries its token and lands on the
        // alert instead of the tabs.
        mApp.start();
        assertEquals(InvalidTokenAlertActivity.class, mApp.top().getClass());
        mApp.steps("tap OK");
        assertEquals(LoginActivity.class, mApp.top().getClass());
    }

    @Test
    public void a5_switchAccount() throws Exception {
        mApp.start().signUp("Bob");
        // Bob's account is left on the device, signed out, and Alice then signs up from the login
        // screen.
        SignOutUtils.signOutAndRestart(mApp.top());
        mApp.settle();
        mApp.signUp("Alice");
        // Logs in as Bob with his mail while Alice is signed in, so both accounts stay on the
        // device.
        mApp.steps("tap lobi_user_account_view_switch", "tap Log in with another account");
        mApp.steps("tap Mail address",
                "form mail=bob@example.com password=secret");
        assertEquals(RootActivity.class, mApp.top().getClass());
        assertEquals("Bob", AccountDatastore.getCurrentUser().getName());

        mApp.steps("tap lobi_user_account_view_switch"); // the phone's accounts: Bob, and Alice signed in before
        // The texts are matched as one block, so the order of the lines matters as well as their
        // presence.
        assertTrue(mApp.texts().contains("Log in with another account\nBob\nAlice\n"));
        mApp.steps("tap Alice");
        assertEquals(RootActivity.class, mApp.top().getClass());
        assertEquals("Alice", AccountDatastore.getCurrentUser().getName());
        assertTrue(mApp.texts().contains("Alice"));

        PathRouter.startPath("/account_list"); // as the general settings open it for more than one account
        mApp.settle();
        // Signs Alice's account out from its settings, so Bob becomes the current user.
        mApp.steps("tap Alice", "tap lobi_account_settings_sign_out");
        assertEquals(RootActivity.class, mApp.top().getClass()); // Bob stays signed in
        assertEquals("Bob", AccountDatastore.getCurrentUser().getName());
        mApp.steps("tap lobi_user_account_view_switch");
        // After the sign-out, Alice is gone from the account switcher.
        assertFalse(mApp.texts().contains("Alice"));
    }
}

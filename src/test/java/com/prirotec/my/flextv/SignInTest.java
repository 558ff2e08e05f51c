/*
 * Works the start screens with remote keys: the login form, the profile picker and profile menu,
 * Back from a page, and the focus colour setting. Results are read from the drawn text, from
 * ProfileStore and from the flextv preferences. A failed login stays on the form with a message
 * and saves no profile, while a successful one saves or updates a profile, so profile counts and
 * fields are checked after each sign-in.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Start, sign-in, profiles, navigation and settings, through MainActivity and the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class SignInTest {
    private TvDriver tv;

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void signingInFromTheFormReachesHomeWithTheCatalogAndMakesTheMasterUser() throws Exception {
        // With no saved profiles, the app opens on the login form.
        tv = new TvDriver().start();
        assertTrue(tv.screen().contains("Sign in"));
        tv.home();
        String screen = tv.screen();
        assertTrue(screen.contains("Today’s Top Picks For You"));
        assertTrue(screen.contains("Popular Series"));
        // The first sign-in creates exactly one profile, carrying the username that was typed.
        List<ProfileStore.Profile> profiles = new ProfileStore(tv.activity).loadProfiles();
        assertEquals(1, profiles.size());
        assertEquals("Master user", profiles.get(0).name);
        assertEquals("demo", profiles.get(0).username);
    }

    @Test
    public void aRefusedSignInStaysOnTheFormWithItsMessage() throws Exception {
        tv = new TvDriver().start();
        // An empty password gets the fill-in message.
        tv.signIn("demo", "");
        tv.waitForScreen("Enter your username and password.");

        // The password from the soft keyboard this time.
        tv.keys(KeyEvent.KEYCODE_DPAD_UP);
        // Text committed through the canvas's input connection reaches the focused password field,
        // as a soft keyboard would send it.
        tv.canvasView().onCreateInputConnection(new EditorInfo()).commitText("wrong", 1);
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.waitForScreen("Wrong username or password.");

        // The form comes back filled in, its first field focused.
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 4; i++) tv.keys(KeyEvent.KEYCODE_DEL);
        tv.type("lapsed");
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 5; i++) tv.keys(KeyEvent.KEYCODE_DEL);
        tv.type("lapsed123");
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // A disabled account is refused like a wrong password and saves no profile.
        tv.waitForScreen("This account is Disabled.");
        assertTrue(new ProfileStore(tv.activity).loadProfiles().isEmpty());

        tv.portal.stop();
        // With the portal stopped, three DOWNs reach the sign-in button from the first field, and
        // the request fails to connect.
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        tv.waitForScreen("Could not reach the server. Check its address.");
        assertTrue(tv.screen().contains("Sign in"));
    }

    @Test
    public void aSavedProfileSignsInWithItsLoginAndProfilesCanBeAddedAndSwitched() throws Exception {
        ProfileStore store = new ProfileStore(RuntimeEnvironment.getApplication());
        // The profile is created with a placeholder server, then pointed at the running portal
        // before saving so its login goes there.
        ProfileStore.Profile kids = store.createProfile("Kids", "demo", "demo123", "placeholder");
        TvDriver driver = new TvDriver();
        kids.server = driver.portal.address();
        store.saveProfile(kids);
        tv = driver.start();
        // A saved profile makes the app open on the picker instead of the form.
        assertTrue(tv.screen().contains("Who's watching?"));
        assertTrue(tv.screen().contains("Kids"));

        // ENTER on Kids signs in with its stored login, with no form.
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.waitForScreen("Today’s Top Picks For You");

        // The profile button opens the menu; Switch Profiles, then Add profile with a new login.
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Kids"));
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Who's watching?"));
        // The card to the right of Kids opens the form for a new profile.
        tv.keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Add profile"));
        tv.home();
        List<ProfileStore.Profile> profiles = store.loadProfiles();
        assertEquals(2, profiles.size());
        // The new profile is added after Kids with a numbered default name.
        assertEquals("Profile 2", profiles.get(1).name);
    }

    @Test
    public void aProfileWhoseLoginFailsOpensTheFormFilledIn() throws Exception {
        ProfileStore store = new ProfileStore(RuntimeEnvironment.getApplication());
        TvDriver driver = new TvDriver();
        // A stale password makes the picker's sign-in fail and fall back to the form holding the
        // saved login.
        store.saveProfile(store.createProfile("Guest", "demo", "stale", driver.portal.address()));
        tv = driver.start();
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        tv.waitForScreen("Wrong username or password.");
        assertTrue(tv.screen().contains("demo"));

        // Two DOWNs reach the password field from the first field; five DELs erase stale.
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 5; i++) tv.keys(KeyEvent.KEYCODE_DEL);
        tv.type("demo123");
        tv.keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.waitForScreen("Today’s Top Picks For You");
        // The successful retry rewrites the stored profile's password.
        assertEquals("demo123", store.loadProfiles().get(0).password);
    }

    @Test
    public void backMovesToTheBarThenHomeThenFinishes() throws Exception {
        tv = new TvDriver().start().home();
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Recently Added"));
        // The first BACK moves focus to the bar and the second returns to Home; two more finish
        // the activity.
        tv.keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(tv.screen().contains("Today’s Top Picks For You"));
        assertFalse(tv.activity.isFinishing());
        tv.keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        assertTrue(tv.activity.isFinishing());
    }

    @Test
    public void enterOnFocusColorCyclesTheStoredColour() throws Exception {
        tv = new TvDriver().start().home();
        // The profile button's menu, its second choice: Settings.
        tv.keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(tv.screen().contains("Focus color"));
        assertTrue(tv.screen().contains("Red"));
        // ENTER cycles the focus colour from Red, stored as 0, to Blue at 1.
        tv.keys(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(1, TvDriver.prefs().getInt("setting_focus_color", 0));
        assertTrue(tv.screen().contains("Blue"));
        assertTrue(tv.screen().contains("Active"));
    }
}

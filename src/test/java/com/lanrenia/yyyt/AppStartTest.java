package com.lanrenia.yyyt;

import static org.junit.Assert.assertSame;

import com.lanrenia.yyyt.activity.ActivityLogin;
import com.lanrenia.yyyt.activity.ActvityWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's Application, then the launcher screen, then the screens it starts.
 * Also the README's start command (-Dyyyt.server points it at a running server replacement).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoSavedLoginTheAppReachesTheLoginScreen() {
        Phone phone = new Phone().launch();
        System.out.println("server: " + Phone.server());
        assertSame(MyApplication.getInstance(), RuntimeEnvironment.getApplication());
        phone.waitForScreen(ActvityWelcome.class);
        System.out.println("screen: " + phone.describe());
        phone.waitForScreen(ActivityLogin.class);
        System.out.println("screen: " + phone.describe());
    }
}

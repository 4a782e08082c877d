package jp.elvevio.tofusushi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.FakePlayStore;

/**
 * The start, left out of the plain test run: mvn -q test -Dtest=StartApp
 * Does the host's part: the store's billing service bound and the cameras present, then Android
 * launches AppActivity. The game's native side prints each call it receives; this prints what the
 * app reports.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppActivity activity = Host.start(new FakePlayStore(Host.CATALOGUE));

        System.out.println("platform: " + activity.getPlatform());
        System.out.println("OS: " + activity.getOs());
        System.out.println("version: " + activity.getAppVersion());
    }
}

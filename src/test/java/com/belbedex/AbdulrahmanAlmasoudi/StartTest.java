/*
 * Checks that the manifest's launcher intent names the list activity. It then checks that, once
 * that activity is launched and settled, its action bar title reads "Podcast".
 */
package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.prepareApp();
    }

    @Test
    public void launcherOpensTheListScreenWithItsTitle() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Podcast_1580493829_92059439d0.class.getName(), launch.getComponent().getClassName());

        Podcast_1580493829_92059439d0 list = AppTestSupport.launchList().get();
        // Runs pending services and main-looper work from the launch, so it is done before the
        // title is read.
        ServiceHost.settle();

        assertEquals("Podcast", list.getSupportActionBar().getTitle().toString());
    }
}

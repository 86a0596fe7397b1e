package com.example.modulex5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrobex.tbsfile.App;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.Answers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class APPAplicationTest {
    private static boolean downloadFinishLogged() {
        // The SDK's download result shows up only as a "QbSdk" log starting with
        // "onDownloadFinish".
        return ShadowLog.getLogsForTag("QbSdk").stream().anyMatch(log -> log.msg.startsWith("onDownloadFinish"));
    }

    @Test
    public void appStartInitialisesX5AndItsListenerGetsTheDownloadResult() throws Exception {
        // Robolectric creates the manifest's application class, so its start has already run once.
        assertTrue(RuntimeEnvironment.getApplication() instanceof APPAplication);
        // The progress is static, so an earlier start's report is waited out and cleared first.
        assertTrue(Answers.runUntil(APPAplicationTest::downloadFinishLogged));
        APPAplication.x5LoadProgress = 0;
        RuntimeEnvironment.getApplication().onCreate();
        // No X5 core can be downloaded here: the SDK reports the failed download to the listener.
        assertTrue(Answers.runUntil(() -> APPAplication.x5LoadProgress != 0));
    }

    @Test
    public void theEngineDelegateRegistersItsOwnListener() throws Exception {
        assertTrue(Answers.runUntil(APPAplicationTest::downloadFinishLogged));
        APPAplication.x5LoadProgress = 0;
        // Dropping earlier logs makes the wait below see only this start's download report.
        ShadowLog.clear();
        new App().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        // Order matters: the delegate registers last, so its listener is the one that receives the
        // result.
        new X5Delegate().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
        assertTrue(Answers.runUntil(APPAplicationTest::downloadFinishLogged));
        // The delegate's listener replaced the application's, which would have kept the progress.
        assertEquals(0, APPAplication.x5LoadProgress);
    }
}

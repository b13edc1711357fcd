/*
 * Checks PalmID's per-app singleton. Before createInstance, instance returns a PalmIdStub.
 * createInstance makes a PalmIdSdk that instance then returns. A second createInstance with
 * another appid returns that same object.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.palm.PalmIdSdk;
import app.palm.PalmIdStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PalmIDTest {

    @Test
    public void createInstanceGivesTheAppOneSdk() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PalmID.instance(app) instanceof PalmIdStub);
        PalmID sdk = PalmID.createInstance(app, new PalmAuthParam.Builder().setAppid("app1").build());
        assertTrue(sdk instanceof PalmIdSdk);
        assertSame(sdk, PalmID.instance(app));
        assertSame(sdk, PalmID.createInstance(app, new PalmAuthParam.Builder().setAppid("app2").build()));
    }
}

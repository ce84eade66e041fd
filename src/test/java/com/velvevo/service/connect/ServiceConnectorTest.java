/*
 * Checks that ServiceConnector.bind returns false when the service connection never arrives within
 * its wait. The connector is built for LoadService with ILoadClient.Stub as the expected type.
 * Because the test runs on the main thread, the connection could only be delivered after bind
 * returns, so the bind can only fail.
 */
package com.velvevo.service.connect;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.velvevo.updater.service.ILoadClient;
import com.velvevo.updater.service.LoadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {
    @Test
    public void aBindWhoseServiceDoesNotArriveReportsFailure() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnector<ILoadClient.Stub> connector = new ServiceConnector<>(app, new Intent(app, LoadService.class), ILoadClient.Stub.class);
        // Bound on the main thread, the connection cannot arrive during the wait; the interrupt
        // ends the wait at once instead of after 10 s.
        Thread.currentThread().interrupt();
        assertFalse(connector.bind());
    }
}

/*
 * Checks the push registration round trip and message handling of GCMIntentService. Starting
 * StartActivity with an empty GCM_register_id starts the registration service. Delivering a
 * registration intent publishes the id in that static field. A later start restores the id without
 * registering again, so the id is kept somewhere besides the field. A message intent becomes a
 * notification whose content intent opens StartActivity.
 */
package com.ixvalio.cookrecipe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    /**
     * Builds the service, runs onCreate, then hands it the intent as delivery would, all on the
     * calling thread.
     */
    private static void deliver(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void registrationIdIsPublishedAndFoundOnTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        StartActivity.GCM_register_id = "";
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        assertEquals("", StartActivity.GCM_register_id);

        deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", StartActivity.GCM_register_id);

        // Clearing the static field before the second start shows that the id comes back from
        // storage, not from memory.
        StartActivity.GCM_register_id = "";
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("reg-42", StartActivity.GCM_register_id);
        assertNull("no new registration", shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushMessageBecomesANotificationOpeningTheGame() {
        deliver(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", "New recipe!"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification belongs to this message; the test reads its text and the
        // intent it opens.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New recipe!", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
    }
}

/*
 * Static entry points into the notification SDK: every public method first calls
 * getComponentOrFail to look up the component registered in MetrixInternals, then reads or writes
 * shared singletons obtained from the *_Provider objects. The sound, enable and listener methods
 * pass an error message so a missing component is logged, and then make the provider call anyway.
 * The in-app, initialization and message methods pass null and return a fallback value instead. A
 * received FCM message goes from the RemoteMessage overload into the Map overload and then to the
 * FCM handler, while work that needs a fully started core is queued through waitForPostInit.
 */
package ir.dorravo.notification;

import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import ir.dorravo.internal.ExecutorsKt;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.notification.di.Context_Provider;
import ir.dorravo.notification.di.CoreLifecycle_Provider;
import ir.dorravo.notification.inapp.InAppMessageControllerFactory_Provider;
import ir.dorravo.notification.inapp.InAppMessageHandler_Provider;
import ir.dorravo.notification.internal.NotificationException;
import ir.dorravo.notification.messaging.fcm.FcmHandlerImpl_Provider;
import ir.dorravo.notification.push.MetrixNotificationListener;
import ir.dorravo.notification.push.NotificationSettings_Provider;
import ir.dorravo.notification.push.e0;
import ir.dorravo.notification.utils.NotificationKt;

import java.util.Map;

import kotlin.Unit;

/**
 * Metrix Notification SDK.
 * Contains methods related to
 * notification features of the app and handling of fcm messages
 */
public class MetrixNotification {

    /**
     * Creates the default notification channel on Android O and above.
     */
    public static void createNotificationDefaultChannel() {
        // Notification channels exist only from API 26 (O), so on older versions this returns
        // before any component lookup or context access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        getComponentOrFail("Create notification default channel failed");
        NotificationKt.createDefaultNotificationChannel(Context_Provider.INSTANCE.get());
    }

    /**
     * Disables custom sound for push messages received by the app.
     */
    public static void disableCustomSound() {
        getComponentOrFail("Disabling custom sound failed");
        NotificationSettings_Provider.INSTANCE.get().a(false);
    }

    /**
     * Disables notifications.
     */
    public static void disableNotifications() {
        getComponentOrFail("Disabling notification failed");
        e0 settings = NotificationSettings_Provider.INSTANCE.get();
        // Writes FALSE through the same setValue call and key, e0.f[0], that isNotificationEnable
        // reads with getValue, so the enable and disable methods and the getter stay paired on one
        // stored value.
        settings.b.setValue(settings, e0.f[0], Boolean.FALSE);
    }

    /**
     * Enables custom sound for push messages received by the app.
     */
    public static void enableCustomSound() {
        getComponentOrFail("Enabling custom sound failed");
        NotificationSettings_Provider.INSTANCE.get().a(true);
    }

    /**
     * Enables notifications.
     */
    public static void enableNotifications() {
        getComponentOrFail("Enabling notification failed");
        e0 settings = NotificationSettings_Provider.INSTANCE.get();
        settings.b.setValue(settings, e0.f[0], Boolean.TRUE);
    }

    private static ir.dorravo.notification.di.b getComponentOrFail(String errorMessage) {
        ir.dorravo.notification.di.b component = MetrixInternals.INSTANCE.getComponent(ir.dorravo.notification.di.b.class);
        // A null or empty message turns off logging, which lets the callers with their own
        // fallback look up the component quietly: getComponentOrFail(null) with no component
        // returns null and logs nothing.
        if (component == null && errorMessage != null && !errorMessage.isEmpty()) {
            Log.e("MetrixNotification", errorMessage, new NotificationException("Unable to obtain the metrix notification component. " +
                    "This probably means initialization has failed."));
        }
        // Null means the lookup failed; the settings methods ignore this result and only the
        // fallback methods branch on it.
        return component;
    }

    /**
     * Returns custom sound status.
     */
    public static boolean isCustomSoundEnable() {
        getComponentOrFail("Getting notification sound status failed");
        return NotificationSettings_Provider.INSTANCE.get().a();
    }

    /**
     * Returns the pause status of in-app messages.
     */
    public static boolean isInAppMessagingPaused() {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        // With no component, in-app messaging is reported as paused (true).
        if (component == null)
            return true;
        return InAppMessageControllerFactory_Provider.INSTANCE.get().a().o;
    }

    /**
     * Returns Metrix core initialization status.
     */
    public static boolean isInitialized() {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        // With no component this reports false; otherwise it reports true only once the core
        // lifecycle has finished post-initialization.
        if (component == null)
            return false;
        return CoreLifecycle_Provider.INSTANCE.get().isPostInitComplete();
    }

    /**
     * Returns notification status.
     */
    public static boolean isNotificationEnable() {
        getComponentOrFail("Getting notification status failed");
        e0 settings = NotificationSettings_Provider.INSTANCE.get();
        return (Boolean) settings.b.getValue(settings, e0.f[0]);
    }

    /**
     * Loads in-app messages.
     */
    public static void loadInAppMessages() {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        if (component == null)
            return;
        ir.dorravo.notification.inapp.i handler = InAppMessageHandler_Provider.INSTANCE.get();
        // Loading is handed to the lifecycle to run after post-init completes, so calling this
        // early defers the work rather than dropping it.
        handler.b.waitForPostInit(new ir.dorravo.notification.inapp.h(handler));
    }

    /**
     * Processes message data.
     */
    public static boolean onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The Map overload sees only the data payload, so the message id is copied into that map
        // under "google.message_id" first; this modifies the map returned by getData.
        data.put("google.message_id", message.getMessageId());
        return onMessageReceived(data);
    }

    /**
     * Pauses or resumes in-app messages.
     */
    public static void pauseInAppMessages(boolean pause) {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        if (component == null)
            return;
        // The value passed is the negation of pause: pauseInAppMessages(true) calls a(false).
        InAppMessageControllerFactory_Provider.INSTANCE.get().a().a(!pause);
    }

    /**
     * Sets initialization complete listener.
     */
    public static void setInitializationCompleteListener(Runnable runnable) {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        if (component == null)
            return;
        // The runnable waits for post-init and is then posted to the UI executor, so it runs on
        // the UI thread even when post-init finishes elsewhere; both lambdas return Unit.INSTANCE
        // to satisfy the Kotlin function types.
        CoreLifecycle_Provider.INSTANCE.get().waitForPostInit(() -> {
            ExecutorsKt.uiExecutor(() -> {
                runnable.run();
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Sets the notification listener.
     */
    public static void setNotificationListener(MetrixNotificationListener listener) {
        getComponentOrFail("Setting notification listener failed");
        // Only one listener is stored: each call replaces the previous one, and the value is
        // assigned as given.
        NotificationSettings_Provider.INSTANCE.get().e = listener;
    }

    /**
     * Processes message data.
     */
    public static boolean onMessageReceived(Map<String, String> data) {
        ir.dorravo.notification.di.b component = getComponentOrFail(null);
        // Without a component the handler is never called and the message is reported as not
        // handled (false).
        if (component == null)
            return false;
        return FcmHandlerImpl_Provider.INSTANCE.get().onMessageReceived(data);
    }
}

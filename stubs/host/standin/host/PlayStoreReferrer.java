/*
 * Stand-in for the Play Store's install-referrer service (package com.android.vending), which the
 * real com.android.installreferrer client binds to. With a referrer string the Play Store is
 * installed on the Robolectric device and its service answers that string; with none it is absent
 * (the client then reports SERVICE_UNAVAILABLE).
 *
 * The client resolves and binds the service inside App.onCreate, and Robolectric fixes what a bind
 * connects to when bindService is called. So install(...) has to run before that: AppShadow (a
 * global shadow, robolectric.properties) calls it at the start of every Application.onCreate with
 * the referrer the run sets (-Dstandin.referrer=...). A later install(...) with the same
 * application does nothing more.
 *
 * A Play Store that is slow to answer (-Dstandin.referrer.delay=MS) connects its service only MS
 * after the bind (SlowStore, a global shadow); with more than 5000 the app's referrer timeout runs.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

public final class PlayStoreReferrer {
    static final String PACKAGE = "com.android.vending";
    static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private PlayStoreReferrer() {
    }

    /** Installs the Play Store answering referrer, or leaves it absent when referrer is null. */
    public static void install(Application app, String referrer) {
        if (referrer == null || isInstalled(app)) return;
        PackageInfo store = new PackageInfo();
        store.packageName = PACKAGE;
        store.versionCode = 83_000_000; // the client needs 80837300 or later
        store.setLongVersionCode(store.versionCode);
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = SERVICE;
        service.exported = true;
        service.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName component = new ComponentName(PACKAGE, SERVICE);
        long installed = 0;
        try {
            installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(component), component, new Service(referrer, installed));
        System.out.println("[standin] Play Store install referrer: " + referrer);
    }

    private static boolean isInstalled(Application app) {
        try {
            app.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The referrer service's binder: answers the install's referrer details. */
    static final class Service extends IGetInstallReferrerService.Stub {
        private final String referrer;
        private final long installBeginSeconds;

        Service(String referrer, long installBeginSeconds) {
            this.referrer = referrer;
            this.installBeginSeconds = installBeginSeconds;
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle details = new Bundle();
            details.putString("install_referrer", referrer);
            details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
            return details;
        }
    }

    /** Binds to the Play Store's referrer service only after the run's delay. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SlowStore extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            long delay = Long.getLong("standin.referrer.delay", 0);
            if (delay <= 0 || !ACTION.equals(service.getAction())) return super.bindService(service, connection, flags);
            new Handler(Looper.getMainLooper()).postDelayed(() -> super.bindService(service, connection, flags), delay);
            return true;
        }
    }

    /**
     * Puts the Play Store in place before the application's own onCreate code runs, gives the
     * device the ANDROID_ID that every phone has (Robolectric's has none) and the language and
     * country that the run sets (-Dstandin.locale=zh-rCN).
     */
    @Implements(Application.class)
    public static class AppShadow extends ShadowApplication {
        @RealObject
        private Application real;

        @Implementation
        protected void onCreate() {
            if (Settings.Secure.getString(real.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
                Settings.Secure.putString(real.getContentResolver(), Settings.Secure.ANDROID_ID,
                        Long.toHexString(new java.util.Random().nextLong() | Long.MIN_VALUE));
            }
            String locale = System.getProperty("standin.locale");
            if (locale != null) RuntimeEnvironment.setQualifiers("+" + locale);
            install(real, System.getProperty("standin.referrer"));
        }
    }
}

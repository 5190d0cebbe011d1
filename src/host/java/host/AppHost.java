package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import standin.host.PlayStoreReferrer;
import standin.host.VpnDevice;

/**
 * The program start: Robolectric plays the phone. It boots the manifest's application and launcher
 * activity, then reads commands on standard input and prints what the screen shows after each.
 * It does the host's part only (starting the activities and services the app asks for, the system's
 * VPN consent answer, network changes, VPN revocation); the app's own classes do the work.
 *
 * <pre>
 * click ID          click the view with that id name (in the open dialog, else on the screen)
 * type ID TEXT      type TEXT into the view with that id name (as click)
 * texts             list the texts of the screen and of the open dialog
 * shot FILE.png     save a screenshot of the top window (the open dialog, else the screen)
 * wait MS           let MS milliseconds pass (the app's threads and timers run)
 * back              press back
 * result ok|cancel  answer the activity the app started for a result (e.g. the VPN consent)
 * notifs            show the notifications' texts
 * network off|on    take the network away or give it back
 * revoke            the system revokes the VPN
 * traffic TEXT      an app on the phone sends TEXT through the VPN to an echo server on the
 *                   internet (played by this host) and shows the answer
 * home              leave the app for the home screen (the top screen is paused and stopped)
 * return            come back to the app (the top screen is started and resumed)
 * restart           finish the main screen and open it again (as from the launcher icon)
 * quit              end
 * </pre>
 */
public class AppHost {
  public static void main(String[] args) {
    Result r = new JUnitCore().run(Session.class);
    r.getFailures().forEach(f -> System.err.println("FAILURE: " + f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Session {
    Application app;
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Map<ComponentName, Service> services = new HashMap<>();
    Intent pendingForResult;

    @Test
    public void run() throws Exception {
      app = RuntimeEnvironment.getApplication();
      // From now on, binding to the app's own services creates them and calls onBind, as the
      // system does (the Play Store's referrer service, bound in App.onCreate, is a stand-in binder).
      System.setProperty("robolectric.bindRealServices", "true");
      app.getApplicationInfo().nativeLibraryDir = System.getProperty("host.dir") + "/native";
      PlayStoreReferrer.install(app, System.getProperty("standin.referrer"));
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      open(launch);
      settle();
      System.out.println("READY");
      show();
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        String[] a = line.trim().split("\\s+", 3);
        if (a[0].isEmpty()) continue;
        try {
          if (!command(a)) {
            System.out.println("BYE");
            return;
          }
        } catch (Throwable t) {
          System.out.println("ERR " + t);
        }
        show();
      }
    }

    boolean command(String[] a) throws Exception {
      switch (a[0]) {
        case "click": {
          View v = find(a[1]);
          if (v != null) System.out.println("clicked " + a[1] + " " + v.performClick());
          settle();
          break;
        }
        case "type": {
          View v = find(a[1]);
          if (v instanceof TextView) ((TextView) v).setText(a.length > 2 ? a[2] : "");
          settle();
          break;
        }
        case "texts":
          break;
        case "shot": {
          View d = roots().get(0);
          Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
          d.draw(new Canvas(b));
          try (FileOutputStream o = new FileOutputStream(a[1])) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
          }
          System.out.println("shot " + a[1] + " " + b.getWidth() + "x" + b.getHeight());
          break;
        }
        case "wait":
          for (long t = 0, ms = Long.parseLong(a[1]); t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
          }
          break;
        case "back": {
          if (roots().size() > 1) {
            ShadowDialog.getLatestDialog().onBackPressed();
            settle();
            break;
          }
          Activity screen = top().get();
          screen.onBackPressed();
          settle();
          // What the system does when the app leaves back to it: it finishes the screen, or at
          // the task's root, sends the task to the background.
          if (top() != null && top().get() == screen && !screen.isFinishing()) {
            if (stack.size() > 1) screen.finishAfterTransition();
            else top().pause().stop();
            settle();
          }
          break;
        }
        case "result": {
          if (pendingForResult == null) {
            System.out.println("ERR nothing asks for a result");
            break;
          }
          boolean ok = "ok".equals(a[1]);
          // The VPN consent dialog is the system's; once given, VpnService.prepare() answers null.
          if (ok && pendingForResult.getComponent() == null) ShadowVpnService.setPrepareResult(null);
          shadowOf(top().get()).receiveResult(pendingForResult, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
          pendingForResult = null;
          settle();
          break;
        }
        case "notifs":
          for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
          break;
        case "network": {
          ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
          boolean on = "on".equals(a[1]);
          NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
              : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
              on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
          shadowOf(cm).setActiveNetworkInfo(info);
          android.net.Network net = cm.getActiveNetwork();
          for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (on) cb.onAvailable(net); else cb.onLost(net);
          }
          settle();
          break;
        }
        case "traffic": {
          java.util.concurrent.CompletableFuture<byte[]> reply = new java.util.concurrent.CompletableFuture<>();
          Thread r = new Thread(() -> {
            try {
              reply.complete(VpnDevice.receive());
            } catch (Exception e) {
              reply.completeExceptionally(e);
            }
          });
          r.setDaemon(true);
          r.start();
          VpnDevice.send(40000, "127.0.0.1", echoPort(), (a.length > 1 ? line(a, 1) : "").getBytes());
          for (int i = 0; i < 100 && !reply.isDone(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
          }
          System.out.println(reply.isDone() ? "reply: " + new String(reply.get()) : "no reply");
          settle();
          break;
        }
        case "revoke":
          for (Service s : services.values()) if (s instanceof VpnService) ((VpnService) s).onRevoke();
          settle();
          break;
        case "home":
          top().pause().stop();
          settle();
          break;
        case "return":
          top().restart().resume();
          settle();
          break;
        case "restart": {
          ActivityController<? extends Activity> main = stack.peekLast();
          while (!stack.isEmpty()) close(stack.pop());
          open(new Intent(main.getIntent()));
          settle();
          break;
        }
        case "quit":
          return false;
        default:
          System.out.println("ERR unknown " + a[0]);
      }
      return true;
    }

    static String line(String[] a, int from) {
      return String.join(" ", java.util.Arrays.copyOfRange(a, from, a.length));
    }

    java.net.ServerSocket echo;

    /** A TCP echo server on the internet, for traffic. */
    int echoPort() throws Exception {
      if (echo == null) {
        echo = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
          while (true) {
            try (java.net.Socket c = echo.accept()) {
              byte[] b = new byte[4096];
              for (int n; (n = c.getInputStream().read(b)) > 0; ) c.getOutputStream().write(b, 0, n);
            } catch (Exception e) {
              return;
            }
          }
        });
        t.setDaemon(true);
        t.start();
      }
      return echo.getLocalPort();
    }

    View find(String idName) {
      int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
      if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
      View v = id == 0 ? null : roots().get(0).findViewById(id); // an open dialog covers the screen
      if (v != null) return v;
      System.out.println("ERR no view " + idName);
      return null;
    }

    ActivityController<? extends Activity> top() {
      return stack.peek();
    }

    @SuppressWarnings("unchecked")
    void open(Intent intent) throws Exception {
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      ActivityController<? extends Activity> prev = top();
      if (prev != null) prev.pause();
      ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
      stack.push(c);
      c.setup();
      if (prev != null) prev.stop();
    }

    void close(ActivityController<? extends Activity> c) {
      c.pause().stop().destroy();
    }

    /** The system's part: start what the app started, finish what it finished. */
    void pump() throws Exception {
      for (boolean more = true; more; ) {
        more = false;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; more = true) startService(i);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
          more = true;
          ComponentName cn = next.getComponent();
          if (cn != null && app.getPackageName().equals(cn.getPackageName())) {
            open(next);
          } else {
            System.out.println("intent to the system: " + next);
          }
        }
        // every start is listed here too, with request code -1 when it asks for no result
        ShadowActivity.IntentForResult started = top() == null ? null : shadowOf(top().get()).getNextStartedActivityForResult();
        Intent forResult = started == null || started.requestCode < 0 ? null : started.intent;
        if (forResult != null && forResult.getComponent() != null
            && app.getPackageName().equals(forResult.getComponent().getPackageName())) {
          more = true;
          open(forResult);
        } else if (forResult != null) {
          more = true;
          pendingForResult = forResult;
          System.out.println("asks for a result: " + forResult + " (answer with: result ok|cancel)");
        }
        while (top() != null && top().get().isFinishing()) {
          close(stack.pop());
          more = true;
          if (top() != null) top().restart().resume();
        }
      }
    }

    void startService(Intent i) throws Exception {
      ComponentName cn = i.getComponent();
      if (cn == null || !app.getPackageName().equals(cn.getPackageName())) return; // another app's
      Service s = services.get(cn);
      if (s == null) s = boundService(cn);
      if (s == null) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(cn.getClassName());
        s = Robolectric.buildService(c, i).create().get();
      }
      services.put(cn, s);
      s.onStartCommand(i, 0, 1);
    }

    /** The instance that Robolectric created when the app bound to the service, if any. */
    Service boundService(ComponentName cn) throws Exception {
      Object instr = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
      Object real = field(instr, "realBoundServices");
      Map<?, ?> records = (Map<?, ?>) field(real, "records");
      Object rec = records.get(cn);
      return rec == null ? null : (Service) field(rec, "service");
    }

    static Object field(Object o, String name) throws Exception {
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
        try {
          Field f = c.getDeclaredField(name);
          f.setAccessible(true);
          return f.get(o);
        } catch (NoSuchFieldException e) {
          // look in the superclass
        }
      }
      throw new NoSuchFieldException(name);
    }

    void settle() throws Exception {
      shadowOf(Looper.getMainLooper()).idle();
      pump();
    }

    List<View> roots() {
      List<View> r = new ArrayList<>();
      Dialog d = ShadowDialog.getLatestDialog();
      if (d != null && d.isShowing() && top() != null && owner(d.getContext()) == top().get())
        r.add(d.getWindow().getDecorView());
      if (top() != null) r.add(top().get().getWindow().getDecorView());
      return r;
    }

    /** The screen a dialog was opened on. */
    static Object owner(android.content.Context c) {
      while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
        c = ((android.content.ContextWrapper) c).getBaseContext();
      return c;
    }

    void show() {
      System.out.println("== " + (top() == null ? "no screen" : top().get().getClass().getSimpleName()));
      for (View root : roots()) dump(root);
      System.out.println("OK");
    }

    void dump(View v) {
      if (!v.isShown()) return;
      if (v instanceof TextView && ((TextView) v).getText().length() > 0)
        System.out.println("  [" + (v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "-") + "] "
            + ((TextView) v).getText());
      if (v instanceof ViewGroup)
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
  }
}

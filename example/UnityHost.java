/*
 * Runs every public method of the plugin once under Robolectric and prints each result, so its
 * behaviour can be seen without a Unity game. main checks that exactly five arguments were given
 * and stores them as system properties. It then runs play through JUnitCore and exits with 0 if
 * play passed, 1 if it failed and 2 on wrong usage. play publishes a freshly set-up activity in
 * UnityPlayer.currentActivity before its first plugin call, then prints one "call -> result" line
 * per method.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;

import com.calnenia.nativeutil.CMPNativeUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Unity game's part, with Robolectric as the Android device: sets UnityPlayer.currentActivity
 * and calls every public method of the plugin. Not a test; main runs it in Robolectric's sandbox.
 * Arguments: apk destFolder packageName clipboardText vibrateMs
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * The order matches the positional arguments, and the length is the exact count main requires;
     * each name becomes the suffix of the property "unityhost.<name>" that arg reads back.
     */
    private static final String[] NAMES = {"apk", "dest", "package", "text", "ms"};

    public static void main(String[] args) {
        // Any other count exits with status 2 before a property is set, so play never runs with a
        // missing argument.
        if (args.length != NAMES.length) {
            System.err.println("usage: UnityHost apk destFolder packageName clipboardText vibrateMs");
            System.exit(2);
        }
        // The sandbox loads this class anew, so the values go through system properties.
        for (int i = 0; i < NAMES.length; i++) {
            System.setProperty("unityhost." + NAMES[i], args[i]);
        }
        // Each failure's stack trace goes to standard error, and the exit status is 0 only if play
        // passed.
        Result result = JUnitCore.runClasses(UnityHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Gives null for a name main never set, which happens only if play is run by a test runner
     * rather than through main.
     */
    private static String arg(String name) {
        return System.getProperty("unityhost." + name);
    }

    private static void show(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        CMPNativeUtil util = CMPNativeUtil.getInstance();

        System.out.println("CopyAllFile(" + arg("apk") + ", " + arg("dest") + ")");
        util.CopyAllFile(arg("apk"), arg("dest"));
        show("GetDeviceLanguage()", util.GetDeviceLanguage());
        show("getISOLanguage()", util.getISOLanguage());
        show("getISOCountry()", util.getISOCountry());
        show("ApplicationDataPath()", util.ApplicationDataPath());
        show("TemporaryCachePath()", util.TemporaryCachePath());
        show("IsAppInstalled(" + arg("package") + ")", util.IsAppInstalled(arg("package")));
        show("IsKindleFire()", util.IsKindleFire());
        show("IsFromAmazonStore()", CMPNativeUtil.IsFromAmazonStore());
        show("IsAndroidTV()", util.IsAndroidTV());
        show("IsOpenGL2Enabled()", util.IsOpenGL2Enabled());
        show("GetSDKVersion()", util.GetSDKVersion());
        show("GetOSVersion()", util.GetOSVersion());

        // A vibrateMs that is not a number makes Long.valueOf throw here, failing the run after
        // the earlier results have already been printed.
        util.VibrateDevice(Long.valueOf(arg("ms")));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the duration that was requested, so this shows what
        // VibrateDevice passed on rather than any real vibration.
        show("VibrateDevice(" + arg("ms") + "), vibrating for ms", shadowOf(vibrator).getMilliseconds());

        util.copyToClipboard(arg("text"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // If copyToClipboard set no clip, getPrimaryClip gives null, and this line throws and
        // fails the run.
        show("copyToClipboard(" + arg("text") + "), clipboard holds", clipboard.getPrimaryClip().getItemAt(0).getText());
        show("IsHeteromorphismScreen()", util.IsHeteromorphismScreen());
    }
}

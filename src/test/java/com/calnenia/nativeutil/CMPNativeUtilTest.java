/*
 * Tests CMPNativeUtil under Robolectric, giving each test a fresh activity as
 * UnityPlayer.currentActivity and capturing System.out, so the progress messages printed by
 * UnityPlayer.UnitySendMessage can be compared as text. setUp also clears the plugin's private
 * static cache sAllowDisplayToCutout by reflection, so a notch answer from one test cannot leak
 * into the next. tearDown restores standard output and the default locale, because both are global
 * to the JVM. The copy tests build small zip files in a temporary folder and check the written
 * files, the messages sent, and that no file is left open. The remaining tests set Robolectric
 * shadows and check each query against them.
 */
package com.calnenia.nativeutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CMPNativeUtilTest {
    /**
     * Each expected progress line is this prefix followed by the value the plugin sends, for
     * example "1.0" after the first bundle.
     */
    private static final String PROGRESS = "UnitySendMessage AssetBundleControler.onUpdateSaveProgress ";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final CMPNativeUtil util = CMPNativeUtil.getInstance();
    /**
     * Collects everything the plugin prints while a test runs; stdout and locale are saved at
     * construction so tearDown can put them back.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private final Locale locale = Locale.getDefault();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Reset to null so each test computes the notch answer anew;
        // notchFromOppoFeatureIsKeptForTheProcess shows that, once set, the value outlives a
        // change of manufacturer.
        Field cached = CMPNativeUtil.class.getDeclaredField("sAllowDisplayToCutout");
        cached.setAccessible(true);
        cached.set(null, null);
        // Autoflush ensures the printed text is already in out when the assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        Locale.setDefault(locale);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes());
        zip.closeEntry();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Lists the canonical targets of this process's open file descriptors; it relies on
     * /proc/self/fd, and listFiles gives null where that directory does not exist, which would
     * throw here.
     */
    private static List<String> openFiles() throws Exception {
        List<String> paths = new ArrayList<>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            paths.add(fd.getCanonicalPath());
        }
        return paths;
    }

    @Test
    public void copyAllFileWritesOnlyBundlesAndReportsEachOne() throws Exception {
        File apk = tmp.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // A directory entry inside the bundle folder; the expected listing shows that nothing
            // is created for it.
            zip.putNextEntry(new ZipEntry("assets/internalBundles/Android/"));
            put(zip, "assets/internalBundles/Android/a.bundle", "first");
            put(zip, "assets/other.txt", "outside");
            put(zip, "assets/internalBundles/Android/b.bundle", "second");
        }
        File dest = new File(tmp.getRoot(), "dest");

        // The destination does not exist yet and is given with a trailing slash; the listing
        // afterwards shows that CopyAllFile creates it.
        util.CopyAllFile(apk.getPath(), dest.getPath() + "/");

        String[] names = dest.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.bundle", "b.bundle"}, names);
        assertEquals("first", read(new File(dest, "a.bundle")));
        assertEquals("second", read(new File(dest, "b.bundle")));
        // One message per copied bundle, carrying the running count as a float: 1.0 after
        // a.bundle, then 2.0 after b.bundle; other.txt outside the folder and the directory entry
        // are not counted.
        assertEquals(PROGRESS + "1.0\n" + PROGRESS + "2.0\n", out.toString());
        // The APK must be closed once the copy returns.
        assertFalse(openFiles().contains(apk.getCanonicalPath()));
    }

    @Test
    public void copyAllFileClosesItsFilesWhenAnEntryIsCorrupt() throws Exception {
        File apk = tmp.newFile("game.apk");
        String name = "assets/internalBundles/Android/a.bundle";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            put(zip, name, "first");
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        // 30 is the fixed size of a ZIP local file header, so, with no extra field, this index is
        // the first byte of the entry's compressed data.
        bytes[30 + name.length()] = (byte) 0xFF; // an invalid deflate block type
        Files.write(apk.toPath(), bytes);
        File dest = new File(tmp.getRoot(), "dest");

        // Inflating the corrupt entry fails; the test requires that no exception escapes, that
        // both the APK and the half-written bundle are closed, and that no progress is sent.
        util.CopyAllFile(apk.getPath(), dest.getPath() + "/");

        List<String> open = openFiles();
        assertFalse(open.contains(apk.getCanonicalPath()));
        assertFalse(open.contains(new File(dest, "a.bundle").getCanonicalPath()));
        assertEquals("", out.toString());
    }

    @Test
    public void copyAllFileFromMissingApkWritesAndSendsNothing() {
        File dest = new File(tmp.getRoot(), "dest");
        // A missing APK throws nothing out of CopyAllFile, creates no destination and sends no
        // message.
        util.CopyAllFile(new File(tmp.getRoot(), "none.apk").getPath(), dest.getPath() + "/");
        assertFalse(dest.exists());
        assertEquals("", out.toString());
    }

    @Test
    public void languageAndCountryAreThreeLetterCodes() {
        // fr_FR gives the three-letter ISO codes: "fra" for the language and "FRA" for the
        // country.
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fra", util.GetDeviceLanguage());
        assertEquals("fra", util.getISOLanguage());
        assertEquals("FRA", util.getISOCountry());

        // With an empty language, GetDeviceLanguage gives "" rather than failing.
        Locale.setDefault(new Locale("", "FR"));
        assertEquals("", util.GetDeviceLanguage());
    }

    @Test
    public void storagePathsAreTheAppsDirectories() {
        assertEquals(activity.getFilesDir().getPath(), util.ApplicationDataPath());
        // TemporaryCachePath is the app's external files directory, not a cache directory.
        assertEquals(activity.getExternalFilesDir(null).getPath(), util.TemporaryCachePath());
    }

    @Test
    public void appIsInstalledWhenThePackageManagerKnowsIt() {
        assertTrue(util.IsAppInstalled(activity.getPackageName()));
        assertFalse(util.IsAppInstalled("com.example.absent"));
    }

    @Test
    public void kindleFireNeedsAmazonAndAKindleModel() {
        // Both conditions are needed: a KF model code and a model naming Kindle pass, "Fire TV"
        // fails, and KFTT fails on a Samsung device.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        assertTrue(util.IsKindleFire());
        ShadowBuild.setModel("Kindle Fire");
        assertTrue(util.IsKindleFire());
        ShadowBuild.setModel("Fire TV");
        assertFalse(util.IsKindleFire());
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("KFTT");
        assertFalse(util.IsKindleFire());
    }

    @Test
    public void amazonStoreIsTheVeneziaInstallerInAnyCase() {
        PackageManager pm = activity.getPackageManager();
        // With no installer recorded for the app's package, the answer is false.
        assertFalse(CMPNativeUtil.IsFromAmazonStore());
        pm.setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
        assertTrue(CMPNativeUtil.IsFromAmazonStore());
        // The mixed-case name still passes, so the installer is compared without regard to case.
        pm.setInstallerPackageName(activity.getPackageName(), "COM.Amazon.Venezia");
        assertTrue(CMPNativeUtil.IsFromAmazonStore());
        pm.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertFalse(CMPNativeUtil.IsFromAmazonStore());
    }

    @Test
    public void androidTvIsTheTelevisionModeType() {
        UiModeManager uiMode = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        assertFalse(util.IsAndroidTV());
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(util.IsAndroidTV());
    }

    @Test
    public void openGl2NeedsGlEsVersionTwoOrMore() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
        // 16 bits: 0x20000 is 2.0 and 0x10001 is 1.1.
        info.reqGlEsVersion = 0x20000;
        shadowOf(am).setDeviceConfigurationInfo(info);
        assertTrue(util.IsOpenGL2Enabled());
        // This changes the object after it was handed to the shadow, so the assertion relies on
        // the shadow keeping this same ConfigurationInfo.
        info.reqGlEsVersion = 0x10001;
        assertFalse(util.IsOpenGL2Enabled());
    }

    @Test
    public void osVersionIsTheApiLevelAndRelease() {
        // GetSDKVersion gives the API level, so this passes only when Robolectric runs at level
        // 35.
        assertEquals(35, util.GetSDKVersion());
        assertEquals(Build.VERSION.RELEASE, util.GetOSVersion());
    }

    @Test
    public void vibrateRunsForTheGivenTimeAndCatchesNull() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        util.VibrateDevice(250L);
        assertEquals(250L, shadowOf(vibrator).getMilliseconds());
        // A null duration must not throw out of VibrateDevice.
        util.VibrateDevice(null);
    }

    @Test
    public void copyToClipboardSetsThePrimaryClip() {
        util.copyToClipboard("hello");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void notchFromOppoFeatureIsKeptForTheProcess() {
        ShadowBuild.setManufacturer("OPPO");
        // On an OPPO device, this system feature marks a notched screen.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(util.IsHeteromorphismScreen());
        // The answer stays true after the manufacturer changes, because the first result is cached
        // for the process in sAllowDisplayToCutout, which setUp clears between tests.
        ShadowBuild.setManufacturer("Google");
        assertTrue(util.IsHeteromorphismScreen());
    }

    @Test
    public void notchFromMiuiPropertyOnXiaomi() {
        ShadowBuild.setManufacturer("Xiaomi");
        // On a Xiaomi device, ro.miui.notch set to "1" marks a notched screen.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertTrue(util.IsHeteromorphismScreen());
    }

    @Test
    public void noNotchOnAnotherMaker() {
        ShadowBuild.setManufacturer("Google");
        // With both makers' signals present, a Google device still gives false, so each signal
        // counts only on its own maker.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertFalse(util.IsHeteromorphismScreen());
    }
}

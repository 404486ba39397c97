/*
 * Wraps Android device and platform queries as instance methods on one singleton that Unity
 * scripts call through getInstance. Most methods reach the system through the current Unity
 * activity's application context. The context is looked up again on every call, so callers need an
 * activity to exist first. The bundle copy streams matching entries out of a package archive and
 * reports progress back to a Unity object. The screen-cutout check tries four
 * manufacturer-specific probes in order and caches the first answer in a static field for the rest
 * of the process.
 */
package com.calnenia.nativeutil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class CMPNativeUtil {

    /**
     * Created eagerly when the class loads, so the constructor's log line appears once, before any
     * caller reaches getInstance.
     */
    private static final CMPNativeUtil Instance = new CMPNativeUtil();
    /**
     * Null means no check has run yet. After IsHeteromorphismScreen succeeds once, it holds the
     * cached result.
     */
    private static Boolean sAllowDisplayToCutout;
    private  static String TAG = "CMPNativeUtil";

    public static CMPNativeUtil getInstance() {
        return Instance;
    }

    private CMPNativeUtil() {
        // Exist to defeat instantiation.
        Log.i(TAG, "Native Class Created");
    }

    /**
     * Resolves through UnityPlayer.currentActivity on every call, so this depends on whatever
     * activity Unity currently reports.
     */
    private static Context aContext()
    {
        return UnityPlayer.currentActivity.getApplicationContext();
    }

    private static Activity aActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public void CopyAllFile(String apkFile, String destFolder) {
        // Try-with-resources closes the archive even if copying stops partway through.
        try (JarFile jf = new JarFile(apkFile)) {
            Enumeration<JarEntry> sourceZipEntries = jf.entries();

            File destFolderToCheck = new File(destFolder);
            // mkdir creates only the last path segment, so the parent folders of destFolder must
            // already exist.
            destFolderToCheck.mkdir();

            int countTotal = 0;
            String selectStringPattern = "assets/internalBundles/Android/";

            while (sourceZipEntries.hasMoreElements()){
                ZipEntry currentElement = sourceZipEntries.nextElement();
                // Selects only file entries whose name contains the prefix; directory entries are
                // skipped.
                if (currentElement.getName().contains(selectStringPattern) && !currentElement.isDirectory()){
                    // The output path is destFolder joined directly to the entry name with the
                    // prefix removed. For example, destFolder "/data/x/" and entry
                    // "assets/internalBundles/Android/ui.bundle" give "/data/x/ui.bundle", so
                    // destFolder needs its trailing separator. Each existing file is overwritten,
                    // not appended to.
                    try (InputStream is = jf.getInputStream(currentElement);
                         BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFolder + currentElement.getName().replace(selectStringPattern,""), false))) {
                        byte[] buffer = new byte[1024];

                        int read = 0;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((read = is.read(buffer)) > 0) {
                            bos.write(buffer, 0, read);
                        }
                    }
                    countTotal += 1;

                    // Sends the running count after each file as a float string, so the third file
                    // sends "3.0". Any IOException ends the whole loop, and files already written
                    // stay in place.
                    UnityPlayer.UnitySendMessage("AssetBundleControler","onUpdateSaveProgress",Float.toString(countTotal));
                }
            }

        } catch (IOException e) {
            Log.d("CopyBundle", "Error while copy files");
        }

    }

    public String GetDeviceLanguage(){
        Locale localeActual = Locale.getDefault();

        // getISO3Language gives a three-letter code, for example "eng" rather than "en".
        String result = localeActual.getISO3Language();
        if(!result.isEmpty())
        {
            return result;
        }
        return "";
    }

    public String ApplicationDataPath()
    {
        String result = aContext().getFilesDir().getPath();
        if(!result.isEmpty())
        {
            return result;
        }
        return "";
    }

    public String TemporaryCachePath()
    {
        // Reads the app-specific directory on external storage; passing null asks for its root
        // rather than a typed subfolder.
        String result = aContext().getExternalFilesDir(null).getPath();
        if(!result.isEmpty())
        {
            return result;
        }
        return "";
    }

    public boolean IsAppInstalled(String packageName)
    {
        PackageManager pm = aContext().getPackageManager();
        boolean app_installed;
        try
        {
            // getPackageInfo throws when the package is not found, and the catch turns that into
            // false.
            pm.getPackageInfo(packageName, 0);
            app_installed = true;
        }
        catch (Exception e)
        {
            Log.d(TAG,"Error while cheking app : " + e.getMessage());
            app_installed = false;
        }
        return app_installed;
    }

    public boolean IsKindleFire()
    {
        try
        {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer.equals("Amazon"))
            {
                // Model matches either one exact name or any name starting with "KF".
                return Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF");
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean IsFromAmazonStore()
    {
        boolean bIsAmazonInstaller = false;
        try
        {
            // Compares the installer package recorded for this app. A null installer, for example
            // after a sideloaded install, leaves the result false.
            String installer = aActivity().getApplication().getPackageManager()
                    .getInstallerPackageName(aActivity().getApplication().getPackageName());

            if (installer != null && installer.equalsIgnoreCase("com.amazon.venezia"))
            {
                bIsAmazonInstaller = true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
        return bIsAmazonInstaller;
    }

    public boolean IsAndroidTV()
    {
       try
       {
           UiModeManager uiModeManager = (UiModeManager) aContext().getSystemService(Context.UI_MODE_SERVICE);
           // True only when the UI mode type is television. Other mode types, or a missing
           // service, give false.
           if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
           {
               return true;
           }
           else
           {
               return false;
           }
       }
       catch (Exception e)
       {
           return false;
       }
    }

    public boolean IsOpenGL2Enabled(){
        try
        {
            ActivityManager activityManager =
                    (ActivityManager) aContext().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

            // reqGlEsVersion packs the major version into the upper 16 bits, so 0x20000 means 2.0
            // or higher.
            return configurationInfo.reqGlEsVersion >= 0x20000;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public int GetSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public String GetOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getISOCountry(){
        Locale localeActual = Locale.getDefault();
        return localeActual.getISO3Country();
    }

    public String getISOLanguage(){
        Locale localeActual = Locale.getDefault();
        return localeActual.getISO3Language();
    }

    public void VibrateDevice(Long aMiliseconds)
    {
        try
        {
        Vibrator v = (Vibrator) aContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Takes a boxed Long, so a null argument fails on unboxing and is caught and logged.
        v.vibrate(aMiliseconds);
        }
        catch (Exception e){
            Log.d(TAG,"Error while vibrate phone : " + e.getMessage() );
        }
    }

    public void copyToClipboard(String aText){
        try
        {
            ClipboardManager clipboard = (ClipboardManager) aContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The label is only a description for the clip; the copied content is aText.
            ClipData clip = ClipData.newPlainText("text label", aText);
            clipboard.setPrimaryClip(clip);
        }
        catch (Exception e){
            Log.d(TAG,"Error while copy To Clipboard : " + e.getMessage() );
        }
    }

    public boolean IsHeteromorphismScreen()
    {
        try
        {
            // Returns the cached answer without probing again, so any change after the first
            // successful call is never seen.
            if (sAllowDisplayToCutout != null) {
                return sAllowDisplayToCutout;
            }
            Context context = aContext();
            // Probes run in order and stop at the first true. If no probe returns true, false is
            // cached. An exception returns false without caching anything.
            if (hasCutout_Huawei(context)) {
                sAllowDisplayToCutout = true;
            } else if (hasCutout_OPPO(context)) {
                sAllowDisplayToCutout = true;
            } else if (hasCutout_VIVO(context)) {
                sAllowDisplayToCutout = true;
            } else if (hasCutout_XIAOMI(context)) {
                sAllowDisplayToCutout = true;
            } else {
                sAllowDisplayToCutout = false;
            }
            return sAllowDisplayToCutout;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private boolean hasCutout_Huawei(Context context) {
        try
        {
            // Loads the vendor class by reflection, so a device without it throws and this returns
            // false.
            Class<?> HwNotchSizeUtil_Class = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            if (HwNotchSizeUtil_Class != null) {
                Method get = HwNotchSizeUtil_Class.getMethod("hasNotchInScreen");
                // Invokes a static method: the receiver is ignored, and the returned Boolean is
                // unboxed.
                return (Boolean) get.invoke(HwNotchSizeUtil_Class);
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    private boolean hasCutout_OPPO(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            try {
                // Here the answer comes from a vendor system-feature flag rather than from
                // reflection.
                return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private boolean hasCutout_VIVO(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            try {
                Class<?> FtFeature_Class = context.getClassLoader().loadClass("android.util.FtFeature");
                if (FtFeature_Class == null) return false;
                Method get = FtFeature_Class.getMethod("isFeatureSupport", int.class);
                // Asks the vendor feature class about one feature constant. The manufacturer check
                // first keeps this reflection off other devices.
                return (Boolean) get.invoke(FtFeature_Class, 0x00000020);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private boolean hasCutout_XIAOMI(Context context) {
        boolean result = false;
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            try {
                Class<?> SystemProperties_Class = context.getClassLoader().loadClass("android.os.SystemProperties");
                Method get = SystemProperties_Class.getMethod("getInt", String.class, int.class);
                // Reads an integer system property through reflection with a default of 0. Only a
                // value of exactly 1 counts as a cutout.
                result = (Integer) get.invoke(SystemProperties_Class, "ro.miui.notch", 0) == 1;
            } catch (Exception e) {
            }
        }
        return result;
    }
}

/*
 * Starts the app as an installed package would start. InstalledApp first gives the package a
 * freshly made self-signed certificate, then runs the real application startup. The start method
 * resolves the launcher from the manifest, runs the main looper and logs each started activity. It
 * then lays the window out at a fixed size, prints visible texts, any toast and whether the
 * launcher finished, and renders the first screen to a PNG file.
 */
package com.selnenia.ddpsl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * The start command (README, "Start"): runs the program under Robolectric as its host. The host
 * installs the app with a signing certificate of its own making, as a device would; then the
 * manifest's application starts, and the launcher activity. It prints the texts on screen and
 * writes a screenshot of the first screen. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppStart.InstalledApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    /** The manifest's application, installed by the host with a signing certificate. */
    public static class InstalledApp extends SecureLifecycleApp {
        @Override
        public void onCreate() {
            try {
                // The signature is set on the package info that Robolectric holds before
                // super.onCreate, so the application's startup already sees a signed package.
                PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
                info.signatures = new Signature[] {new Signature(selfSignedCertificate())};
            } catch (Exception e) {
                // A failure here stops the startup instead of letting the app start unsigned.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    /**
     * Builds a 2048-bit RSA key pair and a self-signed X.509 v3 certificate. Issuer and subject
     * share one name, the serial is 1 and the validity is 86,400,000 ms (one day). The certificate
     * is signed with SHA256withRSA and returned in its encoded form.
     */
    static byte[] selfSignedCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Robolectric host");
        Date now = new Date();
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
                new Date(now.getTime() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
                .getEncoded();
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launcher comes from the installed manifest rather than being named, so the command
        // follows whichever activity the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // In PAUSED looper mode, posted work waits until the main looper is idled, so this runs
        // what the activity's start queued.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next;
        // Drains the queue of started activities; they are only printed and never built.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + next);
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs at 720 × 1280 let the decor view measure and lay out with no real display.
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        printTexts(root);
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("the launcher activity finished");
        }
        // NATIVE graphics mode makes draw produce real pixels; PNG is lossless, so the quality
        // argument of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.screenshot system property can set the path; otherwise the file is
        // target/start.png under the working directory.
        File out = new File(System.getProperty("start.screenshot", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree, so a visible child of a hidden
        // parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

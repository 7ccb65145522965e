// The start: launches the app on the stand-in device (see the class comment and README).
package stubs;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: boots the stand-in device, launches the app's launcher activity and prints what its
 * list shows. The app's private files are kept in target/device between starts, as a device keeps
 * them. Run by `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final File STORAGE = new File("target/device/files");

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        copy(STORAGE, app.getFilesDir());
        Device device = new Device(new File("stubs/audio"));
        ActivityController<? extends Activity> screen = device.launch();
        for (String item : Device.listed(screen.get().getWindow().getDecorView())) {
            System.out.println(item);
        }
        screen.pause().stop().destroy();
        device.shutDown();
        copy(app.getFilesDir(), STORAGE);
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        to.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only top-level entries are copied, since Files.copy makes an empty folder for a
            // subfolder, so files in subfolders are not kept between starts as on a device.
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

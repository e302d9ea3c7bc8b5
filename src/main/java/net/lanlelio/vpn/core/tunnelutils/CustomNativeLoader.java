package net.lanlelio.vpn.core.tunnelutils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Puts a native helper program shipped in the app's native library folder where it can run. */
public class CustomNativeLoader {

    /**
     * Copies the program {@code name} (packaged as {@code name + ".so"}, or under the bare name)
     * from the native library folder into {@code target}, makes it executable and returns it;
     * null when the folder holds no such program.
     */
    public static File loadNativeBinary(Context context, String name, File target) throws IOException {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        if (dir == null) {
            return null;
        }
        File source = new File(dir, name + ".so");
        if (!source.isFile()) {
            source = new File(dir, name);
        }
        if (!source.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        target.setExecutable(true);
        return target;
    }
}

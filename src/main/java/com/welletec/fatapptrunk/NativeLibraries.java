/*
 * Loads a named native library by its full path from the app's native library folder, and throws
 * IOException when the mapped file is missing.
 */
package com.welletec.fatapptrunk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a native library again from the application's own library folder.
 */
public final class NativeLibraries {
    private NativeLibraries() {}

    public static void PerformReLink(Context context, String name) throws IOException, PackageManager.NameNotFoundException {
        String dir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).nativeLibraryDir;
        // mapLibraryName turns a name such as "foo" into "libfoo.so" on Android.
        File library = new File(dir, System.mapLibraryName(name));
        if (!library.isFile()) {
            throw new IOException("No native library " + library);
        }
        System.load(library.getCanonicalPath());
    }
}

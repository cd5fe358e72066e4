/*
 * Copies bundled native files out of classpath resources into a per-version, per-architecture
 * folder under "bin", and skips the work when marker files show it was already done. unZip picks
 * the folder and checks the markers. It then reads the entry list from binary-list.txt and copies
 * each entry from under "/elneno". When running under OSGi it also copies a fixed patch set from
 * under "/elneno-patch". The patch set includes binary-patch.mark itself, so a finished patch run
 * marks itself as done.
 */
package io.elneno.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BinaryFileUtils {

    public static void unZip(String version) {
        // 重复执行时，只执行一次
        File platformDir = getPlatformDir(version);
        // Returns early only when binary.mark exists and, under OSGi, binary-patch.mark exists as
        // well. Example: under OSGi with binary.mark present but no patch mark, the whole base
        // list is copied again before the patch set.
        if (isBinaryExtracted(platformDir) && (!isOsgiRuntime() || isBinaryPatchExtracted(platformDir))) {
            return;
        }
        List<String> binList = getBinaryFileList();
        for (String binary : binList) {
            try {
                extractResource("/elneno", binary, platformDir);
            } catch (Exception e) {
                // The first failing entry stops the loop, and files already written stay on disk.
                throw new IllegalStateException("释放文件失败：" + binary, e);
            }
        }
        // osgi环境需要重新释放库
        if (isOsgiRuntime()) {
            if (isBinaryPatchExtracted(platformDir)) {
                return;
            }
            List<String> binPatchList = getBinaryPatchFileList();
            for (String binary : binPatchList) {
                try {
                    // Patch entries go into the same folder as the base entries, so a patch file
                    // replaces any base file with the same relative path.
                    extractResource("/elneno-patch", binary, platformDir);
                } catch (Exception e) {
                    throw new IllegalStateException("释放文件失败：" + binary, e);
                }
            }
        }
    }

    private static File getPlatformDir(String version) {
        File platformDir;
        // Only the exact value "x86" selects win32; every other os.arch value selects win64.
        if (Objects.equals("x86", System.getProperty("os.arch"))) {
            platformDir = new File("bin/elneno-" + version + "/win32");
        } else {
            platformDir = new File("bin/elneno-" + version + "/win64");
        }
        return platformDir;
    }

    private static boolean isOsgiRuntime() {
        // OSGi is detected only by whether the osgi.os system property is set.
        return System.getProperty("osgi.os") != null;
    }

    private static void extractResource(String prefix, String resource, File basePath) throws IOException {
        // Entries start with "/", and the File(parent, child) constructor still resolves them
        // inside basePath.
        final File f = new File(basePath, resource);
        System.out.println("释放文件：" + f);
        final byte[] b = new byte[50 * 1024];
        // Creates any missing parent folders so nested entries can be written; the boolean result
        // is not checked.
        f.getParentFile().mkdirs();
        // The resource path is the prefix joined to the entry, e.g. "/elneno" + "/libcef.dll"
        // gives "/elneno/libcef.dll". Any existing file at the target is overwritten.
        try (InputStream in = BinaryFileUtils.class.getResourceAsStream(prefix + resource);
             BufferedInputStream bin = new BufferedInputStream(in);
             FileOutputStream fos = new FileOutputStream(f);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            int len;
            while ((len = bin.read(b)) != -1)
                bos.write(b, 0, len);
        }
    }

    private static boolean isBinaryExtracted(File basePath) {
        return new File(basePath, "binary.mark").exists();
    }

    private static boolean isBinaryPatchExtracted(File basePath) {
        return new File(basePath, "binary-patch.mark").exists();
    }

    private static List<String> getBinaryFileList() {
        List<String> binList = new ArrayList<>();
        try {
            try (InputStream inputStream = BinaryFileUtils.class.getResourceAsStream("/elneno/binary-list.txt");
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skips comment lines starting with "#" and blank lines. Every other line gets
                    // a leading "/", so "locales/en.pak" becomes "/locales/en.pak".
                    if (line.startsWith("#") || line.trim().length() <= 0) {
                        continue;
                    }
                    binList.add("/" + line);
                }
            }
        } catch (Exception e) {
            // Any read failure is reported without its cause attached.
            throw new IllegalStateException("读取binary-list.txt文件失败");
        }
        return binList;
    }

    private static List<String> getBinaryPatchFileList() {
        List<String> binList = new ArrayList<>();
        // This list is fixed in code and does not come from a resource file.
        binList.add("/elneno.dll");
        binList.add("/elneno-sub.exe");
        binList.add("/binary-patch.mark");
        return binList;
    }

}

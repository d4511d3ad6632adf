/*
 * Stand-in for the AndroLua runtime's file helpers (com.androlua.LuaUtil), which no registry
 * serves: copy, delete, zip, asset extraction and MD5 of files.
 */
package com.androlua;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LuaUtil {

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
    }

    public static boolean copyFile(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the folder's content into the destination, which is made when missing. */
    public static boolean copyDir(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) return false;
        to.mkdirs();
        boolean ok = true;
        for (File f : files) {
            File target = new File(to, f.getName());
            ok &= f.isDirectory() ? copyDir(f, target) : copyFile(f, target);
        }
        return ok;
    }

    public static boolean rmDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) rmDir(f);
        }
        return dir.delete();
    }

    /** Writes one asset file to the given path. */
    public static void assetsToSD(Context context, String assetName, String path) throws IOException {
        File out = new File(path);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName); OutputStream os = new FileOutputStream(out)) {
            copy(in, os);
        }
    }

    /** Zips the content of sourcePath (entries relative to it) into destDir/zipName. */
    public static boolean zip(String sourcePath, String destDir, String zipName) {
        File source = new File(sourcePath);
        new File(destDir).mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(destDir, zipName)))) {
            addToZip(zos, source, "");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                zos.putNextEntry(new ZipEntry(name + "/"));
                zos.closeEntry();
                addToZip(zos, f, name + "/");
            } else {
                zos.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, zos);
                }
                zos.closeEntry();
            }
        }
    }

    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}

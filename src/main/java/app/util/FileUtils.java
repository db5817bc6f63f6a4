/*
 * Picks collision-free file names, moves files and folders by renaming, formats sizes, reads
 * extensions and MIME types, and opens or deletes files through intents and a confirm dialog.
 * resolveUniqueName is the core of naming: getUniqueFileName applies it to the public
 * Downloads/Downloader folder, and moveFiles applies it whenever a plain file would land on a
 * taken name. tryOpenFile chooses between an install intent for APKs and a generic view intent
 * built from getMimeType, and shows failure toasts only when asked.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import logging.Logger;

import com.bet3.downloader.R;

import settings.SettingsUtils;
import dialogs.DialogBuilder;

import java.io.File;

public abstract class FileUtils {

    public static String resolveUniqueName(String fileName, File taskPath) {
        // A null or missing folder can hold no clash, so the name comes back unchanged;
        // getDownloadDir returns null when it cannot create its folder.
        if (taskPath == null || !taskPath.exists()) {
            return fileName;
        }
        File localFile = new File(taskPath, fileName);
        String extension = getExtension(fileName);
        String fileNameWithoutExtension = stripExtension(fileName, extension);
        // The suffix keeps the extension with its dot, or is empty when the name has none.
        String suffix = extension == null ? "" : "." + extension;
        long fileNameSuffix = 1;
        // Numbers are tried upward until no file exists, so if "a.txt" and "a(1).txt" exist, the
        // loop returns "a(2).txt". Each try starts from the stripped base, so numbers replace each
        // other rather than stack.
        while (fileNameSuffix < Long.MAX_VALUE && localFile.exists()) {
            fileName = fileNameWithoutExtension + "(" + fileNameSuffix + ")" + suffix;
            localFile = new File(taskPath, fileName);
            Logger.info("File exists, choosing %s", fileName);
            fileNameSuffix++;
        }
        return fileName;
    }

    public static String getUniqueFileName(Context context, String fileName) {
        return resolveUniqueName(fileName, getDownloadDir());
    }

    /**
     * Moves only by File.renameTo and reports its success flags; nothing is copied.
     */
    public static boolean moveFiles(File source, File dest) {
        if (!source.exists()) {
            Logger.error("Source file doesn't exist");
            return false;
        }
        // Four cases follow. A folder moved into an existing folder merges with it, and anything
        // else moved onto an existing folder goes inside it. A move onto an existing file gets a
        // unique sibling name, and a missing destination is a plain rename.
        if (dest.exists()) {
            String name;
            File file;
            if (dest.isDirectory()) {
                if (source.isDirectory()) {
                    Logger.info("Integrate source dir files into dest: %s --> %s", source.getAbsolutePath(), dest.getAbsolutePath());
                    boolean result = true;
                    File[] files = source.listFiles();
                    // Subfolders recurse with a same-named target, which merges into an existing
                    // folder or is a plain rename when absent; files get a unique name inside
                    // dest.
                    for (File file1 : files) {
                        boolean moveResult;
                        if (file1.isDirectory()) {
                            file = new File(dest, file1.getName());
                            Logger.info("Recursively move to new dir: %s --> %s", file1.getAbsolutePath(), file.getAbsolutePath());
                            moveResult = moveFiles(file1, file);
                        } else {
                            name = resolveUniqueName(file1.getName(), dest);
                            File destFile = new File(dest, name);
                            Logger.info("Move file to dest dir: %s --> %s", source.getAbsolutePath(), destFile.getAbsolutePath());
                            moveResult = file1.renameTo(destFile);
                        }
                        // One failed entry makes the whole result false, but the loop still moves
                        // the remaining entries.
                        result = result & moveResult;
                    }
                    return result;
                }
                File destFile = new File(dest, source.getName());
                Logger.info("Move source file to dest dir: %s --> %s", source.getAbsolutePath(), destFile.getAbsolutePath());
                return source.renameTo(destFile);
            }
            // The existing file is kept, and source is placed beside it under its own name. Moving
            // "a.txt" onto an existing "b.txt" gives "a.txt" in b's folder, or "a(1).txt" if that
            // name is taken.
            name = resolveUniqueName(source.getName(), dest.getParentFile());
            file = new File(dest.getParentFile(), name);
            Logger.info("Rename and move: %s --> %s", source.getAbsolutePath(), file.getAbsolutePath());
            return source.renameTo(file);
        }
        Logger.info("Rename %s --> %s", source.getAbsolutePath(), dest.getAbsolutePath());
        return source.renameTo(dest);
    }

    public static String formatFileSize(long fileSize) {
        return formatFileSizeWithUnits(fileSize, true);
    }

    public static String formatFileSizeWithUnits(long fileSize, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes below one unit, including zero and negative sizes, print as whole bytes, so 999
        // gives "999 B".
        if (unit > fileSize) {
            return fileSize + " B";
        }
        // exp is the largest power of unit not above the size. 1,500,000 with SI gives exp 2,
        // which yields 1.5 and prefix 'M' for "1.5 MB"; 2048 in binary gives "2.0 KiB". The
        // decimal mark follows the default locale.
        int exp = (int) (Math.log(fileSize) / Math.log(unit));
        String pre = si ? "kMGTPE" : "KMGTPE";
        return String.format("%.1f %sB", fileSize / Math.pow(unit, exp), pre.charAt(exp - 1) + (si ? "" : "i"));
    }

    public static boolean isUnknownSourcesEnabled(Context context) {
        // Reads the secure setting with 0 as the default when it is absent, so only an explicit 1
        // counts as enabled.
        return Settings.Secure.getInt(context.getContentResolver(), "install_non_market_apps", 0) == 1;
    }

    public static boolean isExtensionMatch(String fileName, String expectedExtension) {
        String extension = getExtension(fileName);
        // A null or empty expected extension matches only names that have no extension.
        if (expectedExtension == null || expectedExtension.length() == 0) {
            return extension == null || extension.length() == 0;
        }
        return expectedExtension.equalsIgnoreCase(extension);
    }

    public static boolean isTextFile(File file) {
        String fileExtension = getExtension(file.getName());
        return fileExtension != null && fileExtension.equalsIgnoreCase("txt");
    }

    public static String stripExtension(String fileName, String extension) {
        int index = fileName.lastIndexOf("." + extension);
        // The match must start after index 0, so ".txt" with extension "txt" stays whole.
        // lastIndexOf strips only the final occurrence, so "a.txt.txt" becomes "a.txt".
        return index > 0 ? fileName.substring(0, index) : fileName;
    }

    public static File getDownloadDir() {
        File localDir = getDownloadsFolder();
        if (!localDir.exists() && !localDir.mkdirs()) {
            return null;
        }
        return localDir;
    }

    public static File getDownloadsFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Downloader");
    }

    public static File getAppStorageDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), SettingsUtils.getDownloadFolderName(context));
    }

    public static String getFileExtension(File file) {
        return getExtension(file.getName());
    }

    public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Returns the text after the last dot, so "archive.tar.gz" gives "gz". "notes" and
        // "notes." both give null, because split drops trailing empty parts.
        String[] resultSplit = fileName.split("\\.");
        return resultSplit.length > 1 ? resultSplit[resultSplit.length - 1] : null;
    }

    public static String getDisplayPath(File file) {
        // Each occurrence of "/storage/emulated/0/" is shown as "/sdcard/"; other paths stay as
        // they are.
        return file.getAbsolutePath().replace("/storage/emulated/0/", "/sdcard/");
    }

    public static String getMimeType(File file) {
        String extension = getFileExtension(file);
        if (extension == null) {
            return null;
        }
        // MimeTypeMap returns null for an extension it has no mapping for, and that null goes into
        // the view intent unchanged.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static boolean openFile(Context context, File file) {
        return tryOpenFile(context, file, true);
    }

    public static boolean tryOpenFile(final Context context, final File file, final boolean showError) {
        // Missing files and names without an extension fail with no toast, even when showError is
        // set.
        if (file == null || !file.exists()) {
            return false;
        }
        String fileExtension = getFileExtension(file);
        if (fileExtension == null) {
            return false;
        }
        if (fileExtension.equalsIgnoreCase("apk")) {
            // APKs need unknown sources enabled. Otherwise a long toast with Amazon TV or general
            // wording appears, whatever showError says.
            if (!isUnknownSourcesEnabled(context)) {
                Toast.makeText(context, DeviceUtils.isAmazonTv(context) ? R.string.files_error_unknown_sources_amazon : R.string.files_error_unknown_sources, Toast.LENGTH_LONG).show();
                return false;
            }
            // From API 24 the APK is shared through the FileProvider authority, with read
            // permission granted to the installer. Below that level it falls through to the
            // generic view intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(context, context.getString(R.string.fileprovider), file);
                Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                intent.setData(fileUri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (showError) {
                        Toast.makeText(context, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    return false;
                }
            }
        }
        // Non-APK files, and APKs below API 24, open with ACTION_VIEW. A missing handler throws,
        // and that becomes false.
        try {
            context.startActivity(createOpenIntent(file));
            return true;
        } catch (Exception e) {
            if (showError) {
                Toast.makeText(context, R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    public static Intent createOpenIntent(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
        // NEW_TASK lets the intent start from a Context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void confirmDelete(File file, final Activity activity, final FileDeleteListener listener) {
        if (file == null) {
            return;
        }
        final DialogBuilder.Builder dialog = DialogBuilder.createConfirm(activity, R.string.files_dialog_delete_title, R.string.files_dialog_delete_message);
        // The message comes from the same resource, with the file's display path filled in.
        dialog.setMessage(String.format(activity.getString(R.string.files_dialog_delete_message), getDisplayPath(file)));
        dialog.addCancelButton(R.string.btn_cancel);
        dialog.addButton(R.string.btn_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed delete goes to onDeleteFailed when a listener exists, and to a toast
                // otherwise; the dialog closes in every case.
                if (file.delete()) {
                    if (listener != null) {
                        listener.onDeleted();
                    }
                } else if (listener != null) {
                    listener.onDeleteFailed();
                } else {
                    Toast.makeText(activity, R.string.error_file_delete_failed, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.requestButtonFocus(R.id.btn_dialog_right);
    }

    public interface FileDeleteListener {
        void onDeleteFailed();

        void onDeleted();
    }
}

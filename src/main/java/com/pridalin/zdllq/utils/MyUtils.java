/*
 * Static helpers used across the app, grouped by task. They convert loosely typed values, cut text
 * between markers, pick list items, and edit form-field lists. They also hash and encrypt strings,
 * format timestamps, and resolve paths inside `.zdpk` package directories. Other helpers delete
 * file trees, post per-window notifications, and read and write streams while watching for thread
 * interruption. The only shared mutable state is the three date formatters, each used under its
 * own lock, and the `noticeId` counter. Auto-decoding runs `getBytesFromInputStream`, then
 * `getAutoDecodeString`, then `getFileEncode`, and `getAbsolutePath` calls `getRelativePath` to
 * rebuild package-relative paths.
 */
package com.pridalin.zdllq.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;
import com.pridalin.zdllq.preference.SettingActivity;
import com.pridalin.zdllq.window.ZDWindow;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.NameValuePair;
import org.jsoup.nodes.Node;

public class MyUtils {
    /**
     * `defValue` is used only when `obj` is null. Any non-Boolean object goes through
     * `Boolean.parseBoolean`, which never throws and is true only for "true" in any case, so "yes"
     * or "1" gives false rather than `defValue`.
     */
    public static boolean parseBoolean(Object obj, boolean defValue) {
        boolean det = defValue;

        if (obj != null) {
            if (obj instanceof Boolean)
                det = ((Boolean) obj).booleanValue();
            else {
                try {
                    det = Boolean.parseBoolean(obj.toString());
                } catch (Exception ignored) {

                }
            }
        }
        return det;
    }

    /**
     * Null or unparseable input gives 0. Numbers are narrowed with `intValue()`. A string that is
     * not an integer is retried as a float and truncated toward zero, so "12.7" gives 12 and
     * "-3.9" gives -3.
     */
    public static int parseInt(Object obj) {
        int i = 0;
        if (obj != null) {
            if (obj instanceof Number)
                i = ((Number) obj).intValue();
            else {
                try {
                    i = Integer.valueOf(obj.toString());
                } catch (Exception e) {
                    try {
                        i = (int) Float.valueOf(obj.toString()).floatValue();
                    } catch (Exception ee) {
                    }
                }
            }
        }
        return i;
    }

    /**
     * Works like `parseInt` but in 64 bits: an integer string is parsed directly, a decimal string
     * such as "3.9" falls back to `double` and is truncated to 3, and null or garbage gives 0.
     */
    public static long parseLong(Object obj) {
        long det = 0;

        if (obj != null) {
            if (obj instanceof Number)
                det = ((Number) obj).longValue();
            else {
                try {
                    det = Long.valueOf(obj.toString());
                } catch (Exception e) {
                    try {
                        det = (long) Double.valueOf(obj.toString()).doubleValue();
                    } catch (Exception ee) {
                    }
                }
            }
        }
        return det;
    }

    /**
     * Has no integer fallback because `Float.valueOf` already accepts integer text. Null or
     * unparseable input gives 0.
     */
    public static float parseFloat(Object obj) {
        float det = 0;

        if (obj != null) {
            if (obj instanceof Number)
                det = ((Number) obj).floatValue();
            else {
                try {
                    det = Float.valueOf(obj.toString());
                } catch (Exception ignored) {
                }
            }
        }
        return det;
    }

    /**
     * `Uri.fromFile` gives a `file:` URI that the receiving app reads directly. `type` is the MIME
     * type that decides which apps the chooser offers.
     */
    public static void shareFileToFriends(Activity activity, File file, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType(type);
        activity.startActivity(Intent.createChooser(intent, MyApp.getResString(R.string.Commons_Share)));
    }

    /**
     * Collects only the leaf nodes under `rootNode`, depth first in document order. Nodes that
     * have children are never added themselves, and a null root yields an empty list.
     */
    public static ArrayList<Node> getAllNode(Node rootNode) {
        ArrayList<Node> allNode = new ArrayList<Node>();
        appendChildNode(allNode, rootNode);
        return allNode;
    }

    private static void appendChildNode(ArrayList<Node> allNode, Node parentNode) {
        if (allNode == null || parentNode == null)
            return;
        for (int i = 0; i < parentNode.childNodes().size(); i++) {
            Node node = parentNode.childNode(i);
            if (node != null) {
                // A node with children is descended into instead of being added, which is why the
                // result holds leaves only.
                if (node.childNodes().size() > 0) {
                    appendChildNode(allNode, node);
                } else {
                    allNode.add(node);
                }
            }
        }
    }

    /**
     * Returns the full stack trace text, including causes, as `printStackTrace` would print it.
     * The two `close` calls only release the in-memory writers.
     */
    public static String printException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String allStack = sw.toString();
        try {
            sw.close();
            pw.close();
        } catch (Exception ee) {
        }
        return allStack;
    }

    public static String cutString(String originalS, String startMarker, String endMarker) {
        // Greedy mode is the opposite of the strict-filter setting. When not strict, a missing
        // marker is treated as the start or end of the text instead of failing the cut.
        return cutString(originalS, startMarker, endMarker, !SettingActivity.isFilterStringStrict());
    }

    /**
     * Returns the text after the first `startMarker` and before the last `endMarker`. Empty input
     * gives "". Example: "a[b]c" with "[" and "]" finds start 1 and end 3, moves start past the
     * marker to 2, and returns "b". If the end marker lies at or before the start marker, as in
     * "]a[", the result stays null.
     */
    private static String cutString(String originalS, String startMarker, String endMarker, boolean greedy) {
        String result = null;
        if (TextUtils.isEmpty(originalS)) {
            result = "";
        } else {
            int startIndex = 0;
            int endIndex = originalS.length();
            if (!TextUtils.isEmpty(startMarker)) {
                // A null or empty marker keeps the default bound, so only a non-empty marker that
                // is absent can produce -1 here.
                startIndex = originalS.indexOf(startMarker);
            }
            if (!TextUtils.isEmpty(endMarker)) {
                endIndex = originalS.lastIndexOf(endMarker);
            }
            // Both markers were found but in the wrong order, so `result` keeps its initial null.
            if (startIndex >= 0 && endIndex >= 0 && endIndex <= startIndex) {
                // do nothing ---- continue;
            } else {
                if (startIndex < 0) {
                    // In strict mode a missing start marker aborts with null. In greedy mode the
                    // cut starts at the beginning of the text.
                    if (!greedy) {
                        return result;
                    }
                    startIndex = 0;
                } else {
                    if (startMarker != null)
                        startIndex = startIndex + startMarker.length();
                }
                if (endIndex < 0) {
                    // `endIndex` can only be negative when `endMarker` was non-empty and not
                    // found. Strict mode then returns null, greedy mode cuts to the end.
                    if (!greedy && endMarker != null) {
                        return result;
                    }
                    endIndex = originalS.length();
                }
                // An end marker found only inside the start marker leaves no text between them.
                if (endIndex >= startIndex)
                    result = originalS.substring(startIndex, endIndex);
            }
        }
        return result;
    }

    /**
     * `appearNum` is 1-based from the front, negative from the back, and 0 means a random element.
     * With 3 items, 2 gives index 1, -1 gives index 2, and -3 gives index 0. Both 4 and -4 give
     * null, as does any empty list.
     */
    public static <T> T getAppearNumInList(List<T> listToAnalyse, int appearNum) {
        int count = listToAnalyse.size();
        T targetT = null;
        if (count > 0) {
            if (appearNum == 0) {//随机选一个
                Random rd = new Random();
                int rdNumber = rd.nextInt(count);
                targetT = listToAnalyse.get(rdNumber);
            } else if (appearNum < 0) {//表示从后往前数
                int targetIndex = count + appearNum;
                if (targetIndex >= 0) {
                    targetT = listToAnalyse.get(targetIndex);
                }
            } else {
                if (appearNum <= count) {
                    targetT = listToAnalyse.get(appearNum - 1);
                }
            }
        }
        return targetT;
    }

    /**
     * Unit suffixes indexed by the number of times `sizeToString` divided by 1024.
     */
    private static String[] sizeunits = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Divides by 1024 until the value is below 1024 and keeps one decimal in the default locale.
     * For example, 1536 gives "1.5KB" and 500 gives "500.0B".
     */
    public static String sizeToString(float size) {
        int i = 0;
        while (i < 5) {
            if (size < 1024)
                break;
            size = size / 1024;
            i++;
        }
        return String.format("%.1f", size) + sizeunits[i];
    }

    /**
     * Removes every pair with this name, not just the first; a null name removes nothing.
     */
    public static void removeNameFormInputs(List<NameValuePair> inputs, String name) {
        if (name != null) {
            int l = inputs.size();
            // `l` is the starting size, which is never smaller than the current size. Together
            // with the `i < inputs.size()` guard, this means every element left after removals is
            // still checked without going out of bounds.
            for (int i = 0; i < l; i++) {
                if (i < inputs.size() && name.equals(inputs.get(i).getName())) {
                    inputs.remove(i);
                    // 删除后下一个元素移到当前位置，需重新检查
                    i--;
                }
            }
        }
    }

    /**
     * Returns the index of the first pair whose name equals `name`, or -1 when none matches or
     * `name` is null.
     */
    public static int getIndexFromInputsByName(List<NameValuePair> inputs, String name) {
        if (name != null) {
            int l = inputs.size();
            for (int i = 0; i < l; i++) {
                if (i < inputs.size() && name.equals(inputs.get(i).getName())) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string, always 32 characters. On any exception it
     * returns "" after printing the trace.
     */
    public static String MD5(String sourceStr) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            char[] a = sourceStr.toCharArray();
            byte[] b=new byte[a.length];
            for (int i = 0; i < a.length; i++)
            {
                // Each `char` is narrowed to its low 8 bits, so only characters up to U+00FF hash
                // as their own code; others share bytes with lower characters.
                b[i] = (byte) a[i];
            }
            byte[] digest = md.digest(b);

            StringBuffer hexValue = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int val = ((int) digest[i]) & 0xff;
                // Pads single-digit bytes with "0" so every byte gives exactly two hex characters;
                // for example, 10 becomes "0a".
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            result = hexValue.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }



    /**
     * XORs each input character with the key character at the same position, cycling the key.
     * Applying it again with the same key restores the input. With key "ab", "xyz" is combined
     * with a, b, a. The key must be non-empty whenever the input is non-empty, or `charAt(0)`
     * throws.
     */
    public static String e(String key, String input) {
        String out = "";
        int m = 0;
        for (int i = 0; i < input.length(); i++, m++) {
            if (m == key.length()) {
                m = 0;
            }
            char ii = input.charAt(i);
            char kk = key.charAt(m);
            char res = (char) (ii ^ kk);
            out += res;
        }
        return out;
    }

    /**
     * Encrypts the UTF-8 bytes of `context` with DES, using a key built from the password's
     * default-charset bytes; `dd` with the same password reverses it. `DESKeySpec` takes the first
     * 8 bytes and rejects shorter keys. Any failure is caught and gives null.
     */
    public static byte[] de(String context, String password) {
        byte[] result = null;
        try {
            // DES算法要求有一个可信任的随机数源
            SecureRandom sr = new SecureRandom();
            // 从原始密匙数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(password.getBytes());
            // 创建一个密匙工厂，然后用它把DESKeySpec转换成
            // 一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES");

            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

            // 正式执行加密操作
            result = cipher.doFinal(context.getBytes("UTF-8"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses `de`: decrypts with the same key derivation and decodes the plaintext as UTF-8.
     * Unlike `de`, a wrong key, bad padding or short password is thrown to the caller.
     */
    public static String dd(byte[] src, String password) throws Exception {
        // DES算法要求有一个可信任的随机数源
        SecureRandom sr = new SecureRandom();

        // 从原始密匙数据创建DESKeySpec对象
        DESKeySpec dks = new DESKeySpec(password.getBytes());
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成
        // 一个SecretKey对象
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);

        // Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance("DES");

        // 用密匙初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

        // 正式执行解密操作
        return new String(cipher.doFinal(src), "UTF-8");
    }



    /**
     * Hides the soft keyboard attached to the window that `inputView` belongs to, and does nothing
     * when either argument is null.
     */
    public static final void hideKeyBoard(Context cxt, View inputView) {
        //隐藏软键盘
        if (inputView != null && cxt!=null) {
            InputMethodManager imm = (InputMethodManager) cxt
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    public static void showSystemInputBord(EditText et) {
        // The field is given focus first because the input method only shows the keyboard for a
        // focused view.
        et.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, 0);
    }


    /**
     * `SimpleDateFormat` is not thread-safe, so each shared instance is only used inside a
     * `synchronized` block on itself.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat sdfH = new SimpleDateFormat("yyyy-MM-dd HH点");
    private static final SimpleDateFormat sdfFileName = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Pattern strings matching the three formatters, for callers that need the patterns
     * themselves.
     */
    public final static String ShowFormat = "yyyy-MM-dd HH:mm:ss";
    public final static String ShowFormatH = "yyyy-MM-dd HH点";
    public final static String FileNameFormat = "yyyyMMdd_HHmmss";

    /**
     * Parses text in the "yyyy-MM-dd HH:mm:ss" form to epoch milliseconds. It returns null for
     * null, empty or unparseable input.
     */
    public static Long parseShowedTime(String timeS) {
        if (timeS != null && timeS.length() != 0) {
            try {
                synchronized (sdf) {
                    return sdf.parse(timeS).getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone. A null time
     * gives the literal "error param" instead of throwing.
     */
    public static String formatShowedTime(Long time) {
        String result = null;
        if (time != null) {
            synchronized (sdf) {
                result = sdf.format(new Date(time));
            }
        } else {
            result = "error param";
        }
        return result;
    }


    /**
     * Hour-resolution form of `formatShowedTime`, with the same "error param" result for null.
     */
    public static String formatShowedTimeH(Long time) {
        String result = null;
        if (time != null) {
            synchronized (sdfH) {
                result = sdfH.format(new Date(time));
            }
        } else {
            result = "error param";
        }
        return result;
    }

    /**
     * Produces a compact timestamp with no spaces or colons, such as "20240101_120000" for that
     * moment. A null time gives "error param".
     */
    public static String formatFileNameTime(Long time) {
        String result = null;
        if (time != null) {
            synchronized (sdfFileName) {
                result = sdfFileName.format(new Date(time));
            }
        } else {
            result = "error param";
        }
        return result;
    }

    /**
     * 把 relative 相对于 file 解析为路径；
     * 若 file 位于一个不存在的 .zdpk 包路径内且解析结果不在包内，则返回以包路径为前缀的路径；
     * 出错时返回 file 的路径
     */
    public static String getAbsolutePath(File file, String relative) {
        // A null base falls back to the app directory, so relative paths resolve there.
        if (file == null) {
            file = MyApp.getAppDir();
        }
        try {
            try {
                if (!file.exists()) {
                    String fileS = file.getPath();
                    // Only a path whose `.zdpk` segment does not start at index 0 takes the
                    // package branch. An existing `file` always skips it.
                    int prefixEndRelativeIndex = fileS.indexOf(".zdpk" + "/");
                    if (prefixEndRelativeIndex > 0) {
                        // Resolution follows URL rules, so "../" segments climb from the file's
                        // directory and a leading "/" replaces the whole path.
                        String targetS = new URL(file.toURI().toURL(), relative).getPath();
                        if (new File(targetS).exists()) {
                            return targetS;
                        }
                        //need prefix
                        if (!targetS.contains(".zdpk" + "/")) {
                            // The prefix ends right after ".zdpk". The relative path from the
                            // original file to the resolved target is appended to it, so the
                            // returned path keeps the package directory as its root.
                            String relativePrefix = fileS.substring(0, prefixEndRelativeIndex + (".zdpk").length());
                            relative = MyUtils.getRelativePath(fileS, targetS);
                            if (!relative.startsWith("/")) {
                                relative = "/" + relative;
                            }
                            targetS = relativePrefix + relative;
                            return targetS;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Default and fallback route: plain URL resolution against the base, whether or not
            // the target exists.
            return new URL(file.toURI().toURL(), relative).getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // If even URL building fails, the caller gets the base path itself.
            return file.getPath();
        }
    }

    /**
     * On any exception, including the no-common-element case, the caller gets `targetFile` back
     * unchanged.
     */
    public static String getRelativePath(String original, String targetFile) {
        try {
            return getRelativePath(original, targetFile, File.separator);
        } catch (Exception e) {
        }

        return targetFile;
    }

    /**
     * Gets the relative path from the "original" file to the "target" file.
     */
    private static String getRelativePath(String original, String targetFile, String pathSeparator) {
        if (targetFile.toLowerCase().startsWith("file:/")) {
            targetFile = targetFile.substring(6);
            while (targetFile.startsWith("/")) {
                targetFile = targetFile.substring(1);
            }
        }

        if (original.toLowerCase().startsWith("file:/")) {
            original = original.substring(6);
            while (original.startsWith("/")) {
                original = original.substring(1);
            }
        }

        String temp = original;
        // On "/" systems, a path that is not found as written is retried once with a leading "/".
        // Only an existing regular file is replaced by its absolute path.
        while (true) {
            File ff = new File(temp);
            if (ff.exists() && ff.isFile()) {
                original = ff.getAbsolutePath();
                break;
            } else {
                if (pathSeparator.equals("/") && !temp.startsWith("/")) {
                    temp = "/" + temp;
                } else {
                    break;
                }
            }
        }
        temp = targetFile;
        while (true) {
            File ff = new File(temp);
            if (ff.exists() && ff.isFile()) {
                targetFile = ff.getAbsolutePath();
                break;
            } else {
                if (pathSeparator.equals("/") && !temp.startsWith("/")) {
                    temp = "/" + temp;
                } else {
                    break;
                }
            }
        }
        String normalizedTarget = FilenameUtils.normalizeNoEndSeparator(targetFile);
        String normalizedOriginal = FilenameUtils.normalizeNoEndSeparator(original);
        if (pathSeparator.equals("/")) {
            normalizedTarget = FilenameUtils.separatorsToUnix(normalizedTarget);
            normalizedOriginal = FilenameUtils.separatorsToUnix(normalizedOriginal);
        } else if (pathSeparator.equals("\\")) {
            normalizedTarget = FilenameUtils.separatorsToWindows(normalizedTarget);
            normalizedOriginal = FilenameUtils.separatorsToWindows(normalizedOriginal);
        } else {
            throw new IllegalArgumentException(
                    "Unrecognised dir separator '" + pathSeparator + '\'');
        }
        // A leading "/" yields an empty first part. Two absolute Unix paths therefore always share
        // at least that element.
        String baseParts[] = normalizedOriginal.split(Pattern.quote(pathSeparator));
        String targetParts[] = normalizedTarget.split(Pattern.quote(pathSeparator));

        StringBuffer common = new StringBuffer();
        int commonIndex = 0;

        while (commonIndex < targetParts.length && commonIndex < baseParts.length
                && targetParts[commonIndex].trim().equals(baseParts[commonIndex].trim())) {
            common.append(targetParts[commonIndex].trim() + pathSeparator);
            commonIndex++;
        }

        // With nothing in common, an existing target file is returned as an absolute path.
        // Otherwise the exception ends up in the public wrapper, which returns the target as
        // given.
        if (commonIndex == 0) {
            File ff = new File(targetFile);
            if (ff.exists() && ff.isFile()) {
                return ff.getAbsolutePath();
            } else {
                throw new IllegalArgumentException("No common path element found for '"
                        + normalizedTarget + "' and '" + normalizedOriginal + "'");
            }
        }
        // is the base a file or directory?
        boolean baseIsFile = true;
        File baseResource = new File(normalizedOriginal);
        if (baseResource.exists()) {
            baseIsFile = baseResource.isFile();
        } else if (original.endsWith(pathSeparator)) {
            baseIsFile = false;
        }

        StringBuffer relative = new StringBuffer();

        if (baseParts.length != commonIndex)
        {
            // Example: base "/sd/a/b.html" and target "/sd/c/d.png" share "", "sd", so
            // `commonIndex` is 2. A file base with 4 parts needs 4-2-1 = 1 "../", giving
            // "../c/d.png".
            int numDirsUp = baseIsFile ? baseParts.length - commonIndex - 1
                    : baseParts.length - commonIndex;
            for (int i = 0; i < numDirsUp; i++) {
                relative.append(".." + pathSeparator);
            }
        }
        // The common prefix was rebuilt with separators, so its length marks where the unshared
        // tail of the target starts.
        relative.append(normalizedTarget.substring(common.length()));
        return relative.toString();
    }

    /**
     * Deletes children before their directory, because `File.delete` only removes empty
     * directories. A null `listFiles` result, as for an unreadable directory, is skipped, and
     * failed deletes are ignored.
     */
    public static void delectFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delectFile(f);
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    public static void noticeClear(Context context) {
        // Cancels every notification this app has posted.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * Incremented after each post, so every notification has its own id and does not replace the
     * previous one.
     */
    private static int noticeId = 1;// 需累计

    public static void notice(ZDWindow zdWindow, String info) {
        // Both shortcut overloads use `MainActivityZDLLQ.getInstance()` as the context. This one
        // uses `info` as both ticker text and content text.
        notice(MainActivityZDLLQ.getInstance(), zdWindow, info, info);
    }

    public static void notice(ZDWindow zdWindow, String info, String contentInfo) {
        notice(MainActivityZDLLQ.getInstance(), zdWindow, info, contentInfo);
    }

    /**
     * Posts an auto-cancelling notification with default sound, vibration and lights. Tapping it
     * opens `MainActivityZDLLQ` with the window's index as an extra. Any exception, such as a null
     * context, is caught and printed.
     */
    public static void notice(Context context, ZDWindow zdWindow, String info, String contentInfo) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String top = context.getString(R.string.app_name);
            String windowInfo = zdWindow.getIndexAndNameForShow(false);
            top = top + windowInfo;    //上方大标题：应用名 + 窗口序号和名称
            String ticker = windowInfo + ":" + info;    //通知栏滚动提示：窗口序号和名称:提示内容
            Intent notificationIntent = new Intent(context, MainActivityZDLLQ.class);
            notificationIntent.putExtra(MainActivityZDLLQ.ActivedWindowIndex, zdWindow.getWindowIndex());
            // `noticeId` doubles as the request code. Pending intents that differ only in extras
            // would otherwise be merged, and `FLAG_UPDATE_CURRENT` would overwrite the window
            // index of earlier notifications.
            PendingIntent contentIntent = PendingIntent.getActivity(context, noticeId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notice = new NotificationCompat.Builder(context).setLargeIcon(
                    BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_launcher)).setSmallIcon(R.drawable.ic_launcher_smail).setTicker(ticker).setContentTitle(top)
                    .setContentText(contentInfo)
                    .setAutoCancel(true).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_ALL).getNotification();

            nm.notify(noticeId++, notice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes `content` in the platform default charset and returns false if writing or closing
     * failed. Closing the writer also closes `os`, so the caller cannot write to it afterwards.
     */
    public static boolean writeOutputStream(String content, OutputStream os) {
        boolean isSuccess = true;
        OutputStreamWriter osw = new OutputStreamWriter(os);
        try {
            osw.write(content);
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        try {
            osw.close(); // the writer's buffer reaches the stream here
        } catch (IOException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }


    /**
     * Returns null when the stream could not be read; otherwise it decodes with the detected
     * charset.
     */
    public static String readInputStreamAutoDecode(InputStream is) {
        byte[] data = getBytesFromInputStream(is);
        return data == null ? null : getAutoDecodeString(data);
    }

    public static String readInputStream(InputStream is) {
        return readInputStream(is, "UTF-8");
    }

    /**
     * An unsupported charset name gives "" rather than an exception.
     */
    private static String readInputStream(InputStream is, String charset) {
        String result;
        try {
            result = readInputStream(new InputStreamReader(is, charset));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Reads the whole reader in 1024-char chunks and returns "" on any failure. Interruption is
     * checked between chunks. `Thread.interrupted()` clears the thread's interrupt flag, and the
     * catch turns the interruption into an empty result.
     */
    public static String readInputStream(InputStreamReader streamReader) {
        BufferedReader inputReader = null;
        try {

            inputReader = new BufferedReader(streamReader);
            StringBuilder sb = new StringBuilder();
            char temp[] = new char[1024];
            int size = 0;
            while ((size = inputReader.read(temp)) != -1) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                sb.append(temp, 0, size);
            }
            inputReader.close();
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closes the reader when reading failed partway. After a successful read the second
            // `close` has no further effect on the `BufferedReader`.
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Reads the stream to the end in 4 KB chunks and closes it. It returns null on an I/O error or
     * interruption, and an empty array for an empty stream.
     */
    public static byte[] getBytesFromInputStream(InputStream is) {
        byte[] result = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        try {
            bis = new BufferedInputStream(is);
            baos = new ByteArrayOutputStream();
            byte temp[] = new byte[1024 * 4];
            int size = 0;
            while ((size = bis.read(temp)) != -1) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                baos.write(temp, 0, size);
            }
            result = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * to slurp the given InputStream and write it to the given OutputStream.
     */
    public static void copyStream(InputStream is, OutputStream os) throws Exception {
        // Neither stream is closed or flushed here; that stays with the caller. Interruption is
        // thrown to the caller as `InterruptedException`.
        final byte[] buffer = new byte[4096];
        for (; ; ) {
            final int n = is.read(buffer);
            if (-1 == n) {
                break;
            } else {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                os.write(buffer, 0, n);
            }
        }
    }

    /**
     * 获取文件的编码
     */
    private static String getFileEncode(byte[] data) {
        // If `EncodingDetect` throws, the name "UTF8" is used instead.
        String enc;
        try {
            enc = EncodingDetect.getDetect(data);
        } catch (Exception e) {
            e.printStackTrace();
            enc = "UTF8";
        }

        return enc;
    }

    /**
     * Decodes with the detected charset. If that name is not supported, it falls back to the
     * platform default charset.
     */
    public static String getAutoDecodeString(byte[] data) {
        String enc = getFileEncode(data);

        String decodeStr = null;
        try {
            decodeStr = new String(data, enc);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decodeStr = new String(data);
        }
        return decodeStr;
    }

    /**
     * Uses `android.text.ClipboardManager`, which stores plain text through `setText`. A null
     * `textToCopy` does nothing and shows no toast; a null or empty `toast` shows the default
     * copy-success message.
     */
    public static void copyTextToClipboard(Context context, String textToCopy, String toast) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (textToCopy != null) {
            cmb.setText(textToCopy);
            if (toast != null && toast.length() > 0) Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            else Toast.makeText(context, R.string.Commons_CopySuccess, Toast.LENGTH_SHORT).show();
        }
    }
}

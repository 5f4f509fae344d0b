/*
 * Keeps plain-text logs in files on external storage. appendLog, readLog and clearLog all work on
 * the same file under the aaalog directory. The two appendTouchLog methods write to two separate
 * files under another directory. Each append opens the file, writes one line ending in CRLF and
 * closes it, so separate calls produce separate lines.
 */
package com.talretix.redpacket.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class LogFileUtils {

    /**
     * 记录日志到sd卡中
     * @param log
     */
    public static void appendLog(String log) {
        // The directory path is built by string concatenation on the external storage root, and
        // the file name is shared with clearLog and readLog.
        File file=new File(Environment.getExternalStorageDirectory()+"/aaalog","wechatLog.txt");
        try {
            if(!file.exists()){
                // mkdirs creates the directory if it is missing, so the first append after a fresh
                // install or after clearLog can still create the file.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            // If the file cannot be created the log entry is silently dropped.
            return ;
        }

        try {
            boolean append = true;
            // Opening with append true keeps earlier entries; for example, appending "a" and then
            // "b" leaves "a\r\nb\r\n" in the file.
            FileWriter fw = new FileWriter(file, append);
            fw.write(log);
            fw.write("\r\n");
            fw.flush();
            fw.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清空sd卡中的log
     */
    public static void clearLog() {
        // Deletes the whole file rather than truncating it; the directory remains, and the next
        // appendLog recreates the file.
        File file=new File(Environment.getExternalStorageDirectory()+"/aaalog", "wechatLog.txt");
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * 读取sd卡中记录的log信息
     */
    public static String readLog() {
        File file = new File(Environment.getExternalStorageDirectory() + "/aaalog", "wechatLog.txt");
        if (!file.exists()) {
            try {
                // Creates an empty file when none exists, without creating the directory first; if
                // the directory is missing, the IOException is printed and the read below then
                // fails in the same way.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String res="";
        try {
            FileInputStream fin = new FileInputStream(file);

            // The whole file is read into a buffer sized by available() in a single read call.
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            // Decoded as UTF-8; an empty file gives "", and so does any read failure, because res
            // starts as "".
            res = new String(buffer,"UTF-8");
            if(TextUtils.isEmpty(res)){
            }
            fin.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return res;
    }


    /*****
     * 记录到触动里
     * @param log
     */
    public static void appendTouchLog1(String log) {
        // Same steps as appendLog, but writes to a first file in a separate directory that readLog
        // and clearLog never touch.
        File file=new File(Environment.getExternalStorageDirectory()+"/TouchSprite","wechatLog1.txt");
        try {
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            return ;
        }

        try {
            boolean append = true;
            FileWriter fw = new FileWriter(file, append);
            fw.write(log);
            fw.write("\r\n");
            fw.flush();
            fw.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void appendTouchLog2(String log) {
        // Same steps again, writing to a second file in that directory, so the two appendTouchLog
        // methods keep separate logs.
        File file=new File(Environment.getExternalStorageDirectory()+"/TouchSprite","wechatLog2.txt");
        try {
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
            return ;
        }

        try {
            boolean append = true;
            FileWriter fw = new FileWriter(file, append);
            fw.write(log);
            fw.write("\r\n");
            fw.flush();
            fw.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

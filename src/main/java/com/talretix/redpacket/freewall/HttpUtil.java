/*
 * Blocking HTTP GET helpers that return the response body decoded as UTF-8, or null on a non-200
 * status or a caught exception. get() uses a plain connection. getWithParams() builds a
 * URL-encoded query string, needs an HTTPS URL, installs a TLS socket factory and can add a
 * signature header. Both share the timeout setup and the stream reader, and both use closeQuietly
 * in their finally blocks to release the stream and the connection.
 */
package com.talretix.redpacket.freewall;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil {
    /**
     * The connect limit is 5 seconds, and the read limit is 60 seconds for each blocking read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;

    public static String get(String apiUrl) {
        String result = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            setTimeouts(conn);

            // getResponseCode sends the request. Any status other than 200, even another 2xx code,
            // leaves result null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                result = readStream(is, "utf-8");
            }

        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still closes the stream and disconnects before this null reaches
            // the caller.
            return null;
        } finally {
            closeQuietly(is);
            closeQuietly(conn);
        }

        return result;
    }

    /**
     * 带参数的get请求
     * 
     * @param baseUrl 请求地址
     * @param params 查询参数
     * @param signature 签名，非空时放入X-Auth-Signature请求头
     * @return 响应内容，失败时为null
     */
    public static String getWithParams(String baseUrl, Map<String, String> params, String signature) {
        // Only values are URL-encoded. Keys are appended as they are, and a null value yields
        // "key=". For example, a map of a to "x y" gives the query a=x+y.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            Set<Entry<String, String>> entrySet = params.entrySet();
            Iterator<Entry<String, String>> it = entrySet.iterator();
            while (it.hasNext()) {
                Entry<String, String> entry = it.next();
                try {
                    sb.append(entry.getKey()).append("=");
                    if (entry.getValue() != null) {
                        sb.append(URLEncoder.encode(entry.getValue(), "utf-8"));
                    } else {
                        sb.append("");
                    }

                    sb.append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            // 去掉末尾多余的 &
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } else {
            sb.append("");
        }

        String result = null;
        HttpsURLConnection conn = null;
        InputStream is = null;
        try {
            // "?" is always appended, so a null or empty map requests "baseUrl?".
            URL url = new URL(baseUrl + "?" + sb.toString());
            conn = (HttpsURLConnection) url.openConnection();
            // The socket factory and the header must be set before getResponseCode connects.
            // Setting them afterwards throws IllegalStateException.
            conn.setSSLSocketFactory(createSocketFactory());

            if (!TextUtils.isEmpty(signature)) {
                conn.setRequestProperty("X-Auth-Signature", signature);
            }

            conn.setRequestMethod("GET");

            setTimeouts(conn);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                result = readStream(is, "utf-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
            closeQuietly(conn);
        }

        return result;
    }

    private static String readStream(InputStream is, String charset) throws IOException {
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 128-byte reads is still decoded intact.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[128];
        int len = -1;
        while ((len = is.read(buffer)) != -1) {
            byteStream.write(buffer, 0, len);
        }
        String result = new String(byteStream.toByteArray(), charset);
        closeQuietly(byteStream);
        return result;
    }

    /**
     * Accepts any object and ignores types that the chain below does not match. Exceptions from
     * close or disconnect are printed and swallowed.
     */
    public static void closeQuietly(Object closeable) {
        try {
            // io类
            if (closeable != null) {
                // HttpsURLConnection is a subclass of HttpURLConnection, so the HTTPS connection
                // from getWithParams is disconnected by the HttpURLConnection branch.
                if (closeable instanceof InputStream) {
                    ((InputStream) closeable).close();
                } else if (closeable instanceof OutputStream) {
                    ((OutputStream) closeable).close();
                } else if (closeable instanceof Reader) {
                    ((Reader) closeable).close();
                } else if (closeable instanceof Writer) {
                    ((Writer) closeable).close();
                } else if (closeable instanceof HttpURLConnection) {
                    ((HttpURLConnection) closeable).disconnect();
                } else if (closeable instanceof DataOutputStream) {
                    ((DataOutputStream) closeable).close();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setTimeouts(HttpURLConnection conn) {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
    }

    private static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        // 使用系统默认的证书信任管理器。
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Besides the trust managers, the null key managers and the null SecureRandom also fall
        // back to the installed defaults.
        sslContext.init(null, null, null);
        // A fresh SSLContext is created on every getWithParams call.
        return sslContext.getSocketFactory();
    }
}

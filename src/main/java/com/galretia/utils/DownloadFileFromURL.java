package com.galretia.utils;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;

import org.apache.commons.httpclient.Cookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTP downloads: GET into memory or into a file (through the "uncomplete" folder of the download cache, so
 * that an interrupted download can be resumed), form POST, and HEAD requests.
 * <p>
 * Every failure is reported as an {@link ExceptionCantDownloadFile} whose <code>httpStatus</code> holds the
 * HTTP status of the answer, or 0 when no answer came (network error, timeout).
 */
public final class DownloadFileFromURL
{
    /**
     * A constant indicating the buffer size.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Connect and read timeout (ms) when the caller gives none.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private static final int MAX_REDIRECTS = 5;

    private static final int PERCENT = 100;

    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    /**
     * Folder of the download cache holding the downloads in progress.
     */
    private static final String UNCOMPLETEFOLDER = "uncomplete";

    private DownloadFileFromURL()
    {
        // static class
    }

    /**
     * Downloads a resource into memory.
     * 
     * @param url the URL
     * @return the content
     * @throws ExceptionCantDownloadFile if the download fails
     */
    public static byte[] download(String url) throws ExceptionCantDownloadFile
    {
        try
        {
            // With no progress indicator copy never throws ExceptionInterrupt; it is wrapped only
            // to satisfy the signature.
            return download(url, null);
        }
        catch (ExceptionInterrupt e)
        {
            // without progress indicator there is no interrupt
            throw newException(url, 0, e);
        }
    }

    /**
     * Downloads a resource into memory.
     * 
     * @param url the URL
     * @param progress (optional) the progress indicator, asked for interrupts
     * @return the content
     * @throws ExceptionCantDownloadFile if the download fails
     * @throws ExceptionInterrupt if the user stopped the download
     */
    public static byte[] download(String url, ProgressIndicator progress) throws ExceptionCantDownloadFile,
            ExceptionInterrupt
    {
        HttpURLConnection conn = open(url, "GET", null, 0, null, null, null);
        return readAll(url, conn, progress);
    }

    /**
     * Posts a form and returns the answer.
     * 
     * @param url the URL
     * @param args the form fields
     * @param contentType the content type of the request, e.g. "application/x-www-form-urlencoded"
     * @param progress (optional) the progress indicator, asked for interrupts
     * @return the content of the answer
     * @throws ExceptionCantDownloadFile if the request fails
     * @throws ExceptionInterrupt if the user stopped the request
     */
    public static byte[] post(String url, HashMap<String, String> args, String contentType, ProgressIndicator progress)
            throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        StringBuilder body = new StringBuilder();
        if (args != null)
        {
            for (Map.Entry<String, String> arg : args.entrySet())
            {
                // Fields are joined as key=value with '&', both URL-encoded; a null value gives
                // "key=". The field order follows the HashMap.
                if (body.length() > 0)
                {
                    body.append('&');
                }
                body.append(HTTPUtils.urlEncode(arg.getKey())).append('=');
                if (arg.getValue() != null)
                {
                    body.append(HTTPUtils.urlEncode(arg.getValue()));
                }
            }
        }
        HttpURLConnection conn = open(url, "POST", contentType, 0, null, null,
                body.toString().getBytes(StandardCharsets.UTF_8));
        return readAll(url, conn, progress);
    }

    /**
     * Downloads a resource into a file. The data is written first in the "uncomplete" folder of the download
     * cache and moved to the file when complete; an interrupted download is kept there to be resumed.
     * 
     * @param url the URL
     * @param fileName the file to write
     * @param timeout connect and read timeout in ms (0 or less for the default)
     * @param progress (optional) the progress indicator, asked for interrupts
     * @param resume true to resume an earlier uncomplete download of the same URL
     * @param forceNew true to discard an earlier uncomplete download of the same URL
     * @param cookies (optional) the cookies to send
     * @return the description of the downloaded resource
     * @throws ExceptionCantDownloadFile if the download fails
     * @throws ExceptionInterrupt if the user stopped the download
     */
    public static WebResourceDescriptor downloadHTTP(String url, String fileName, int timeout,
            ProgressIndicator progress, boolean resume, boolean forceNew, Cookie[] cookies)
            throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        // There is one uncomplete file per URL, so later calls with the same URL resume into the
        // same file.
        File partFile = getUncompleteFile(url);
        if (FileHelper.checkAndCreate(partFile.getParent()) == null)
        {
            throw newException(url, 0, new IOException("Can't create the folder " + partFile.getParent()));
        }
        // Without resume the kept data is dropped, and the length read next is 0.
        if (forceNew || !resume)
        {
            partFile.delete();
        }

        long start = partFile.length();
        // Range is sent only when data is kept, e.g. 1000 bytes kept gives "bytes=1000-".
        HttpURLConnection conn = open(url, "GET", null, timeout, cookies, start > 0 ? Long.valueOf(start) : null, null);
        int status = getStatus(url, conn);
        // A 416 means the kept data no longer fits the resource; there is one retry from zero
        // without Range.
        if (start > 0 && status == HTTP_RANGE_NOT_SATISFIABLE)
        {
            // the uncomplete file does not fit the resource any more: start again
            conn.disconnect();
            partFile.delete();
            start = 0;
            conn = open(url, "GET", null, timeout, cookies, null, null);
            status = getStatus(url, conn);
        }
        if (!HTTPUtils.isHTTPStatusOK(status))
        {
            conn.disconnect();
            throw newException(url, status, null);
        }
        // A server that ignores Range answers 200 with the whole body; the file is then rewritten
        // from the start.
        boolean append = start > 0 && status == HttpURLConnection.HTTP_PARTIAL;
        if (!append)
        {
            start = 0;
        }

        long length = conn.getContentLengthLong();
        // With 1000 bytes kept and a Content-Length of 4000, total is 5000 and progress starts at
        // 20%. An unknown length gives -1, and no percent is reported.
        long total = length < 0 ? -1 : start + length;
        String label = FileHelper.getFileNameFromPath(fileName);
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = conn.getInputStream();
            out = new FileOutputStream(partFile, append);
            copy(in, out, start, total, label, progress);
            // The file is closed before the move so all data is on disk; out is nulled so finally
            // doesn't close it twice.
            out.close();
            out = null;

            File target = new File(fileName);
            if (target.getParent() != null)
            {
                FileHelper.checkAndCreate(target.getParent());
            }
            // The file is moved only after a full copy. An ExceptionInterrupt or IOException
            // leaves it in the uncomplete folder for a later resume.
            Files.move(partFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

            WebResourceDescriptor descriptor = newDescriptor(url, conn);
            // The length comes from the written file, not from Content-Length, which covers only
            // the last part when resuming.
            descriptor.setFileLength(target.length());
            return descriptor;
        }
        catch (IOException e)
        {
            // A read failure carries the status of the answer, e.g. 206, not 0.
            throw newException(url, status, e);
        }
        finally
        {
            close(in);
            close(out);
            conn.disconnect();
        }
    }

    /**
     * Sends a HEAD request.
     * 
     * @param url the URL
     * @return the headers of the answer (names in lower case), or null if the request failed
     */
    public static Map<String, String> getHTTPResponseHead(String url)
    {
        try
        {
            HttpURLConnection conn = open(url, "HEAD", null, 0, null, null, null);
            try
            {
                int status = getStatus(url, conn);
                if (!HTTPUtils.isHTTPStatusOK(status))
                {
                    return null;
                }
                return getHeaders(conn);
            }
            finally
            {
                conn.disconnect();
            }
        }
        catch (ExceptionCantDownloadFile e)
        {
            return null;
        }
    }

    /**
     * Reads a date header.
     * 
     * @param head the headers returned by {@link #getHTTPResponseHead(String)}
     * @param key the header name, e.g. "last-modified"
     * @return the date, or null if the header is missing or not a HTTP date
     */
    public static Date getResponseDateHeader(Map head, String key)
    {
        // Keys are lower-cased to match the map built by getHeaders.
        Object value = head.get(key.toLowerCase());
        if (value == null)
        {
            return null;
        }
        try
        {
            // Only the RFC 1123 form is parsed; other date forms give null.
            return Date.from(ZonedDateTime.parse(value.toString().trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant());
        }
        catch (DateTimeParseException e)
        {
            return null;
        }
    }

    /**
     * Describes a resource from the headers of a HEAD request.
     * 
     * @param url the URL
     * @return the description (content type, dates, length)
     * @throws ExceptionCantDownloadFile if the request fails
     */
    public static WebResourceDescriptor getWebResourceDescriptor(String url) throws ExceptionCantDownloadFile
    {
        HttpURLConnection conn = open(url, "HEAD", null, 0, null, null, null);
        try
        {
            int status = getStatus(url, conn);
            if (!HTTPUtils.isHTTPStatusOK(status))
            {
                throw newException(url, status, null);
            }
            WebResourceDescriptor descriptor = newDescriptor(url, conn);
            // This is -1 when the answer has no Content-Length.
            descriptor.setFileLength(conn.getContentLengthLong());
            return descriptor;
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Removes the data kept for an interrupted download.
     * 
     * @param url the URL of the download
     */
    public static void removeUncompleteDownloadFile(String url)
    {
        getUncompleteFile(url).delete();
    }

    // /////
    // PRIVATE
    // /////

    private static File getUncompleteFile(String url)
    {
        return new File(SystemProperties.getInstance().getDownloadCachePath() + UNCOMPLETEFOLDER + File.separatorChar
                + FileHelper.md5FromString(url));
    }

    /**
     * Opens a connection and sends the request, following the redirections (also between http and https).
     */
    private static HttpURLConnection open(String url, String method, String contentType, int timeout,
            Cookie[] cookies, Long rangeStart, byte[] body) throws ExceptionCantDownloadFile
    {
        int time = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        String location = url;
        try
        {
            for (int redirects = 0;; redirects++)
            {
                URL u = new URL(location);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                // Redirects are followed by hand so every hop gets cookies matched to its own
                // host, plus the Range, the timeout and the redirect limit.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(time);
                conn.setReadTimeout(time);
                conn.setRequestMethod(method);
                String cookieHeader = getCookieHeader(cookies, u);
                if (cookieHeader != null)
                {
                    conn.setRequestProperty("Cookie", cookieHeader);
                }
                if (rangeStart != null)
                {
                    conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");
                }
                if (body != null)
                {
                    conn.setDoOutput(true);
                    if (contentType != null)
                    {
                        conn.setRequestProperty("Content-Type", contentType);
                    }
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream out = conn.getOutputStream();
                    try
                    {
                        out.write(body);
                    }
                    finally
                    {
                        out.close();
                    }
                }
                int status = conn.getResponseCode();
                String next = conn.getHeaderField("Location");
                // Statuses 300 to 303, 307 and 308 are redirects; 304 is returned as an answer.
                if (status >= HttpURLConnection.HTTP_MULT_CHOICE && status <= HttpURLConnection.HTTP_SEE_OTHER
                        || status == 307 || status == 308)
                {
                    // Five redirects are followed; the sixth redirect answer fails with its own
                    // status, reported against the first URL.
                    if (next == null || redirects >= MAX_REDIRECTS)
                    {
                        conn.disconnect();
                        throw newException(url, status, null);
                    }
                    conn.disconnect();
                    // Location is resolved against the current URL, so relative locations work.
                    location = new URL(u, next).toString();
                    // A 303 after a POST becomes a GET without body; other redirects resend the
                    // same method and body.
                    if (status == HttpURLConnection.HTTP_SEE_OTHER && body != null)
                    {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                return conn;
            }
        }
        catch (IOException e)
        {
            throw newException(url, 0, e);
        }
        catch (ClassCastException e)
        {
            // not an http(s) URL
            throw newException(url, 0, e);
        }
    }

    private static int getStatus(String url, HttpURLConnection conn) throws ExceptionCantDownloadFile
    {
        try
        {
            return conn.getResponseCode();
        }
        catch (IOException e)
        {
            throw newException(url, 0, e);
        }
    }

    private static byte[] readAll(String url, HttpURLConnection conn, ProgressIndicator progress)
            throws ExceptionCantDownloadFile, ExceptionInterrupt
    {
        int status = getStatus(url, conn);
        InputStream in = null;
        try
        {
            if (!HTTPUtils.isHTTPStatusOK(status))
            {
                throw newException(url, status, null);
            }
            in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, 0, conn.getContentLengthLong(), FileHelper.getFileNameFromPath(url), progress);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw newException(url, status, e);
        }
        finally
        {
            close(in);
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, long done, long total, String label,
            ProgressIndicator progress) throws IOException, ExceptionInterrupt
    {
        byte[] buf = new byte[BUFFER_SIZE];
        int count;
        long read = done;
        while ((count = in.read(buf)) != -1)
        {
            // The interruption is checked after each read and before writing, so the last chunk
            // read is not written.
            if (progress != null && progress.isInterrupted())
            {
                throw new ExceptionInterrupt();
            }
            out.write(buf, 0, count);
            read += count;
            if (progress != null && total > 0)
            {
                // The arithmetic is in long, e.g. 2500 of 5000 bytes gives 2500 * 100 / 5000 = 50.
                progress.progress(label, read * PERCENT / total, ProgressIndicator.PERCENT);
            }
        }
    }

    private static Map<String, String> getHeaders(HttpURLConnection conn)
    {
        Map<String, String> headers = new HashMap<String, String>();
        for (Iterator<Map.Entry<String, List<String>>> it = conn.getHeaderFields().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, List<String>> header = it.next();
            if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty())
            {
                // For a repeated header the last value is kept; the status line, with its null
                // key, is skipped.
                headers.put(header.getKey().toLowerCase(), header.getValue().get(header.getValue().size() - 1));
            }
        }
        return headers;
    }

    private static WebResourceDescriptor newDescriptor(String url, HttpURLConnection conn)
    {
        WebResourceDescriptor descriptor = new WebResourceDescriptor(url);
        descriptor.setContentType(conn.getContentType());
        descriptor.setContentDisposition(conn.getHeaderField("Content-Disposition"));
        // The date comes from Last-Modified, then the Date header, then the current time.
        long date = conn.getLastModified();
        if (date <= 0)
        {
            date = conn.getDate();
        }
        if (date <= 0)
        {
            date = new Date().getTime();
        }
        descriptor.setDate(date);
        descriptor.setExpires(conn.getExpiration());
        return descriptor;
    }

    /**
     * @return the Cookie header for the cookies matching the host of the URL, or null if none
     */
    private static String getCookieHeader(Cookie[] cookies, URL url)
    {
        if (cookies == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String host = url.getHost().toLowerCase();
        for (Cookie cookie : cookies)
        {
            if (cookie == null)
            {
                continue;
            }
            String domain = cookie.getDomain();
            if (domain != null)
            {
                domain = domain.toLowerCase();
                // A leading dot is ignored; the cookie goes to that host and its subdomains. A
                // cookie without a domain goes to every host.
                if (domain.startsWith("."))
                {
                    domain = domain.substring(1);
                }
                if (!host.equals(domain) && !host.endsWith("." + domain))
                {
                    continue;
                }
            }
            // Secure cookies are sent only over https.
            if (cookie.getSecure() && !"https".equalsIgnoreCase(url.getProtocol()))
            {
                continue;
            }
            String path = cookie.getPath();
            if (path != null && path.length() > 0)
            {
                String urlPath = url.getPath().length() > 0 ? url.getPath() : "/";
                // Paths match on a '/' boundary: "/a" matches "/a" and "/a/b" but not "/ab".
                // charAt is in range because urlPath is longer than path here.
                if (!urlPath.equals(path) && !(urlPath.startsWith(path)
                        && (path.endsWith("/") || urlPath.charAt(path.length()) == '/')))
                {
                    continue;
                }
            }
            if (sb.length() > 0)
            {
                sb.append("; ");
            }
            sb.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static ExceptionCantDownloadFile newException(String url, int httpStatus, Throwable cause)
    {
        ExceptionCantDownloadFile ex = new ExceptionCantDownloadFile();
        ex.httpStatus = httpStatus;
        MessageInfo info = new MessageInfo(2, "ERR-DD-URL002", "$err.URLLoadingError", LocaleMessageManager
                .getInstance().getMessage("$err.CantLoadURL", new String[] { url }));
        if (httpStatus != 0)
        {
            info.addDetail("HTTP " + httpStatus);
        }
        if (cause != null)
        {
            info.addDetail(String.valueOf(cause.getMessage()));
            ex.initCause(cause);
        }
        ex.setMessageInfo(info);
        return ex;
    }

    private static void close(java.io.Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (IOException e)
            {
                // Close failures are recorded, not thrown, so they don't hide the exception
                // already on its way out.
                MessageStack.getInstance().addException(e);
            }
        }
    }
}

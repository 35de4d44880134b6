/*
 * Queries a CDDB server over HTTP GET to fill a CdInfo with album and track metadata, in two calls
 * that must run in order. categorySearch builds a query command from the disc id, track count,
 * track offsets and total time, and stores the category from the reply in the CdInfo. doCddbFreeDB
 * then reads that stored category and the same disc id to fetch the full record, and parses its
 * key=value lines into album and track fields. Both calls go through connect, which keeps the open
 * HttpURLConnection in a field that disconnect later closes, and both identify the client with the
 * same hello and proto parameters.
 */
package com.galretia.utils;

import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.version.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CddbFreeDB {

    private URL url;
    /**
     * Holds the connection last opened by connect; each connect overwrites it, so disconnect only
     * ever closes the most recent one.
     */
    private HttpURLConnection server;
    private CdInfo cdInfo;
    private static final String SERVERFREEDB = new String("http://www.mediasync.example/cgi-bin/cddb.cgi");
    private static final String CDDB = new String("cddb");
    private static final String QUERY = new String("query");
    private static final String HELLO = new String("hello");
    private static final String READ = new String("read");
    private static final String CLIENTHOSTNAME = new String("mediasync.example");
    /**
     * Read once at class load, like CLIENTNAME below, so later changes to these properties do not
     * reach the hello string.
     */
    private static final String CLIENTNAMEUSER = ApplicationProperties.getInstance().getValue("UID");
    private static final String CLIENTNAME = SystemProperties.getInstance().getManufacturer() + "_" + SystemProperties.getInstance().getProductID();
    private static final String CLIENTVERSION = Version.VERSION;
    private static final String PROTOCOL = new String("6");
    private static final String FIELDSEPERATOR = new String(" / ");
    /**
     * Fixed positions in the first status line: the three-digit code sits at 0..2, the category
     * starts at 4, and the search for the space that ends it begins at 6.
     */
    private static final int OFFSET3 = 3;
    private static final int OFFSET4 = 4;
    private static final int OFFSET6 = 6;
    /**
     * categorySearch maps both a 200 and a 210 reply to CODEFOUNDCATEGORY, while doCddbFreeDB
     * returns CODEFOUNDCDDB when its first line contains 210.
     */
    public static final int CODEFOUNDCATEGORY = 200;
    public static final int CODEFOUNDCDDB = 210;
    /**
     * Charset taken from the Content-Type of the last read reply, used both to decode the stream
     * and to re-encode each line.
     */
    private String sCharset;

    /**
     * Constructor
     * 
     * @param cdInfo CdInfo
     */
    public CddbFreeDB(CdInfo cdInfo) {
        this.cdInfo = cdInfo;
    }

    /**
     * Open Http connection
     * 
     * @param url String
     * @throws IOException
     */
    public final void connect(String url) throws IOException {
        this.url = new URL(url);
        server = (HttpURLConnection) this.url.openConnection();
        server.setDoInput(true);
        server.setDoOutput(true);
        server.setRequestMethod("GET");
        server.connect();
    }

    /**
     * Close Http connection
     */
    public final void disconnect() {
        // With no prior connect, server is null and nothing is done.
        if (server != null) {
            server.disconnect();
        }
    }

    /**
     * Category search 1rst step
     * 
     * @param pi ProgressIndicator
     * @return int (CODEFOUNDCATEGORY if a category was found, otherwise the server code or 0)
     * @throws ExceptionInterrupt
     */
    public final int categorySearch(ProgressIndicator pi) throws ExceptionInterrupt {
        int statutReponse = 0;
        StringBuffer bfCmd = new StringBuffer("cmd=");
        bfCmd.append(CDDB + "+");
        bfCmd.append(QUERY + "+");
        // A zero id returns 0 before any network access, so callers see 0 rather than a server
        // code.
        if (cdInfo.getCDDBId() == 0) { // Get CddbId (HashId) to query CDDBId must be != 0
            return statutReponse;
        }
        // Sent as lowercase hex of the int value without zero padding, e.g. 0x0a1b2c3d becomes
        // a1b2c3d.
        String hashcdResult = Integer.toHexString((int) cdInfo.getCDDBId());
        bfCmd.append(hashcdResult + "+");
        bfCmd.append(String.valueOf(cdInfo.getTrackCount()) + "+");
        int[] offsetTablo = cdInfo.getTableContents();
        // Stops one short of the table's length, so its last entry is not sent and the total time
        // follows as the final field; e.g. offsets {150, 20000, 41000, 60000}, 3 tracks and total
        // 800 give +3+150+20000+41000+800.
        for (int i = 0; i < offsetTablo.length - 1; i++) {
            bfCmd.append(String.valueOf(offsetTablo[i]) + "+");
        }
        bfCmd.append(cdInfo.getItotalTime());
        StringBuffer bfHello = new StringBuffer("");
        bfHello.append(HELLO + "=" + CLIENTNAMEUSER + "+" + CLIENTHOSTNAME + "+" + CLIENTNAME + "+" + CLIENTVERSION);
        bfHello.append("&");
        bfHello.append("proto=" + PROTOCOL);
        StringBuffer bfCompletURL = new StringBuffer("");
        // In a query string '+' decodes as a space, so the server sees space-separated command
        // words, e.g. cmd=cddb+query+id+count+offsets+total&hello=...&proto=6.
        bfCompletURL.append(SERVERFREEDB + "?" + bfCmd + "&" + bfHello);
        // Connect HttpURL and read the answer
        try {
            connect(bfCompletURL.toString());
            // The interrupt flag is checked only after the connection is open; on interrupt the
            // message is queued on MessageStack and also carried by the thrown exception.
            if (pi.isInterrupted()) {
                String message = LocaleMessageManager.getInstance().getMessage("$err.DownloadInterrupt", new String[] {bfCompletURL.toString()});
                MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", message);
                MessageStack.getInstance().addMessage(messageInfo);
                ExceptionInterrupt exceptionInterrupt = new ExceptionInterrupt();
                exceptionInterrupt.setMessageInfo(messageInfo);
                exceptionInterrupt.fillInStackTrace();
                throw exceptionInterrupt;
            }
            // Input stream
            BufferedReader dis = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = dis.readLine();
            // A null, short or non-numeric first line makes substring or parseInt throw before the
            // assignment, so the catches below record it and 0 is returned.
            statutReponse = Integer.parseInt(line.substring(0, OFFSET3));
            if (statutReponse == CODEFOUNDCATEGORY) {
                // E.g. '200 rock a1b2c3d Artist / Album' gives indexOf(" ", 6) = 8 and category
                // 'rock'.
                String category = line.substring(OFFSET4, line.indexOf(" ", OFFSET6));
                cdInfo.setCategory(category);
                statutReponse = CODEFOUNDCATEGORY;
            }
            else if (statutReponse == CODEFOUNDCDDB) {
                // On 210 the matches follow on separate lines; only the first is read, and its
                // first word becomes the category, e.g. 'jazz a1b2c3d Artist / Album' gives
                // 'jazz'.
                line = dis.readLine();
                String category = line.substring(0, line.indexOf(" "));
                cdInfo.setCategory(category);
                statutReponse = CODEFOUNDCATEGORY;
            }
            else {
                statutReponse = Integer.parseInt(line.substring(0, OFFSET3));
            }
        }
        catch (IOException ex2) {
            // Failures are recorded on MessageStack rather than thrown; the result is whatever
            // code was parsed before the failure, or 0.
            MessageStack.getInstance().addException(ex2);
        }
        catch (Exception ex3) {
            MessageStack.getInstance().addException(ex3);
        }
        return statutReponse;
    }

    /**
     * Cddb Search process 2nd step
     * 
     * @param pi ProgressIndicator
     * @return int (if code = 210 found info)
     * @throws ExceptionInterrupt
     */
    public final int doCddbFreeDB(ProgressIndicator pi) throws ExceptionInterrupt {
        int statutReponse = 0;
        StringBuffer bfCmd = new StringBuffer("cmd=");
        bfCmd.append(CDDB + "+");
        bfCmd.append(READ + "+");
        // Uses the category stored by categorySearch; if that step did not run or failed, whatever
        // category the CdInfo already holds is sent.
        bfCmd.append(cdInfo.getCategory() + "+");
        String hashcdResult = Integer.toHexString((int) cdInfo.getCDDBId());
        bfCmd.append(hashcdResult);
        // Hello (hello=UserName+Hostname+ClientName+Version, proto=6)
        StringBuffer bfHello = new StringBuffer("");
        bfHello.append(HELLO + "=" + CLIENTNAMEUSER + "+" + CLIENTHOSTNAME + "+" + CLIENTNAME + "+" + CLIENTVERSION);
        bfHello.append("&");
        bfHello.append("proto=" + PROTOCOL);
        StringBuffer bfCompletURL = new StringBuffer("");
        bfCompletURL.append(SERVERFREEDB + "?" + bfCmd + "&" + bfHello);
        // Declared outside the try so the finally block can close it.
        BufferedReader dis = null;
        // Connect HttpURL, read the answer, close HttpURL
        try {
            connect(bfCompletURL.toString());
            if (pi.isInterrupted()) {
                String message = LocaleMessageManager.getInstance().getMessage("$err.DownloadInterrupt", new String[] {bfCompletURL.toString()});
                MessageInfo messageInfo = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", message);
                MessageStack.getInstance().addMessage(messageInfo);
                ExceptionInterrupt exceptionInterrupt = new ExceptionInterrupt();
                exceptionInterrupt.setMessageInfo(messageInfo);
                exceptionInterrupt.fillInStackTrace();
                throw exceptionInterrupt;
            }
            // CDDB reading answer
            String s = server.getHeaderField("Content-Type");
            // Everything after the first '=' in Content-Type, e.g. 'text/plain; charset=UTF-8'
            // gives 'UTF-8'; with no '=', indexOf returns -1 and the whole header value is used as
            // the charset name.
            sCharset = s.substring(s.indexOf("=") + 1);
            dis = new BufferedReader(new InputStreamReader(server.getInputStream(), sCharset));
            String line = dis.readLine();
            line = new String(line.getBytes(sCharset), sCharset);
            // A first line containing 210 anywhere counts as found; any other reply leaves the
            // result 0 and nothing is parsed. The loop then starts with this same first line.
            if (line.contains("210")) {
                statutReponse = CODEFOUNDCDDB;
                // Each line goes to the first key it contains, tested in the order DTITLE, DYEAR,
                // DGENRE, TTITLE, so only one branch handles it.
                while (line != null) {
                    if (line.contains("DTITLE")) {
                        String artist = null;
                        String title = null;
                        String value = line.substring(line.indexOf("=") + 1);
                        // 'DTITLE=Various / Hits' marks the disc as various, with one artist slot
                        // per track, while 'DTITLE=Band / Album' stores a single artist. Without
                        // the separator the whole value becomes the album name and the artist
                        // fields keep their earlier values.
                        if ((value.indexOf(FIELDSEPERATOR)) > -1) {
                            artist = value.substring(0, value.indexOf(FIELDSEPERATOR));
                            if (artist.equalsIgnoreCase("Various")) {
                                cdInfo.setVarious(true);
                                cdInfo.setArtistNames(new String[cdInfo.getTrackCount()]);
                            }
                            else {
                                cdInfo.setVarious(false);
                                cdInfo.setArtistNames(new String[1]);
                                cdInfo.getArtistNames()[0] = artist;
                            }
                            cdInfo.setAlbumArtist(artist);
                            title = value.substring(value.indexOf(FIELDSEPERATOR) + FIELDSEPERATOR.length());
                        }
                        else {
                            title = value;
                        }
                        cdInfo.setAlbumName(title);
                    }
                    else if (line.contains("DYEAR")) {
                        String year = line.substring(line.indexOf("=") + 1);
                        cdInfo.setAlbumYear(year);
                    }
                    else if (line.contains("DGENRE")) {
                        String genre = line.substring(line.indexOf("=") + 1);
                        cdInfo.setAlbumGenre(genre);
                    }
                    else if (line.contains("TTITLE")) {
                        // The index is the text between TTITLE and '=', e.g. 'TTITLE3=Artist /
                        // Song' gives 3; a non-numeric index throws NumberFormatException, which
                        // leaves this method after the finally block runs.
                        int track = Integer.valueOf(line.substring(line.indexOf("TTITLE") + 6, line.indexOf("=")));
                        // Indexes at or above the track count are ignored; the CdInfo's track-name
                        // array must hold at least getTrackCount() entries.
                        if (track < cdInfo.getTrackCount()) {
                            String value = line.substring(line.indexOf("=") + 1);
                            if ((value.indexOf(FIELDSEPERATOR)) > -1) {
                                // Per-track artists are written only on various discs, whose
                                // artist array the DTITLE branch sized to the track count, so
                                // DTITLE must come before the TTITLE lines. Without a separator
                                // the album artist is used.
                                if (cdInfo.isVarious()) {
                                    cdInfo.getArtistNames()[track] = value.substring(0, value.indexOf(FIELDSEPERATOR));
                                }
                                cdInfo.getTrackNames()[track] = value.substring(value.indexOf(FIELDSEPERATOR) + FIELDSEPERATOR.length());
                            }
                            else {
                                if (cdInfo.isVarious()) {
                                    cdInfo.getArtistNames()[track] = cdInfo.getAlbumArtist();
                                }
                                cdInfo.getTrackNames()[track] = value;
                            }
                        }
                    }
                    line = dis.readLine();
                    // Empty lines skip the re-encoding; null ends the loop.
                    if (line != null && 0 != line.length()) {
                        line = new String(line.getBytes(sCharset), sCharset);
                    }
                }
            }
        }
        catch (IOException ex2) {
            MessageStack.getInstance().addException(ex2);
        }
        finally {
            // Runs on every exit, including a thrown interrupt; a failed close is recorded and
            // disconnect still runs.
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (IOException ex3) {
                MessageStack.getInstance().addException(ex3);
            }
            disconnect();
        }
        return statutReponse;
    }
}

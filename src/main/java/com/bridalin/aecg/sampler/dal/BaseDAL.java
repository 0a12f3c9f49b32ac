package com.bridalin.aecg.sampler.dal;

import android.text.TextUtils;
import android.util.Xml;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a SOAP 1.2 request to the web service and reads the text of a result element, as the
 * other DALs do inline.
 */
public class BaseDAL {
    protected final String url;
    protected ObjectMapper objectMapper = ObjectMapperSingleton.mObjectMapper;

    public BaseDAL(String url) {
        this.url = url;
    }

    /**
     * Throws when no service address is configured or the status is not 200; the caller reads the
     * returned connection's input stream and closes it.
     */
    protected HttpURLConnection sendRequest(String requestData) throws Exception {
        if (TextUtils.isEmpty(url)) {
            throw new Exception("no server url in configuration");
        }
        byte[] data = requestData.getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream os = conn.getOutputStream();
        os.write(data);
        os.close();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("http error,HttpCode!=200");
        }
        return conn;
    }

    /**
     * Returns the text of the first element with that name, or null when the response has none.
     */
    protected String readResult(InputStream is, String elementName) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && elementName.equals(parser.getName())) {
                return parser.nextText();
            }
            eventType = parser.next();
        }
        return null;
    }

    protected void close(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }
}

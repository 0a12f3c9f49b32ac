/*
 * Signs a user in against the web service configured in shared preferences. The login.xml asset is
 * read as a template, its $username and $password placeholders are filled, and the body is POSTed
 * as SOAP XML. The text of the first Login2Result element in the reply is returned to the caller
 * unchanged. The Context passed to the constructor provides both the assets and the preferences.
 */
package com.bridalin.aecg.sampler.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.bridalin.aecg.sampler.common.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserDAL {
    private Context context;
    /**
     * Returns the text of the first Login2Result start tag found while stepping through parser
     * events, or null if the document has none.
     */
    private String parseLoginResult(InputStream is) throws IOException, XmlPullParserException{
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is,"utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_TAG:
                    if ("Login2Result".equals(parser.getName()) ){
                        return  parser.nextText();
                    }
            }
            eventType = parser.next();
        }
        return null;
    }

    /**
     * Reads login.xml whole as UTF-8. On any failure it logs the message under tag "wh" and
     * returns null.
     */
    private String loadLoginTemplate(){
        try {
            InputStream is = context.getAssets().open("login.xml");
            byte[] bytes = Helper.readStream(is);
            return new String(bytes,"UTF-8");
        } catch (Exception ex) {
            Log.i("wh", ex.getMessage());
            return null;
        }
    }

    public UserDAL(Context context){
        this.context = context;
    }
    /**
     * Returns the raw result text, or null when the reply has no Login2Result element. It does not
     * decide whether the login succeeded.
     */
    public String login(String username,String password) throws Exception{

        String xml = loadLoginTemplate();
        // the values are XML-escaped and quoted so they are inserted literally into the template
        xml = xml.replaceAll("\\$username",Matcher.quoteReplacement(TextUtils.htmlEncode(username)))
                .replaceAll("\\$password",Matcher.quoteReplacement(TextUtils.htmlEncode(password)));
        byte[] data = xml.getBytes();

        SharedPreferences sp = context.getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
        String center = sp.getString(Config.Service, null);
        // Checked before any connection is opened; both a null and an empty URL setting throw.
        if (TextUtils.isEmpty(center)) {
            throw new Exception("no server url in configuration");
        }

        URL url  = new URL(center);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 15000 ms bounds only the connection setup.
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream os = conn.getOutputStream();
        os.write(data);

        // A non-200 status throws without reading the reply body.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            xml = parseLoginResult(is);
            is.close();
            os.close();
            return xml;
        }else{
            throw new Exception("http error,HttpCode!=200");
        }
    }
}

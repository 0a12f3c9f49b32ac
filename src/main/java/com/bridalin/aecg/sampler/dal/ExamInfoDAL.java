/*
 * Fetches one exam record from a SOAP-style web service. The request body is read from the
 * get_his_exam.xml asset, its placeholders are filled, and it is POSTed to the service URL stored
 * in shared preferences. The reply is scanned for the first GetHisPatientResult element, and that
 * element's text is JSON mapped to ExamInfo by the shared Jackson mapper. The Context given at
 * construction supplies both the assets and the preferences.
 */
package com.bridalin.aecg.sampler.dal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExamInfoDAL {
    /**
     * Source of asset access and shared preferences; set only by the constructor.
     */
    Context context;

    /**
     * Reads the whole template asset as UTF-8 text. On any failure it logs the message under tag
     * "wh" and returns null instead of throwing.
     */
    private String loadExamTemplate() {
        try {
            InputStream is = context.getAssets().open("get_his_exam.xml");
            byte[] bytes = Helper.readStream(is);
            is.close();
            return new String(bytes,"UTF-8");
        } catch (Exception ex) {
            Log.i("wh", ex.getMessage());
            return null;
        }
    }
    /**
     * Steps through pull-parser events until the first start tag named GetHisPatientResult and
     * returns that element's text. Returns null if the document ends without the tag. nextText
     * accepts only text content, so a child element inside the result throws
     * XmlPullParserException.
     */
    private String parseExamResult(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("GetHisPatientResult".equals(parser.getName())) {
                        return parser.nextText();
                    }
            }
            eventType = parser.next();
        }
        return null;

    }
    public ExamInfoDAL(Context context) {
        this.context = context;
    }

    /**
     * Requests the record identified by no, with the query type fixed to "1". An empty or absent
     * result element yields a blank ExamInfo rather than null.
     */
    public ExamInfo getExamInfo(String no) throws Exception{

        String xml = loadExamTemplate();
        // the value is XML-escaped and quoted so it is inserted literally into the template
        xml = xml.replaceAll("\\$queryId",Matcher.quoteReplacement(TextUtils.htmlEncode(no))).replaceAll("\\$queryType","1");
        byte[] data = xml.getBytes();

        SharedPreferences sp = context.getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
        String center = sp.getString(Config.Service, null);
        // The service URL has no default value, so a missing or empty setting stops the call here,
        // before any connection is opened.
        if (TextUtils.isEmpty(center)){
            throw new Exception("未配置服务地址");
        }
        URL url  = new URL(center);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // 15000 ms bounds only the connection setup.
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        // The length is the byte count of the encoded body, so multi-byte characters are counted
        // correctly.
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream os = conn.getOutputStream();
        os.write(data);

        // Any status other than 200 becomes an exception, and the reply body is not read.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = conn.getInputStream();
            xml = parseExamResult(is);
            is.close();
            os.close();
            if (TextUtils.isEmpty(xml)){
                return new ExamInfo();
            }
            // The element text is itself JSON, so it is deserialized after the XML parse.
            return ObjectMapperSingleton.mObjectMapper.readValue(xml,ExamInfo.class);
        }else{
            throw new Exception("http通信失败,HttpCode!=200");
        }

    }

}

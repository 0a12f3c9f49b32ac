/*
 * Queries the exam service through BaseDAL's request and response helpers. A request object's XML
 * is sent, the named result element is read from the reply, and its JSON is mapped into a list of
 * ExamInfo. Both query methods follow the same steps and close the connection in finally, whether
 * or not an exception was thrown.
 */
package com.bridalin.aecg.sampler.dal;

import android.content.Context;

import com.fasterxml.jackson.databind.JavaType;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.dal.request.ExamInfoListRequest;
import com.bridalin.aecg.sampler.dal.request.ExamInfoRequest;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class ExamInfoListDAL extends BaseDAL {
    public ExamInfoListDAL(Context context) {
        // Reads the service URL from shared preferences; when the setting is absent, an empty
        // string is passed to BaseDAL.
        super(context.getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE).getString(Config.Service, ""));
    }

    public ExamInfoListDAL(String url) {
        super(url);
    }

    /**
     * Returns a list rather than a single record, deserialized from the JSON text of the
     * GetHisPatientResult element.
     */
    public List<ExamInfo> getExamInfo(ExamInfoRequest param) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = sendRequest(param.getRequestData());
            InputStream is = conn.getInputStream();
            JavaType javaType = objectMapper.getTypeFactory().constructParametricType(List.class, ExamInfo.class);
            return objectMapper.readValue(readResult(is, "GetHisPatientResult"), javaType);
        } catch (Exception ex) {
            throw ex;
        } finally {
            close(conn);
        }
    }

    /**
     * Same flow as getExamInfo, except the JSON list is taken from the GetHisDataListExResult
     * element.
     */
    public final List<ExamInfo> getExamInfoList(ExamInfoListRequest param) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = sendRequest(param.getRequestData());
            InputStream is = conn.getInputStream();
            JavaType javaType = objectMapper.getTypeFactory().constructParametrizedType(List.class, null, ExamInfo.class);
            return objectMapper.readValue(readResult(is, "GetHisDataListExResult"), javaType);
        } catch (Exception e) {
            throw e;
        } finally {
            close(conn);
        }
    }
}

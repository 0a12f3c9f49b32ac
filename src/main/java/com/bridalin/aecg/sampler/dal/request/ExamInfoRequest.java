/*
 * Carries an id and a query type for a single-record lookup. It writes them as a GetHisPatient
 * element with value and type children, each escaped for XML.
 */
package com.bridalin.aecg.sampler.dal.request;

public final class ExamInfoRequest extends BaseRequest {
    public final String queryId;
    public final String queryType;

    public ExamInfoRequest(String id) {
        // The query type defaults to "1", the same type ExamInfoDAL fills into its template.
        this(id, "1");
    }

    public ExamInfoRequest(String id, String type) {
        queryId = id;
        queryType = type;
    }

    @Override
    protected void appendRequestXml(StringBuilder sb) {
        sb.append("<GetHisPatient xmlns=\"http://wwww.vhcloud.net/\">");
        // append writes "null" for a null String, so a missing id becomes that literal text.
        sb.append("<value>").append(escapeXml(queryId)).append("</value>");
        sb.append("<type>").append(escapeXml(queryType)).append("</type>");
        sb.append("</GetHisPatient>");
    }

    /**
     * Replaces the five XML special characters with entities, so '"' becomes "&quot;". Null passes
     * through.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}

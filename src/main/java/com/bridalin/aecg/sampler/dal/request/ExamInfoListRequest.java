/*
 * Holds the filters for a list query (start time, end time, department number and group id).
 * appendRequestXml writes them as a GetHisDataListEx element into the given builder. Each value is
 * XML-escaped first, so its characters appear literally as element text.
 */
package com.bridalin.aecg.sampler.dal.request;

public final class ExamInfoListRequest extends BaseRequest {
    public final String startTime;
    public final String endTime;
    public final String deptNum;
    public final String groupId;

    /**
     * Values are stored as given; the time strings are not checked for any format.
     */
    public ExamInfoListRequest(String startTime, String endTime,String deptNum,String groupId){
        this.startTime = startTime;
        this.endTime = endTime;
        this.deptNum = deptNum;
        this.groupId = groupId;
    }

    @Override
    protected void appendRequestXml(StringBuilder sb){
        sb.append("<GetHisDataListEx xmlns=\"http://wwww.vhcloud.net/\">");
            sb.append("<STime>");sb.append(escapeXml(startTime));sb.append("</STime>");
            sb.append("<ETime>");sb.append(escapeXml(endTime));sb.append("</ETime>");
            sb.append("<DeptNum>");sb.append(escapeXml(deptNum));sb.append("</DeptNum>");
            sb.append("<GroupId>");sb.append(escapeXml(groupId));sb.append("</GroupId>");
        sb.append("</GetHisDataListEx>");

    }

    /**
     * Replaces the five XML special characters with entities, so "a<b&c" becomes "a&lt;b&amp;c".
     * Null is returned unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The capacity starts at the input length, and the builder grows as entities lengthen the
        // output.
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

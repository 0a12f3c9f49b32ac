/*
 * Holds a user name and password and writes them as a Login2 element, with the name under alias
 * and the password under code. Each value is XML-escaped first, so markup characters in
 * credentials stay text.
 */
package com.bridalin.aecg.sampler.dal.request;

public class LoginRequest extends BaseRequest {
    private final String userName;
    private final String password;

    public LoginRequest(String user, String pwd){
        userName = user;
        password = pwd;
    }

    @Override
    protected void appendRequestXml(StringBuilder sb){
        sb.append("<Login2 xmlns=\"http://wwww.vhcloud.net/\">");
            sb.append("<alias>");sb.append(escapeXml(userName));sb.append("</alias>");
            sb.append("<code>");sb.append(escapeXml(password));sb.append("</code>");
        sb.append("</Login2>");
    }

    /**
     * Replaces the five XML special characters with entities, so "x'y" becomes "x&#39;y". Null is
     * returned unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The capacity starts at the input length; entities such as "&amp;" lengthen the output
        // and the builder grows to fit.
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

package com.bridalin.aecg.sampler.dal.request;

/**
 * A web service request: the subclass writes the operation element, this wraps it in the SOAP
 * 1.2 envelope.
 */
public abstract class BaseRequest {

    protected abstract void appendRequestXml(StringBuilder sb);

    public String getRequestData() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        sb.append("<soap12:Body>");
        appendRequestXml(sb);
        sb.append("</soap12:Body></soap12:Envelope>");
        return sb.toString();
    }
}

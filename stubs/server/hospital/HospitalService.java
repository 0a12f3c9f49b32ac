/*
 * Each request body is parsed as namespaced XML. The first element of the first element under the
 * root names the operation, and that operation's child elements become a name-to-text map for
 * answer. The string that answer returns is escaped into a Response/Result envelope, and any
 * exception gives status 500 with a fault element instead. Uploaded ECGs are numbered from 1 by
 * their place in the list, and GetEcgDataInBase64 and SaveResult take that number as the id. The
 * methods that touch the list are synchronized because requests run on a cached thread pool. Order
 * request times are recomputed on every call from daysAgo, counted back from now.
 */
package hospital;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the hospital's ECG web service (SOAP 1.2 over HTTP, ASMX style, one path): not
 * the real service. It answers the seven operations the app's DALs send, from its own data file
 * (users, exam orders) and from the ECGs uploaded to it, which it keeps in memory.
 * Start it (with the FTP stand-in) by the command in the README.
 */
public class HospitalService {
    public static final String PATH = "/services/ecgwebservice.asmx";
    private static final String NS = "http://wwww.vhcloud.net/";

    private final ObjectMapper json = new ObjectMapper();
    private final JsonNode users;
    private final JsonNode orders;
    private final List<Map<String, Object>> ecgs = new ArrayList<>();
    private final HttpServer http;

    public HospitalService(int port, File dataFile) throws IOException {
        JsonNode data = json.readTree(dataFile);
        users = data.get("users");
        orders = data.get("orders");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        try {
            Element op = firstElement(DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(ex.getRequestBody()).getDocumentElement());  // Envelope > Body > op
            op = firstElement(op);
            Map<String, String> p = new HashMap<>();
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent().trim());
            }
            String name = op.getLocalName();
            String result = answer(name, p);
            reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                    + "\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><" + name + "Response xmlns=\""
                    + NS + "\"><" + name + "Result>" + escape(result) + "</" + name + "Result></" + name
                    + "Response></soap:Body></soap:Envelope>";
        } catch (Exception e) {
            code = 500;
            reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><fault>" + escape(String.valueOf(e)) + "</fault>";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        if (n == null) throw new IllegalArgumentException("empty element " + parent.getNodeName());
        return (Element) n;
    }

    private String answer(String op, Map<String, String> p) throws Exception {
        switch (op) {
            case "Login2": return login(p.get("alias"), p.get("code"));
            case "GetHisPatient": return hisPatient(p.get("value"), p.get("type"));
            case "GetHisDataListEx": return hisDataList(p.get("STime"), p.get("ETime"), p.get("DeptNum"));
            case "UploadEcg2": return String.valueOf(upload(p));
            case "GetEcgsByGroup": return ecgsByGroup(p.get("groupid"), p.get("addition"));
            case "GetEcgDataInBase64": return ecgData(Integer.parseInt(p.get("ecgid")));
            case "SaveResult": return String.valueOf(saveResult(p));
            default: throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    /** "n,alias|nickname|groupId,groupName" then "^groupId,groupName" per further group; "0" when refused. */
    private String login(String alias, String password) {
        for (JsonNode u : users) {
            if (!u.get("alias").asText().equals(alias) || !u.get("password").asText().equals(password)) continue;
            JsonNode g = u.get("groups");
            StringBuilder sb = new StringBuilder().append(g.size()).append(',').append(alias).append('|')
                    .append(u.get("nickname").asText()).append('|').append(g.get(0).get("id").asText())
                    .append(',').append(g.get(0).get("name").asText());
            for (int i = 1; i < g.size(); i++) {
                sb.append('^').append(g.get(i).get("id").asText()).append(',').append(g.get(i).get("name").asText());
            }
            // the last of several groups carries the user's own fields after its name
            if (g.size() > 1) sb.append(',').append(alias).append(',').append(g.size()).append('#').append(u.get("nickname").asText());
            return sb.toString();
        }
        return "0";
    }

    private ObjectNode order(JsonNode o) {
        ObjectNode e = o.deepCopy();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -e.remove("daysAgo").asInt());
        e.put("requestTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
        e.remove("deptNo");
        return e;
    }

    /** Orders whose exam id or patient id is the value, within the dept when the type names one. */
    private String hisPatient(String value, String type) throws IOException {
        ArrayNode list = json.createArrayNode();
        boolean byDept = type != null && !type.isEmpty() && !type.equals("1") && !type.equals("null");
        for (JsonNode o : orders) {
            if (!value.equals(o.get("examId").asText()) && !value.equals(o.get("patientId").asText())) continue;
            if (byDept && !type.equals(o.get("deptNo").asText())) continue;
            list.add(order(o));
        }
        return json.writeValueAsString(list);
    }

    /** Orders of the dept requested between the two days (yyyy-MM-dd, both included). */
    private String hisDataList(String start, String end, String dept) throws Exception {
        ArrayNode list = json.createArrayNode();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date from = day.parse(start), to = day.parse(end);
        for (JsonNode o : orders) {
            ObjectNode e = order(o);
            Date d = day.parse(e.get("requestTime").asText());
            if (o.get("deptNo").asText().equals(dept) && !d.before(from) && !d.after(to)) list.add(e);
        }
        return json.writeValueAsString(list);
    }

    /** Channels of the int16 blocks the app sends for a lead code (adBit). */
    private static int channels(int adBit) {
        switch (adBit) {
            case 1: case 2: return 15;
            case 3: return 18;
            case 8: return 3;
            case 0: case 9: case 10: case 11: return 12;
            default: throw new IllegalArgumentException("adBit " + adBit);
        }
    }

    private synchronized int upload(Map<String, String> p) {
        byte[] samples = Base64.getMimeDecoder().decode(p.get("base64_string"));
        int adBit = Integer.parseInt(p.get("adBit"));
        int block = samples.length / channels(adBit);
        if (adBit == 9) {  // 9 leads came as 12 blocks, a zero block after each of the last three
            ByteArrayOutputStream nine = new ByteArrayOutputStream();
            for (int b : new int[]{0, 1, 2, 3, 4, 5, 6, 8, 10}) nine.write(samples, b * block, block);
            samples = nine.toByteArray();
        }
        Map<String, Object> ecg = new HashMap<>(p);
        ecg.put("samples", samples);
        ecg.put("block", block);
        ecgs.add(ecg);
        return ecgs.size();
    }

    private synchronized String ecgsByGroup(String groupId, String addition) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date from = null, to = null;
        if (addition.startsWith("date:")) {  // date:<last day>:<days>
            String[] a = addition.split(":");
            Calendar c = Calendar.getInstance();
            c.setTime(day.parse(a[1]));
            c.add(Calendar.DAY_OF_MONTH, 1);
            to = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(a[2]));
            from = c.getTime();
        }
        ArrayNode list = json.createArrayNode();
        for (int i = 0; i < ecgs.size(); i++) {
            Map<String, Object> e = ecgs.get(i);
            if (!groupId.equals(e.get("groupid"))) continue;
            Date date = parseTime(time, (String) e.get("record_date"));
            if (from != null ? date.before(from) || !date.before(to) : !matches(e, addition)) continue;
            list.add(ecgDown(i + 1, e, date));
        }
        return json.writeValueAsString(list);
    }

    private static Date parseTime(SimpleDateFormat f, String s) {
        try {
            return f.parse(s);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    private static boolean matches(Map<String, Object> e, String word) {
        String w = word.toLowerCase();
        for (String k : new String[]{"patient_name", "patient_code", "record_no", "hosno", "clinic_no"}) {
            if (String.valueOf(e.get(k)).toLowerCase().contains(w)) return true;
        }
        return false;
    }

    private ObjectNode ecgDown(int id, Map<String, Object> e, Date date) {
        ObjectNode d = json.createObjectNode();
        d.put("id", id);
        d.put("patient_code", (String) e.get("patient_code"));
        d.put("patient_name", (String) e.get("patient_name"));
        d.put("sex", Integer.parseInt((String) e.get("patient_sex")));
        d.put("age", Integer.parseInt((String) e.get("patient_age")));
        d.put("dob", (String) e.get("patient_dob"));
        d.put("record_date", (String) e.get("record_date"));
        d.put("date", "/Date(" + date.getTime() + ")/");
        d.put("record_no", (String) e.get("record_no"));
        d.put("hosno", (String) e.get("hosno"));
        d.put("clinicno", (String) e.get("clinic_no"));
        // dept came as doctor[dept|bed]
        String dept = (String) e.get("dept");
        int b = dept.indexOf('['), bar = dept.indexOf('|', b + 1);
        d.put("source", b < 0 ? dept : dept.substring(0, b));
        d.put("dept", b < 0 || bar < 0 ? "" : dept.substring(b + 1, bar));
        d.put("hosbed", bar < 0 ? "" : dept.substring(bar + 1, dept.length() - 1));
        d.put("result", (String) e.getOrDefault("result", ""));
        d.put("taken_by", (String) e.getOrDefault("taken_by", ""));
        d.put("approved_by", (String) e.getOrDefault("taken_by", ""));
        d.put("signature", "");
        int adBit = Integer.parseInt((String) e.get("adBit"));
        int rate = Integer.parseInt((String) e.get("sampleRate"));
        int rr = meanRR((byte[]) e.get("samples"), (Integer) e.get("block"), rate);
        d.put("adbits", adBit);
        d.put("lead", adBit == 9 ? 9 : channels(adBit));
        d.put("sample", rate);
        d.put("uvpb", Float.parseFloat((String) e.get("uVpb")));
        d.put("duration", Integer.parseInt((String) e.get("seconds")));
        d.put("filter", (String) e.get("filter"));
        d.put("rate", rr > 0 ? 60000 / rr : 0);
        d.put("measures", rr > 0 ? "\"RR\":\"" + rr + "ms\"" : "");
        return d;
    }

    /**
     * Mean R-R interval in ms of the second channel (lead II, or Y), 0 with fewer than two beats.
     * A beat is where the trace is steepest (its QRS): P and T waves may be as tall, but rise slowly.
     */
    static int meanRR(byte[] samples, int block, int rate) {
        int n = block / 2, off = block;
        short[] x = new short[n];
        for (int i = 0; i < n; i++) {
            x[i] = (short) ((samples[off + 2 * i] & 0xff) | (samples[off + 2 * i + 1] << 8));
        }
        int[] slope = new int[n];
        int max = 1;
        for (int i = 1; i + 1 < n; i++) {
            slope[i] = Math.abs(x[i + 1] - x[i - 1]);
            max = Math.max(max, slope[i]);
        }
        int first = -1, last = -rate, beats = 0;
        for (int i = 1; i + 1 < n; i++) {
            if (slope[i] > max * 0.6 && slope[i] >= slope[i - 1] && slope[i] > slope[i + 1] && i - last > rate / 5) {
                if (first < 0) first = i;
                last = i;
                beats++;
            }
        }
        return beats < 2 ? 0 : (last - first) * 1000 / rate / (beats - 1);
    }

    private synchronized String ecgData(int id) {
        return Base64.getEncoder().encodeToString((byte[]) ecgs.get(id - 1).get("samples"));
    }

    private synchronized boolean saveResult(Map<String, String> p) {
        int id = Integer.parseInt(p.get("ecgId"));
        if (id < 1 || id > ecgs.size()) return false;
        ecgs.get(id - 1).put("result", p.get("result"));
        ecgs.get(id - 1).put("taken_by", p.get("alias"));
        return true;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Starts the web service on port 8080 and the FTP stand-in on 2121 (folder target/ftp). */
    public static void main(String[] args) throws Exception {
        File folder = new File("target/ftp");
        HospitalService web = new HospitalService(8080, new File("stubs/server/hospital-data.json"));
        int ftp = new FtpStandIn(2121, folder).getPort();
        System.out.println("web service: http://127.0.0.1:" + web.getPort() + PATH
                + " (type 127.0.0.1:" + web.getPort() + " as the server)");
        System.out.println("ftp: ftp://127.0.0.1:" + ftp + " user " + FtpStandIn.USER + " password "
                + FtpStandIn.PASSWORD + ", folder " + folder.getAbsolutePath());
    }
}

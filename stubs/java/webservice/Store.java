/*
 * Stand-in for the plate maker's web service (stubs/; the real one can't be had here): the web methods the app
 * calls, done on users and plate orders read from a plain data file (stubs/store.txt) and kept in memory.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * load fills users and orders from the data file's pipe-separated lines: the first cell names the
 * kind, and the rest are matched to USER_FIELDS or ORDER_FIELDS by position. answer then reads and
 * changes those rows under the instance lock. Logins and lookups reply with a one-element JSON
 * array or "0". The close, preclose and image methods reply "1", "0" or a message, and stamp times
 * as dd/MM/yyyy HH:mm:ss. Signup gives the next id after the highest one. Images live only in
 * memory, one per record id.
 */
public class Store {

    static final String[] USER_FIELDS = {"id", "name", "password", "stateid"};
    static final String[] ORDER_FIELDS = {"recordid", "RegNo", "Rtolocation", "Authno", "Flasercode", "Rlasercode",
            "RtolocationID", "hsrpid", "hsrp_stateid", "ordercloseuserid", "preclosedatetime", "orderstatus",
            "orderclosedate", "orderembossingleadtime"};

    private final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();

    /** Forgets everything and reads the data file: "user|..." and "order|..." lines, fields as above. */
    public synchronized void load(String path) throws IOException {
        users.clear();
        orders.clear();
        images.clear();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] cells = line.split("\\|", -1);
                if (cells[0].equals("user")) {
                    users.add(row(USER_FIELDS, cells));
                } else if (cells[0].equals("order")) {
                    orders.add(row(ORDER_FIELDS, cells));
                }
            }
        } finally {
            in.close();
        }
    }

    /** The content of the reply to a web method, or null for a method this service doesn't have. */
    public synchronized String answer(String method, Map<String, String> p) throws JSONException {
        if (method.equals("UserLogin")) {
            Map<String, String> user = find(users, "name", p.get("sUserName"), null);
            if (user == null || !user.get("password").equals(p.get("sPass"))) {
                return "0";
            }
            return new JSONArray().put(new JSONObject().put("uid", user.get("id")).put("sid", user.get("stateid"))).toString();
        } else if (method.equals("UserSignup")) {
            if (find(users, "name", p.get("sUserName"), null) != null) {
                return "0";
            }
            int id = 0;
            for (Map<String, String> user : users) {
                id = Math.max(id, Integer.parseInt(user.get("id")));
            }
            users.add(row(USER_FIELDS, new String[]{"user", String.valueOf(id + 1), p.get("sUserName"), p.get("sPass"), ""}));
            return "1";
        } else if (method.equals("GetDataForHSRPAffixation")) {
            return lookUp("recordid", p.get("SearchRecordID"), p.get("stateid"));
        } else if (method.equals("GetDataForHSRPAffixation_Vehiclergno_wise")) {
            return lookUp("RegNo", p.get("SearchVehicleRegNO"), p.get("stateid"));
        } else if (method.equals("AffixationPreclosed")) {
            return lookUp("RegNo", p.get("SearchRegno"), null);
        } else if (method.equals("AffixViewRecord")) {
            return lookUp("recordid", p.get("SearchRecordid"), null);
        } else if (method.equals("HSRPQuickAffixation")) {
            Map<String, String> order = find(orders, "recordid", p.get("hsrprecordid"), p.get("stateid"));
            if (order == null || order.get("orderstatus").equals("Closed")) {
                return "0";
            }
            order.put("orderstatus", "Closed");
            order.put("orderclosedate", now());
            order.put("ordercloseuserid", p.get("Userid"));
            return "1";
        } else if (method.equals("UpdatePrecloseAffixationPrecolosedRecord")) {
            Map<String, String> order = find(orders, "recordid", p.get("hsrprecordid"), null);
            if (order == null || order.get("orderstatus").equals("Preclosed")) {
                return "0";
            }
            order.put("orderstatus", "Preclosed");
            order.put("preclosedatetime", now());
            order.put("Authno", p.get("Authno"));
            order.put("RtolocationID", p.get("rtolocationid"));
            order.put("Flasercode", p.get("Flasercode"));
            order.put("Rlasercode", p.get("Rlasercode"));
            return "1";
        } else if (method.equals("SaveImage")) {
            String recordid = p.get("Hsrprecordid");
            if (find(orders, "recordid", recordid, null) == null) {
                return "0";
            }
            if (images.containsKey(recordid)) {
                return " Image Already Exist.";
            }
            images.put(recordid, Base64.getMimeDecoder().decode(p.get("ImgValue")));
            return "Image uploaded successfully";
        }
        return null;
    }

    /** A JSON array holding the order whose field has that value (within the state, where one is given), else 0. */
    private String lookUp(String field, String value, String stateid) throws JSONException {
        Map<String, String> order = find(orders, field, value, stateid);
        if (order == null) {
            return "0";
        }
        return new JSONArray().put(new JSONObject(order).put("serverdate", now())).toString();
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String field, String value, String stateid) {
        for (Map<String, String> row : rows) {
            if (row.get(field).equals(value) && (stateid == null || stateid.equals(row.get("hsrp_stateid")))) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, String> row(String[] fields, String[] cells) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i], cells[i + 1]);
        }
        return row;
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}

/*
 * Wraps the native diagnosis engine and adds text lookup for its result codes. init loads a
 * locale-specific JSON table of code terms into a static string once, then starts the native
 * engine for the given sex. After autoProcess or a manual change, the getters read results the
 * engine holds. getRcodes walks the engine's first/next code cursor into an array, and
 * getCodesString turns those codes into sentences using the loaded table.
 */
package com.bridalin.ecgdiag;

import android.content.Context;
import android.text.TextUtils;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.hspecgdiag.RestEcgDiag;
import com.bridalin.hspecgdiag.vhECGlead;
import com.bridalin.hspecgdiag.vhECGparm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HspecgDiag {

    /**
     * Each wrapper owns its own engine instance; destroy releases it.
     */
    RestEcgDiag ecgDiag = null;

    /**
     * The term table is static, so it is shared by all instances and loaded at most once per
     * process. It stays empty if loading fails, so a later init tries again.
     */
    static String terms;

    public HspecgDiag() {
        ecgDiag = new RestEcgDiag();
    }

    /**
     * A null context skips loading the terms but still initialises the engine. The return value
     * reflects only the native init.
     */
    public boolean init(String sex, Context context) {
        if (context != null) {
            // English is the fallback for any language other than zh and fr.
            int id = R.raw.ecgcode_en;
            switch (DataRef.localeLanguage(context)) {
                case "zh":
                    id = R.raw.ecgcode_zh;
                    break;
                case "fr":
                    id = R.raw.ecgcode_fr;
                    break;
                default:
                    break;
            }
            // Once the table is loaded, later calls keep it even if the device locale has changed
            // since.
            if (TextUtils.isEmpty(terms)) {
                StringBuilder sb = new StringBuilder();
                try {
                    InputStream in = context.getResources().openRawResource(id);
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    // Lines are joined without separators, so the table must parse as JSON with
                    // its line breaks removed.
                    while ((line = bufReader.readLine()) != null) {
                        sb.append(line);
                    }
                    bufReader.close();
                    terms = sb.toString();
                } catch (IOException e) {
                    // On a read failure the table stays unset and getCodesString then returns an
                    // empty string.
                    e.printStackTrace();
                }
            }
        }
        return ecgDiag.init(sex);
    }

    public void destroy() {
        ecgDiag.destroy();
    }

    public boolean autoProcess(short data[][], short sampling, short cst_use_length,
                               int channels, double uvpb, byte channel_order, short vindex, short rtype) {
        return ecgDiag.autoProcess(data, sampling, cst_use_length, channels, uvpb, channel_order, vindex, rtype);
    }

    public boolean commonManualChanged(short rcodes_full[]) {
        return ecgDiag.commonManualChanged(rcodes_full);
    }

    public boolean individualManualChanged(short[][] modifiedOnOffs) {
        return ecgDiag.individualManualChanged(modifiedOnOffs);
    }

    public short getTemplChNumber() {
        return ecgDiag.getTemplChNumber();
    }

    public short getTemplLength() {
        return ecgDiag.getTemplLength();
    }

    public short[][] getAllTemplData() {
        return ecgDiag.getAllTemplData();
    }

    public short[] getTemplData(short channel) {
        return ecgDiag.getTemplData(channel);
    }

    public short getFirstRcode() {
        return ecgDiag.getFirstRcode();
    }

    public short getNextRcode() {
        return ecgDiag.getNextRcode();
    }

    /**
     * Returns null, not an empty array, when the engine reports no codes.
     */
    public Short[] getRcodes() {
        Short lcl_tdret_s[] = null;

        List<Short> lcl_rcodes_l = new ArrayList<>();
        short lcl_curr_rcode_s = ecgDiag.getFirstRcode();
        // A code of zero or below marks the end of the engine's list.
        while (lcl_curr_rcode_s > 0) {
            lcl_rcodes_l.add(lcl_curr_rcode_s);
            lcl_curr_rcode_s = ecgDiag.getNextRcode();
        }
        int rcs = lcl_rcodes_l.size();
        if (rcs > 0) {
            lcl_tdret_s = lcl_rcodes_l.toArray(new Short[rcs]);
        }
        return lcl_tdret_s;
    }

    public short getCriticalValue() {
        return ecgDiag.getCriticalValue();
    }

    public vhECGparm getCommonParam() {
        return ecgDiag.getCommonParam();
    }

    public vhECGlead[] getLEADParam() {
        return ecgDiag.getLEADParam();
    }

    public void setVindex(short vindex, short lead) {
        ecgDiag.setVindex(vindex, lead);
    }

    public long[] getBeatsPos() {
        return ecgDiag.getBeatsPos();
    }

    /**
     * Each code is padded to four digits to form its key; code 12 looks up "rc0012". Every term is
     * followed by ". ". If a key is missing, the JSONException stops the loop and the text built
     * so far is returned.
     */
    public String getCodesString(Short[] rcodes) {
        int rcs = rcodes.length;
        if (rcs < 1 || TextUtils.isEmpty(terms)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject jo = new JSONObject(terms);
            for (int i = 0; i < rcs; i++) {
                Short code = rcodes[i];
                sb.append(jo.getString(String.format("rc%04d", code)));
                sb.append(". ");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}

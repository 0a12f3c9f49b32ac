package com.bridalin.aecg.sampler.common;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int minValue;
    private int maxValue;
    public InputFilterMinMax(int min, int max) {
        minValue=min;
        maxValue=max;
    }
    public InputFilterMinMax(String min, String max) {
        minValue=Integer.parseInt(min);
        maxValue=Integer.parseInt(max);
    }
    private  boolean inRange(int a,int b,int c){
        // Inclusive range check that works whichever bound is larger.
        return b>a?c>=a && c<=b:c>=b && c<=a;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try{
            // The candidate is the current text followed by the new input. Returning null accepts
            // the edit and "" rejects it. Non-numeric text, such as a lone minus sign, is always
            // rejected.
            int input =Integer.parseInt(dest.toString()+source.toString());
            if(inRange(minValue,maxValue,input))
                return null;
        }catch (NumberFormatException nfe){}
        return "";
    }
}

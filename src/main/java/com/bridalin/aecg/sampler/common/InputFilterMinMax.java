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
            // The candidate is the text as the edit leaves it: the new input in place of
            // dest[dstart, dend). Returning null accepts the edit and "" rejects it. Non-numeric
            // text, such as a lone minus sign, is always rejected.
            int input =Integer.parseInt(dest.subSequence(0,dstart)+source.subSequence(start,end).toString()+dest.subSequence(dend,dest.length()));
            if(inRange(minValue,maxValue,input))
                return null;
            // A number below the range is kept while more digits can still bring it in, such as 1
            // when the minimum is 18.
            for(long lo=input*10L,hi=lo+9;lo>0 && lo<=Math.max(minValue,maxValue);lo*=10,hi=hi*10+9)
                if(hi>=Math.min(minValue,maxValue)) return null;
        }catch (NumberFormatException nfe){}
        return "";
    }
}

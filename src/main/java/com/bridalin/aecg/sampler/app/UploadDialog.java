/*
 * Dialog that shows a fixed info text followed by the string passed in, a checkbox whose state is
 * mirrored into bUrgence, and OK and Cancel buttons that forward clicks to optional listeners. The
 * buttons do not dismiss the dialog, so the listeners must do that. Callers read isUrgence from
 * within those listeners to learn the checkbox choice.
 */
package com.bridalin.aecg.sampler.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class UploadDialog extends Dialog {

    private CheckBox checkBoxUrgence;
    private TextView textViewIffo;
    private Button buttonOK;
    private Button buttonCancel;

    private onOKOnclickListener okOnclickListener;
    private onCancelOnclickListener cancelOnclickListener;

    String stringWeb;
    /**
     * Starts as the constructor value and is overwritten by every checkbox change.
     */
    boolean bUrgence;

    public UploadDialog(Context context, String string, boolean b) {
        super(context);
        stringWeb = string;
        bUrgence = b;
    }

    public interface onOKOnclickListener{
        void onOKClick();
    }

    public interface onCancelOnclickListener{
        void onCancelClick();
    }

    /**
     * May be called before or after show(), because the click handlers read the listener field at
     * click time; a null listener makes the button do nothing.
     */
    public void setOnOKOnclickListener(UploadDialog.onOKOnclickListener onOKOnclickListener){
        this.okOnclickListener = onOKOnclickListener;
    }

    public void setOnCancelOnclickListener(UploadDialog.onCancelOnclickListener onCancelOnclickListener){
        this.cancelOnclickListener = onCancelOnclickListener;
    }

    public boolean isUrgence(){
        return bUrgence;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload);

        // Taps outside the window do not dismiss the dialog; cancelling with the back key is left
        // at the Dialog default.
        setCanceledOnTouchOutside(false);

        checkBoxUrgence = findViewById(R.id.dialogUploadCheckboxUrgence);
        textViewIffo = findViewById(R.id.dialogUploadTextViewInfo);
        buttonOK = findViewById(R.id.dialogUploadButtonOK);
        buttonCancel = findViewById(R.id.dialogUploadButtonCancel);

        // Views exist only after setContentView, so the lookups and this text must stay in
        // onCreate rather than in the constructor.
        textViewIffo.setText(getContext().getString(R.string.dialog_upload_tv_info) + stringWeb);

        checkBoxUrgence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isUrgence) {
                bUrgence = isUrgence;
            }
        });

        initEvent();
    }

    private void initEvent(){
        buttonOK.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View v) {
                if(okOnclickListener != null){
                    okOnclickListener.onOKClick();
                }
            }
        });
        buttonCancel.setOnClickListener(new android.view.View.OnClickListener(){

            @Override
            public void onClick(android.view.View v) {
                if(cancelOnclickListener != null){
                    cancelOnclickListener.onCancelClick();
                }
            }
        });
    }

}

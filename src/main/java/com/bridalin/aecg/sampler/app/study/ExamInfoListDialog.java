/*
 * Shows a list of exam records in a title-less, white, full-width dialog and passes the row the
 * user taps to a listener that the caller supplies. createInstance stores the records and the
 * listener directly on the fragment. onViewCreated then hands the records to an ExamListAdapter.
 * onItemClick looks the tapped row up in that adapter and forwards the ExamInfo to the listener.
 */
package com.bridalin.aecg.sampler.app.study;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.util.List;

public class ExamInfoListDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private OnExamSelected onExamSelected;
    /**
     * Read only once, in onViewCreated, where the adapter copies its elements. Changes the caller
     * makes to this list afterwards are not shown.
     */
    private List<ExamInfo> datas;

    private ListView list;
    private ExamListAdapter adapter;

    public ExamInfoListDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog mDialog = super.onCreateDialog(savedInstanceState);
        Window window = mDialog.getWindow();
        if (window!=null) {
            // requestFeature must run before any content is added to the window, so it belongs
            // here and not in onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        return mDialog;
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        if (window!=null) {
            // Makes the window as wide as the screen and as tall as its content. The window exists
            // by now because the dialog was built in onCreateDialog.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onStart();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exam_list,container,false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Uses the same layout and platform list id as ExamListFragment. A null records list
        // reaches setDatas and gives an empty list rather than a crash.
        list = view.findViewById(android.R.id.list);
        list.setOnItemClickListener(this);
        adapter = new ExamListAdapter();
        adapter.setDatas(datas);
        list.setAdapter(adapter);
    }

    /**
     * Sets the fields directly instead of through fragment arguments, so the records and listener
     * live only in this instance.
     */
    public static ExamInfoListDialog createInstance(List<ExamInfo> datas, OnExamSelected onExamSelected){
        ExamInfoListDialog dialog = new ExamInfoListDialog();
        dialog.datas = datas;
        dialog.onExamSelected = onExamSelected;
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onExamSelected!=null){
            // The adapter copied references, not objects, so the listener receives the same
            // ExamInfo the caller passed in, including any age or pacemaker values that bind wrote
            // into it.
            onExamSelected.onExamSelected(adapter.getItem(position));
        }
    }

    /**
     * Callback through which the dialog reports the chosen exam.
     */
    public interface OnExamSelected{
        void onExamSelected(ExamInfo examInfo);
    }
}

/*
 * Loads exam orders for a date window through ExamInfoListBLL and shows them with ExamListAdapter.
 * When the user taps an order, it builds a new undone Ecg from it, saves it with EcgBLL and
 * returns it to the host activity as the "ecg" result. The fragment is its own BLL callback:
 * onLoading shows the spinner, onSuccess fills the adapter, and onFail shows a toast.
 * onDestroyView cancels the BLL request.
 */
package com.bridalin.aecg.sampler.app.study;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridalin.aecg.sampler.app.DefAppExecutors;
import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.bll.Callback;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.bll.ExamInfoListBLL;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.Utils;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ExamListFragment extends Fragment implements AdapterView.OnItemClickListener, Callback<List<ExamInfo>> {
    /**
     * RegStudyActivity uses this value as the fragment tag when it shows this tab.
     */
    final String tag =  "ExamListFragment";

    private ListView list;
    private ExamListAdapter adapter;
    private View loading;

    /**
     * Kept across view recreation. loadData reuses it and only re-registers this fragment as the
     * callback.
     */
    private ExamInfoListBLL bll = null;

    public ExamListFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_list,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        loading = view.findViewById(R.id.loading);
        list = view.findViewById(android.R.id.list);

        list.setOnItemClickListener(this);
        adapter = new ExamListAdapter();
        list.setAdapter(adapter);
        // Runs after the adapter is attached, because onSuccess writes straight into the adapter.
        this.loadData();
    }

    private void loadData() {
        if (bll==null){
            bll = new ExamInfoListBLL(requireContext(), DefAppExecutors.getInstance(), this);
        }else{
            bll.setCallback(this);
        }

        Calendar calendar = Calendar.getInstance();
        SharedPreferences sharedPreferences = requireContext()
                .getSharedPreferences(Config.SharedPreferencesName, Context.MODE_PRIVATE);
        // The default of 0 makes the window today only. A negative stored value is treated as its
        // absolute value. For example, 7 on the 10th of a month queries from the 3rd to the 10th.
        int queryDays = sharedPreferences.getInt(Config.queryDays, 0);
        if (queryDays < 0) {
            queryDays = -queryDays;
        }
        // The end day is taken before the calendar is moved back; the order of these steps
        // matters.
        String endDay = Utils.dateYMDString(new Date(calendar.getTimeInMillis()));
        String deptNo = sharedPreferences.getString(Config.deptNo, "");
        String groupId = sharedPreferences.getString(Config.EcgGroupId, "");
        calendar.add(Calendar.DAY_OF_MONTH, -queryDays);
        String startDay = Utils.dateYMDString(new Date(calendar.getTimeInMillis()));
        bll.getExamInfoList(startDay, endDay, deptNo, groupId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        ExamInfo examInfo = adapter.getItem(i);
        Ecg item = new Ecg();

        item.id = UUID.randomUUID();
        // ageResult was filled in when the row was bound. A negative value means days, so -20
        // becomes age 20 with unit "d".
        item.age = examInfo.ageResult;
        if (item.age >= 0) item.ageUnit = "y";
        else {
            item.age = -item.age;
            item.ageUnit = "d";
        }
        item.patientName = examInfo.patName;
        // Gender codes are 1 for male, 0 for female and -1 for unknown.
        if (examInfo.isMale())
            item.gender = 1;
        else if (examInfo.isFemale())
            item.gender = 0;
        else
            item.gender = -1;

        item.patientDob = examInfo.birthdayResult;
        item.extPaceMaker = examInfo.pacemaker ? "1" : "0";
        // An empty exam item defaults to "ECG".
        item.extExamItem = TextUtils.isEmpty(examInfo.examItem)?"ECG":examInfo.examItem;
        item.inPatientNo = examInfo.inHosNo;
        item.outPatientNo = examInfo.outHosNo;
        item.patientId = examInfo.patientId;
        item.bedNo = examInfo.bedNo;
        item.applyNo = examInfo.examId;
        item.applyDept = examInfo.lodgeDept;
        item.applyDoctor = examInfo.lodgeDoctor;
        item.clinicDiag = examInfo.lodgeComment;
        item.addtion = examInfo.addition;

        item.status = DataRef.ecgStatus.undone;
        item.recordDate = new Date();

        EcgBLL ecgBLL = new EcgBLL(this.getActivity());
        try {
            // If the insert fails, a toast is shown and the method returns, so the activity stays
            // open and no result is set.
            ecgBLL.insert(item);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "ExamListFragment.saveEcg() error," + e.getMessage(), Toast.LENGTH_LONG).show();
            VHLog.Info("AddStudyFragment.saveEcg()出错," + e.getMessage());
            return;
        }

        Intent intent = new Intent();
        // Uses the same "ecg" result key as RegistedFragment, so the caller handles both tabs the
        // same way.
        intent.putExtra("ecg", item);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onSuccess(List<ExamInfo> data) {
        adapter.setDatas(data);
        loading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFail(int errNo, String errStr) {
        // The department-not-set error shows the BLL's own message. Every other error shows one
        // generic string.
        if (errNo==ExamInfoListBLL.DEPT_NO_NOT_SET){
            Toast.makeText(requireContext(), errStr, Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(requireContext(),R.string.activity_edit_msg7,Toast.LENGTH_SHORT).show();
        }
        loading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bll!=null){
            // Cancels the BLL work here because the loading view, list and adapter belong to the
            // view being destroyed.
            bll.cancel();
        }
    }
}

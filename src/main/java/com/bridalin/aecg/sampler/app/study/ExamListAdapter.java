/*
 * Turns ExamInfo records into item_exam_info rows and keeps a ViewHolder in each row's tag so
 * recycled rows skip the view lookups. bind also writes back into the record. It caches a computed
 * age and an estimated date of birth in ageResult and birthdayResult, and it copies pacemaker
 * checkbox changes into data.pacemaker. ExamListFragment later reads these fields when a row is
 * picked.
 */
package com.bridalin.aecg.sampler.app.study;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.Utils;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.ExamInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExamListAdapter extends BaseAdapter {
    /**
     * The adapter's own list, filled by copying in setDatas, so the size it reports never depends
     * on the caller's list changing.
     */
    private List<ExamInfo> datas = new ArrayList<>();

    public ExamListAdapter() {

    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public ExamInfo getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across setDatas calls.
        return position;
    }

    public void setDatas(List<ExamInfo> datas){
        this.datas.clear();
        // A null argument leaves the list cleared, which shows an empty list.
        if (datas!=null) this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets a fresh holder, which tags itself onto the row. A recycled row must have
        // come from this method, so its tag is always a ViewHolder.
        if (convertView==null){
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_exam_info, parent, false);
            holder = new ViewHolder(root);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return holder.root;
    }

    public static class ViewHolder{
        View root;
        ImageView icon;
        TextView nameAge;
        TextView examIdDoctorRequestTime;
        CheckBox pacemaker;
        TextView orderInfo;

        public ViewHolder(View root) {
            this.root = root;
            // This tag is what lets getView get the holder back from convertView.
            this.root.setTag(this);

            icon = root.findViewById(android.R.id.icon);
            nameAge = root.findViewById(R.id.name_age);
            examIdDoctorRequestTime = root.findViewById(R.id.exam_id_doctor_request_time);
            pacemaker =  root.findViewById(R.id.pace_maker);
            orderInfo = root.findViewById(R.id.order_info);
        }

        public void bind(ExamInfo data){
            // 1.暂时清除监听，避免链式操作（e.g. 修改数据驱动状态改变进而触发一系列监听，记录数据等）
            pacemaker.setOnCheckedChangeListener(null);

            // 2.设置状态
            pacemaker.setChecked(data.pacemaker);

            // 3.显示的图标
            icon.setImageResource(data.isFemale()? R.mipmap.ic_female : (data.isMale() ? R.mipmap.ic_male : R.mipmap.ic_head_portrait));

            // ageResult of 0 means "not yet computed". The birthday is tried first. If the result
            // is still 0, the raw age string is parsed. For example, an unparseable birthday and
            // an age of "45" give 45, with an approximate date of birth from Utils.getDOB. A
            // non-numeric age leaves 0 and the exception is swallowed. Because 0 is the marker, a
            // true age of 0 is recomputed on every bind.
            int age = data.ageResult;
            if (age==0){
                Date now = new Date();
                Date dob = EcgDAL.string2Date(data.birthday);
                if (dob!=null){
                    age = Utils.getAge(dob,now);
                }
                if (age==0){
                    try {
                        int _age = Integer.valueOf(data.age);
                        age = _age;
                        dob = Utils.getDOB(now, _age); //获取大概的dob
                    }catch (Exception ignore){}
                }
                // Cached on the record so later binds skip the date parsing and ExamListFragment
                // can copy ageResult and birthdayResult into the new Ecg.
                data.ageResult = age;
                data.birthdayResult = dob;
            }

            // A negative age counts days and a positive one counts years. An age of -12 shows the
            // age_day string with 12, and 40 shows age_year with 40. ExamListFragment uses the
            // same sign rule.
            nameAge.setText(String.format("%s  %s",data.patName, nameAge.getResources().getString(age<0?R.string.age_day:R.string.age_year,Math.abs(age))));
            // The two-space separator after the exam id is added only when the id is non-empty, so
            // a row without an id starts with the doctor's name.
            examIdDoctorRequestTime.setText(String.format("%s%s%s  %s",data.examId,TextUtils.isEmpty(data.examId)?"":"  ",data.lodgeDoctor,data.requestTime));
            // The order status is added in parentheses only when it is non-empty. For example, an
            // empty order number gives the order name with no leading gap.
            orderInfo.setText(String.format("%s%s%s%s",data.orderNo,TextUtils.isEmpty(data.orderNo)?"":"  ",data.orderName, (TextUtils.isEmpty(data.orderStatus)?"":"("+data.orderStatus+")")));

            // 4.恢复监听
            pacemaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is created anew on every bind and captures the record being
                    // bound, so a recycled row writes to its current record and not to an earlier
                    // one.
                    data.pacemaker = isChecked;
                }
            });
        }

        //计算年龄【viz根据生日计算年龄】
        private int getAge(String dob,String age) {
            // Uses the same fallback order as bind (birthday first, then the numeric age string)
            // and gives 0 when neither yields a non-zero value. Unlike bind, it caches nothing.
            int ageResult = 0;
            Date now = new Date();
            Date dobResult = EcgDAL.string2Date(dob);
            if (dobResult!=null)
                ageResult = Utils.getAge(dobResult,now);
            if (ageResult!=0) return ageResult;

            try {
                int _age = Integer.valueOf(age);
                ageResult = _age;
            }catch (Exception ignore){}
            return ageResult;
        }
    }
}

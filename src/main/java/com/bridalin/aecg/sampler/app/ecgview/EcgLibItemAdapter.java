/*
 * Shows each Ecg of a list as a row with patient name, gender, age, heart rate, result text and a
 * status icon, plus a check box. Check box states live in checkedList, one flag per list position.
 * Each row's CheckBoxListener writes its flag, and other code can read the public field to find
 * the selected entries.
 */
package com.bridalin.aecg.sampler.app.ecgview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.model.Ecg;

import java.util.List;

public class EcgLibItemAdapter extends BaseAdapter {

	Context context;
	List<Ecg> ecgList;
	/**
	 * Indexed by adapter position, sized from ecgList at construction, and all false at first.
	 */
	public boolean[] checkedList;
	String strResultTitle;
	String male;
	String female;
	String year;
	String unknown;
	String day;
	
	public EcgLibItemAdapter(Context context, List<Ecg> ecgList, String male, String female, String unknown, String year, String day) {
		this.context = context;
		this.ecgList = ecgList;
		this.checkedList = new boolean[ecgList.size()];
		for(int i=0; i<checkedList.length; i++) {
			checkedList[i] = false;
		}
		
		this.male = male;
		this.female = female;
		this.year = year;
		this.unknown = unknown;
		this.day = day;
		
		// Fetched once here so every row reuses the same label.
		strResultTitle = context.getString(R.string.item_ecg_lib_tv_result);
	}

	public int getCount() {
		return ecgList.size();
	}

	public Object getItem(int position) {
		return ecgList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call, fills it from the Ecg at position, and restores the check
	 * box from checkedList.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) infalter.inflate(R.layout.item_ecg_lib, null);
		CheckBox checkBox =  layout.findViewById(R.id.itemEcgLibCheckBox);
		ImageView imgStatus = layout.findViewById(R.id.itemEcgLibImageView);
		TextView tvName = layout.findViewById(R.id.itemEcgLibTextViewPatientName);
		TextView tvGender = layout.findViewById(R.id.itemEcgLibTextViewGender);
		TextView tvAge = layout.findViewById(R.id.itemEcgLibTextViewAge);
		TextView tvParam = layout.findViewById(R.id.itemEcgLibTextViewParameter);
		TextView tvResult = layout.findViewById(R.id.itemEcgLibTextViewResult);
		
		Ecg ecg = ecgList.get(position);
		tvName.setText(ecg.patientName);
		// Gender code 1 shows the male label, 0 the female label, and any other value the unknown
		// label.
		if(ecg.gender==1)tvGender.setText(male);
		else if(ecg.gender==0)tvGender.setText(female);
		else tvGender.setText(unknown);
		
		// Unit "d" appends the day suffix, so age 15 gives "15" followed by day; any other unit
		// appends the year suffix.
		if(ecg.ageUnit.equals("d"))tvAge.setText(String.valueOf(ecg.age)+day);
		else tvAge.setText(String.valueOf(ecg.age)+year);
		
		tvParam.setText(String.format("HR = %d bpm",  ecg.heartRate));
		// With no result text the row shows only the title.
		if(!TextUtils.isEmpty(ecg.result))tvResult.setText(strResultTitle +" "+ ecg.result);
		else tvResult.setText(strResultTitle);

		// A status other than these three leaves the image from the layout.
		if(ecg.status==DataRef.ecgStatus.undone)imgStatus.setImageResource(R.mipmap.undone);
		else if(ecg.status==DataRef.ecgStatus.unuploaded)imgStatus.setImageResource(R.mipmap.unuploaded);
		else if(ecg.status==DataRef.ecgStatus.uploaded)imgStatus.setImageResource(R.mipmap.uploaded);
		
		// The state is set before the listener is attached, so restoring it does not write back
		// into checkedList.
		checkBox.setChecked(checkedList[position]);
		checkBox.setOnCheckedChangeListener(new CheckBoxListener(position));
		return layout;
	}
	
	/**
	 * Holds the row's position so that toggling the box updates that entry of checkedList.
	 */
	class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
		private int position;
		public CheckBoxListener(int p) {
			position = p;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				checkedList[position] = true;
			} else {
				checkedList[position] = false;
			}
		}
	}
}

/*
 * Keeps ECG records on the device and exchanges them with a configured SOAP-style service. Each
 * record is a row in the SQLite table ecgs, with its template arrays stored as Java-serialized
 * blobs. Its waveform lives in a separate <id>.ecg file that writeData writes and ReadData reads.
 * Both methods choose the file format by the same 90000-point test, so both must be given the
 * record's dataCount. cursorToEcg turns a row back into an Ecg and loads the file along the way.
 * Uploads and downloads fill XML templates from the app's assets by regex replacement, post them,
 * and read single result elements from the reply; the server URL, user name and group come from
 * shared preferences.
 */
package com.bridalin.aecg.sampler.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bridalin.aecg.sampler.common.Config;
import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.VHLog;
import com.bridalin.aecg.sampler.model.Ecg;
import com.bridalin.aecg.sampler.model.EcgDown;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EcgDAL {
	String demo = "DEMO";

	/**
	 * Application context, used for the data and temp folders, the asset templates and the shared
	 * preferences that hold the server URL, user name and group id.
	 */
	Context context;
	/**
	 * Opens the SQLite database; each database method asks it for a handle, and the write methods
	 * close their handle before returning.
	 */
	SqlHelper sqlHelper;

	/**
	 * Builds one SqlHelper per DAL instance, shared by every method of this object.
	 */
	public EcgDAL(Context context) {
		super();
		this.context = context;
		sqlHelper = new SqlHelper(context);
	}

	/**
	 * Stores a new record as one row in ecgs plus the waveform file named after the id. Returns
	 * false when the insert yields -1 or throws SQLException. An IOException from serializing the
	 * template arrays propagates to the caller.
	 */
	public boolean insert(Ecg entity) throws IOException {
		// 将检查类型写入扩展信息
		if(!TextUtils.isEmpty(entity.extExamItem)){
			// Reached only when an exam item is set; otherwise whatever entity.extend already
			// holds is stored as is. A JSONException leaves extend unchanged.
			try{
				JSONObject ext = new JSONObject();
				ext.put("examItem", entity.extExamItem);
				ext.put("examPaceMaker", entity.extPaceMaker);
				entity.extend = ext.toString();
			}catch (JSONException e){
			}
		}

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("data_count", entity.dataCount);
		con.put("sample_rate", entity.sampleRate);
		con.put("uVpb", entity.uVpb);
		con.put("duration", entity.duration);
		con.put("lead_type", entity.leadType);
		con.put("highpass_filter", entity.highpassFilter);
		con.put("lowpass_filter", entity.lowpassFilter);
		con.put("baseline_filter", entity.baselineFilter);
		con.put("notch_filter", entity.notchFilter);
		con.put("smooth_filter", entity.smoothFilter);
		con.put("patient_name", entity.patientName);
		con.put("gender", entity.gender);
		con.put("heartRate", entity.heartRate);
		con.put("age", entity.age);
		con.put("age_unit", entity.ageUnit);
		con.put("patient_dob", date2String(entity.patientDob));
		con.put("apply_no", entity.applyNo);
		con.put("apply_dept", entity.applyDept);
		con.put("apply_doctor", entity.applyDoctor);
		con.put("record_date", date2String(entity.recordDate));
		con.put("patient_id", entity.patientId);
		con.put("inpatient_no", entity.inPatientNo);
		con.put("outpatient_no", entity.outPatientNo);
		con.put("bed_no", entity.bedNo);
		con.put("clinic_diag", entity.clinicDiag);
		con.put("status", entity.status);
		con.put("diagnosed", entity.diagnosed);
		con.put("device", entity.device);
		con.put("addtion", entity.addtion);
		con.put("auto_result", entity.autoResult);
		con.put("result", entity.result);
		con.put("extend", entity.extend);

		// The path depends only on the id, so insert, update, delete and the datafile column all
		// refer to the same <id>.ecg file. It is null when the data folder cannot be created.
		String fileName = getEcgDataFile(entity.id.toString());
		con.put("datafile", fileName);

		// templ, onoffs and onoff go in as Java-serialized blobs. A null array is stored as SQL
		// NULL, which cursorToEcg reads back as null.
		con.put("templen", entity.templen);
		con.put("templ", serializeShortMatrix(entity.templ));
		con.put("onoffs", serializeShortMatrix(entity.OnOffs));
		con.put("onoff", serializeShortArray(entity.OnOff));


		try {
			if (m_databases.insertOrThrow("ecgs", null, con) == -1) {
				m_databases.close();
				return false;
			}
			m_databases.close();

			// The waveform is written only after the row is stored, and the method's result
			// reflects the insert alone, not what writeData returns.
			writeData(fileName, entity.data, entity.dataCount);

			return true;
		}catch (SQLException e){
			VHLog.Info("EcgDAL insert() exception:" + e.getMessage());
			return false;
		}

	}

	/**
	 * Rewrites every column of the row with entity.id and then rewrites the waveform file. Returns
	 * false, and leaves the file alone, when no row has this id.
	 */
	public boolean update(Ecg entity) throws IOException {

		// 将检查类型写入扩展信息
		try{
			// Unlike insert, extend is always rebuilt here from extExamItem and extPaceMaker,
			// whatever it held before.
			JSONObject ext = new JSONObject();
			ext.put("examItem", entity.extExamItem);
			ext.put("examPaceMaker", entity.extPaceMaker);
			entity.extend = ext.toString();
		}catch (JSONException e){
		}

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("data_count", entity.dataCount);
		con.put("sample_rate", entity.sampleRate);
		con.put("uVpb", entity.uVpb);
		con.put("duration", entity.duration);
		con.put("lead_type", entity.leadType);
		con.put("highpass_filter", entity.highpassFilter);
		con.put("lowpass_filter", entity.lowpassFilter);
		con.put("baseline_filter", entity.baselineFilter);
		con.put("notch_filter", entity.notchFilter);
		con.put("smooth_filter", entity.smoothFilter);
		con.put("patient_name", entity.patientName);
		con.put("gender", entity.gender);
		con.put("heartRate", entity.heartRate);
		con.put("age", entity.age);
		con.put("age_unit", entity.ageUnit);
		con.put("patient_dob", date2String(entity.patientDob));
		con.put("apply_no", entity.applyNo);
		con.put("apply_dept", entity.applyDept);
		con.put("apply_doctor", entity.applyDoctor);
		con.put("record_date", date2String(entity.recordDate));
		con.put("patient_id", entity.patientId);
		con.put("inpatient_no", entity.inPatientNo);
		con.put("outpatient_no", entity.outPatientNo);
		con.put("bed_no", entity.bedNo);
		con.put("clinic_diag", entity.clinicDiag);
		con.put("status", entity.status);
		con.put("diagnosed", entity.diagnosed);
		con.put("device", entity.device);
		con.put("addtion", entity.addtion);
		con.put("auto_result", entity.autoResult);
		con.put("result", entity.result);
		con.put("extend", entity.extend);

		String fileName = getEcgDataFile(entity.id.toString());
		con.put("datafile", fileName);

		con.put("templen", entity.templen);
		con.put("templ", serializeShortMatrix(entity.templ));
		con.put("onoffs", serializeShortMatrix(entity.OnOffs));
		con.put("onoff", serializeShortArray(entity.OnOff));

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();
		if (ret > 0) {
			writeData(fileName, entity.data, entity.dataCount);
			return true;
		} else
			return false;

	}

	/**
	 * Writes only the status column of the matching row and returns true when at least one row
	 * matched. updateResult, updateHeartRate, updateTempl and updateDiagnosed follow the same
	 * pattern for their own columns and leave all other columns untouched.
	 */
	public boolean updateStatus(Ecg entity) {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("status", entity.status);

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();

		return ret > 0;

	}

	public boolean updateResult(Ecg entity) {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("diagnosed", entity.diagnosed);
		con.put("result", entity.result);

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();

		return ret > 0;

	}

	public boolean updateHeartRate(Ecg entity) {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("heartRate", entity.heartRate);

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();

		return ret > 0;

	}

	/**
	 * Rewrites only the three template blobs and templen. As in insert, a null array becomes SQL
	 * NULL, and an IOException from serialization propagates.
	 */
	public boolean updateTempl(Ecg entity) throws IOException {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("templen", entity.templen);
		con.put("templ", serializeShortMatrix(entity.templ));
		con.put("onoffs", serializeShortMatrix(entity.OnOffs));
		con.put("onoff", serializeShortArray(entity.OnOff));

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });

		m_databases.close();

		return ret > 0;

	}

	public boolean updateDiagnosed(Ecg entity) {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		con.put("diagnosed", entity.diagnosed);

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();

		return ret > 0;

	}

	/**
	 * Stores the 13 measurement strings as one JSON object in the Params column, which cursorToEcg
	 * reads back key by key. Heart rate, auto result, result and the diagnosed flag are written in
	 * the same update.
	 */
	public boolean updateParams(Ecg entity) throws JSONException {

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();

		ContentValues con = new ContentValues();
		con.put("id", entity.id.toString());
		JSONObject jobj = new JSONObject();
		jobj.put("QRS", entity.QRS);
		jobj.put("RR", entity.RR);
		jobj.put("PR", entity.PR);
		jobj.put("QT", entity.QT);
		jobj.put("QTc", entity.QTc);
		jobj.put("QTd", entity.QTd);
		jobj.put("Paxis", entity.Paxis);
		jobj.put("QRSaxis", entity.QRSaxis);
		jobj.put("Taxis", entity.Taxis);
		jobj.put("RV5", entity.RV5);
		jobj.put("SV1", entity.SV1);
		jobj.put("SV5", entity.SV5);
		jobj.put("RV1", entity.RV1);
		con.put("Params", jobj.toString());
		con.put("heartRate", entity.heartRate);
		// A null or empty automatic result is stored as an empty string.
		con.put("auto_result", TextUtils.isEmpty(entity.autoResult)  ? "" :  entity.autoResult );
		// When no result was entered, the automatic result is copied into entity.result itself, so
		// the caller's object changes too. If both are empty, result is stored as "".
		if(TextUtils.isEmpty(entity.result)){
			entity.result = entity.autoResult;
		}
		con.put("result", TextUtils.isEmpty(entity.result)? "":entity.result);
		con.put("diagnosed", entity.diagnosed);

		int ret = m_databases.update("ecgs", con,
				"id=?",
				new String[] { entity.id.toString() });
		m_databases.close();

		return ret > 0;

	}

	/**
	 * The row is deleted first, and the waveform file is removed only when a row was deleted.
	 * Whether the file deletion succeeds does not affect the return value.
	 */
	public boolean delete(UUID id) {

		String[] params = { id.toString() };

		SQLiteDatabase m_databases = sqlHelper.getWritableDatabase();
		int ret = m_databases.delete("ecgs", "id=?", params);
		m_databases.close();
		if (ret > 0) {
			// 删除文件
			new File(getEcgDataFile(id.toString())).delete();
			return true;
		} else
			return false;
	}

	/**
	 * True when any row has this id; only the id column is fetched.
	 */
	public boolean exist(UUID id) {
		String[] params = { id.toString() };

		int ret = 0;
		SQLiteDatabase m_databases = sqlHelper.getReadableDatabase();
		Cursor cursor = m_databases.rawQuery("select id from ecgs where id=?",
				params);
		ret = cursor.getCount();
		cursor.close();
		m_databases.close();

		return ret > 0;

	}

	public Ecg getById(UUID id , int start, boolean readWindow) {
		String[] params = { id.toString() };

		Ecg result = null;
		Cursor cursor = sqlHelper.ExecuteSqlCursor(
				"select * from ecgs where id=?", params);
		// Returns null when no row has this id. start and readWindow go to ReadData unchanged.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// cursorToEcg also reads the waveform file, so this call does file I/O as well as the
			// query.
			result = cursorToEcg(cursor, start, readWindow);
		}

		cursor.close();

		return result;
	}

	/**
	 * Counts records for the same filters that getPagedList uses. qryStatus 0 means any status and
	 * an empty name means any name; otherwise the name matches anywhere in patient_name through
	 * LIKE %name%.
	 */
	public int getCount(String qryName, int qryStatus) {

		int result = 0;
		Cursor cursor = null ;
		String sql;
		String[] args;
		if (TextUtils.isEmpty(qryName) && qryStatus == 0) {
			sql = "select count(id) from ecgs  order by record_date desc";
			args = new String[]{};
		} else if (TextUtils.isEmpty(qryName) && qryStatus != 0) {
			sql = "select count(id) from ecgs where status=? order by record_date desc";
			args = new String[]{String.valueOf(qryStatus)} ;
		} else if (!TextUtils.isEmpty(qryName) && qryStatus == 0) {
			sql = "select count(id) from ecgs where patient_name like ? order by record_date desc";
			args = new String[]{ "%" + qryName +"%"} ;
		} else { // !TextUtils.isEmpty(qryName) && qryStatus !=0
			sql = "select count(id) from ecgs where patient_name like ? and status=? order by record_date desc";
			args = new String[]{ "%" + qryName +"%",String.valueOf(qryStatus)} ;
		}

		cursor = sqlHelper.ExecuteSqlCursor(sql,args);
		// A count query always yields exactly one row, so reading column 0 of the first row needs
		// no empty check.
		cursor.moveToFirst();
		result = cursor.getInt(0);
		cursor.close();
		return result;
	}

	/**
	 * Returns every record with status 1, newest record_date first, each fully built by
	 * cursorToEcg.
	 */
	public List<Ecg> getUndoneEcgList(){ //待评检查列表
		List<Ecg> list = new ArrayList<Ecg>();
		Cursor cursor = sqlHelper.ExecuteSqlCursor(
				"select * from ecgs where status=1 order by record_date desc", null);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			// start 0 with readWindow false loads the whole waveform of every pending record.
			Ecg entity = cursorToEcg(cursor, 0 ,false);
			list.add(entity);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	//分页，根据姓名筛选，根据状态筛选
	public List<Ecg> getPagedList(String qryName, int qryStatus, int pageIndex, int pageSize) {
		// Returns one page of listing rows. pageIndex counts from 1, so pageIndex 3 with pageSize
		// 20 gives offset 40 and rows 41 to 60 of the filtered, newest-first list.
		List<Ecg> list = new ArrayList<Ecg>();	//不要所有字段，只要一部分数据

		int offset = (pageIndex - 1) * pageSize;
		Cursor cursor = null ;
		String sql;
		String[] args;
		if (TextUtils.isEmpty(qryName) && qryStatus == 0) {
			sql = "select id,patient_name,age,age_unit,gender,heartRate,inpatient_no,outpatient_no,bed_no,apply_dept,patient_id,record_date,status,diagnosed,device,Params,auto_result,result from ecgs  order by record_date  desc limit ? Offset ?";
			args = new String[]{ String.valueOf(pageSize),String.valueOf(offset)};
		} else if (TextUtils.isEmpty(qryName) && qryStatus != 0) {
			sql = "select id,patient_name,age,age_unit,gender,heartRate,inpatient_no,outpatient_no,bed_no,apply_dept,patient_id,record_date,status,diagnosed,device,Params,auto_result,result from ecgs where status=? order by record_date desc limit ? Offset ?";
			args = new String[]{ String.valueOf(qryStatus),String.valueOf(pageSize),String.valueOf(offset)} ;
		} else if (!TextUtils.isEmpty(qryName) && qryStatus == 0) {
			sql = "select id,patient_name,age,age_unit,gender,heartRate,inpatient_no,outpatient_no,bed_no,apply_dept,patient_id,record_date,status,diagnosed,device,Params,auto_result,result from ecgs where patient_name like ? order by record_date desc limit ? Offset ?";
			args = new String[]{ "%" + qryName + "%",String.valueOf(pageSize),String.valueOf(offset)} ;
		} else { // !TextUtils.isEmpty(qryName) && qryStatus !=0
			sql = "select id,patient_name,age,age_unit,gender,heartRate,inpatient_no,outpatient_no,bed_no,apply_dept,patient_id,record_date,status,diagnosed,device,Params,auto_result,result from ecgs where patient_name like ? and status=? order by record_date desc limit ? Offset ?";
			args = new String[]{ "%" + qryName + "%",String.valueOf(qryStatus),String.valueOf(pageSize),String.valueOf(offset)} ;
		}

		cursor = sqlHelper.ExecuteSqlCursor(sql,args);
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			// Only listing fields are copied into the entity: it gets no waveform, templates,
			// dates or measurement values. Code that needs those must load the record through
			// getById.
			Ecg entity = new Ecg();
			entity.id = UUID.fromString(cursor.getString(cursor.getColumnIndex("id")));
			entity.patientName = cursor.getString(cursor.getColumnIndex("patient_name"));
			entity.age = cursor.getInt(cursor.getColumnIndex("age"));
			entity.ageUnit = cursor.getString(cursor.getColumnIndex("age_unit"));
			entity.gender = cursor.getInt(cursor.getColumnIndex("gender"));
			entity.heartRate = cursor.getInt(cursor.getColumnIndex("heartRate"));
			entity.inPatientNo = cursor.getString(cursor.getColumnIndex("inpatient_no"));
			entity.outPatientNo = cursor.getString(cursor.getColumnIndex("outpatient_no"));
			entity.bedNo = cursor.getString(cursor.getColumnIndex("bed_no"));
			entity.applyDept = cursor.getString(cursor.getColumnIndex("apply_dept"));
			entity.patientId = cursor.getString(cursor.getColumnIndex("patient_id"));
			entity.status = cursor.getInt(cursor.getColumnIndex("status"));
			entity.diagnosed = cursor.getInt(cursor.getColumnIndex("diagnosed"));
			entity.device = cursor.getString(cursor.getColumnIndex("device"));
			entity.autoResult = cursor.getString(cursor.getColumnIndex("auto_result"));
			entity.result = cursor.getString(cursor.getColumnIndex("result"));
			list.add(entity);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	/**
	 * Rebuilds a full Ecg from the current cursor row. It reads the plain columns, the waveform
	 * file via ReadData, the template blobs, the extend JSON and the Params JSON. The cursor must
	 * be positioned on a row that carries every column named here, as select * does.
	 */
	private Ecg cursorToEcg(Cursor cursor, int start, boolean readWindow) {
		Ecg entity = new Ecg();
		String id = cursor.getString(cursor.getColumnIndex("id"));
		entity.id = UUID.fromString(id);
		entity.sampleRate = cursor.getInt(cursor.getColumnIndex("sample_rate"));
		entity.uVpb = cursor.getDouble(cursor.getColumnIndex("uVpb"));
		entity.duration = cursor.getInt(cursor.getColumnIndex("duration"));
		entity.highpassFilter = cursor.getString(cursor.getColumnIndex("highpass_filter"));
		entity.lowpassFilter = cursor.getString(cursor.getColumnIndex("lowpass_filter"));
		entity.baselineFilter = cursor.getString(cursor.getColumnIndex("baseline_filter"));
		entity.notchFilter = cursor.getString(cursor.getColumnIndex("notch_filter"));
		entity.smoothFilter = cursor.getString(cursor.getColumnIndex("smooth_filter"));
		entity.patientName = cursor.getString(cursor.getColumnIndex("patient_name"));
		entity.age = cursor.getInt(cursor.getColumnIndex("age"));
		entity.ageUnit = cursor.getString(cursor.getColumnIndex("age_unit"));
		entity.patientDob = string2Date(cursor.getString(cursor.getColumnIndex("patient_dob")));
		entity.gender = cursor.getInt(cursor.getColumnIndex("gender"));
		entity.heartRate = cursor.getInt(cursor.getColumnIndex("heartRate"));
		entity.applyNo = cursor.getString(cursor.getColumnIndex("apply_no"));
		entity.applyDept = cursor.getString(cursor.getColumnIndex("apply_dept"));
		entity.applyDoctor = cursor.getString(cursor.getColumnIndex("apply_doctor"));
		entity.recordDate = string2Date(cursor.getString(cursor.getColumnIndex("record_date")));
		entity.patientId = cursor.getString(cursor.getColumnIndex("patient_id"));
		entity.inPatientNo = cursor.getString(cursor.getColumnIndex("inpatient_no"));
		entity.outPatientNo = cursor.getString(cursor.getColumnIndex("outpatient_no"));
		entity.bedNo = cursor.getString(cursor.getColumnIndex("bed_no"));
		entity.clinicDiag = cursor.getString(cursor.getColumnIndex("clinic_diag"));
		entity.leadType = cursor.getInt(cursor.getColumnIndex("lead_type"));
		entity.dataCount = cursor.getInt(cursor.getColumnIndex("data_count"));
		entity.status = cursor.getInt(cursor.getColumnIndex("status"));
		entity.diagnosed = cursor.getInt(cursor.getColumnIndex("diagnosed"));
		entity.device = cursor.getString(cursor.getColumnIndex("device"));
		entity.addtion = cursor.getString(cursor.getColumnIndex("addtion"));
		entity.extend = cursor.getString(cursor.getColumnIndex("extend"));
		entity.clinicDiag = cursor.getString(cursor.getColumnIndex("clinic_diag"));
		String paramsString = cursor.getString(cursor.getColumnIndex("Params"));

		String dataFile = cursor.getString(cursor.getColumnIndex("datafile"));
		// With readWindow set, data holds only the window's points, while dataCount still holds
		// the full record length.
		entity.data = ReadData(dataFile ,entity.dataCount, start, readWindow);
		entity.autoResult = cursor.getString(cursor.getColumnIndex("auto_result"));
		entity.result = cursor.getString(cursor.getColumnIndex("result"));

		entity.templen = cursor.getShort(cursor.getColumnIndex("templen"));
		entity.templ = null;
		entity.OnOffs = null;
		entity.OnOff = null;
		// 从数据库直接读出数据
		try {
			// A failure in any blob stops the remaining ones, so the arrays after it stay null;
			// the error is only logged.
			byte[] buffer = cursor.getBlob(cursor.getColumnIndex("templ"));
			if (buffer != null)
				entity.templ = deserializeShortMatrix(buffer);
			buffer = cursor.getBlob(cursor.getColumnIndex("onoffs"));
			if (buffer != null)
				entity.OnOffs = deserializeShortMatrix(buffer);
			buffer = cursor.getBlob(cursor.getColumnIndex("onoff"));
			if (buffer != null)
				entity.OnOff = deserializeShortArray(buffer);
		}catch (Exception e){
			VHLog.Info("EcgDAL.getEcgByCursor("+id+")," + e.getMessage());
		}

		// Both keys must be present. If either is missing, examItem falls back to "ECG" and
		// paceMaker to "". An empty extend leaves both fields as the Ecg constructor set them.
		if(!TextUtils.isEmpty(entity.extend)){
			try{
				JSONObject jobj = new JSONObject(entity.extend);
				entity.extExamItem = jobj.getString("examItem");
				entity.extPaceMaker =jobj.getString("examPaceMaker");
			}catch (JSONException e){
				entity.extExamItem = "ECG";
				entity.extPaceMaker = "";
			}
		}

		// With no Params, or Params that cannot be parsed, the measurement fields keep their
		// defaults. Otherwise each missing key becomes "" on its own, without stopping the others.
		if (TextUtils.isEmpty(paramsString))
			return entity;
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(paramsString);
		} catch (JSONException e) {
			return entity;
		}
		try {
			entity.QRS = jobj.getString("QRS");
		} catch (JSONException e) {
			entity.QRS = "";
		}
		try {
			entity.RR = jobj.getString("RR");
		} catch (JSONException e) {
			entity.RR = "";
		}
		try {
			entity.PR = jobj.getString("PR");
		} catch (JSONException e) {
			entity.PR = "";
		}
		try {
			entity.QT = jobj.getString("QT");
		} catch (JSONException e) {
			entity.QT = "";
		}
		try {
			entity.QTc = jobj.getString("QTc");
		} catch (JSONException e) {
			entity.QTc = "";
		}
		try {
			entity.QTd = jobj.getString("QTd");
		} catch (JSONException e) {
			entity.QTd = "";
		}
		try {
			entity.Paxis = jobj.getString("Paxis");
		} catch (JSONException e) {
			entity.Paxis = "";
		}
		try {
			entity.QRSaxis = jobj.getString("QRSaxis");
		} catch (JSONException e) {
			entity.QRSaxis = "";
		}
		try {
			entity.Taxis = jobj.getString("Taxis");
		} catch (JSONException e) {
			entity.Taxis = "";
		}
		try {
			entity.RV5 = jobj.getString("RV5");
		} catch (JSONException e) {
			entity.RV5 = "";
		}
		try {
			entity.SV1 = jobj.getString("SV1");
		} catch (JSONException e) {
			entity.SV1 = "";
		}
		try {
			entity.SV5 = jobj.getString("SV5");
		} catch (JSONException e) {
			entity.SV5 = "";
		}
		try {
			entity.RV1 = jobj.getString("RV1");
		} catch (JSONException e) {
			entity.RV1 = "";
		}

		return entity;
	}

	/***
	 * 根据 id 返回 Ecg的原始数据文件全路径
	 */
	private String getEcgDataFile(String id) {
		// Creates the data folder on first use and returns null when it cannot be made; callers
		// pass that null on as the path.
		File tmpFile = DataRef.getDataFolderN(context
				.getApplicationContext());
		if (!tmpFile.exists()) {
			boolean b = tmpFile.mkdirs();
			if (!b) {
				Log.e("getDataFile", "Cannot create external storage directory");
				return null;
			}
		}

		tmpFile = new File(tmpFile, id + ".ecg");
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Does the same as getEcgDataFile in the temp folder. It is static, so the context is passed
	 * in, and it returns null when the folder cannot be created.
	 */
	public static String getDataTempFile(Context context, String id) {
		File tmpFile = DataRef.getTempFolderN(context);
		if (!tmpFile.exists()) {
			boolean b = tmpFile.mkdirs();
			if (!b) {
				Log.e("getDataTempFile", "Cannot create external storage directory");
				return null;
			}
		}

		tmpFile = new File(tmpFile, id + ".ecg");
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Java-serializes the whole matrix with ObjectOutputStream, so the bytes can only be read back
	 * by an ObjectInputStream such as deserializeShortMatrix. A null input gives null, which the
	 * blob columns store as NULL.
	 */
	private static byte[] serializeShortMatrix(short[][] obj)
			throws IOException {
		if (obj == null)
			return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(obj);
		out.close();
		byte[] byteArray = bout.toByteArray();
		bout.close();
		return byteArray;
	}

	/**
	 * Reverses serializeShortMatrix. If the bytes hold a different object, readObject or the cast
	 * throws ClassNotFoundException or ClassCastException.
	 */
	private static short[][] deserializeShortMatrix(byte[] buffer)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		ObjectInputStream ois = new ObjectInputStream(bais);
		short[][] value = (short[][]) ois.readObject();
		ois.close();
		bais.close();
		return value;
	}

	/**
	 * Single-array counterpart of serializeShortMatrix, with the same null handling; used for the
	 * onoff column.
	 */
	private static byte[] serializeShortArray(short[] obj) throws IOException {
		if (obj == null)
			return null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(obj);
		out.close();
		byte[] byteArray = bout.toByteArray();
		bout.close();
		return byteArray;
	}

	/**
	 * Reverses serializeShortArray for the onoff blob.
	 */
	private short[] deserializeShortArray(byte[] buffer)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		ObjectInputStream ois = new ObjectInputStream(bais);
		short[] value = (short[]) ois.readObject();
		ois.close();
		bais.close();
		return value;
	}

	/**
	 * 将[通道][数据] 写入二进制文件
	 * 长度超过90000时每次只写90000字
	 */
	public static boolean writeData(String fileName, short[][] data, int lengthInWord) {
		// The file format depends on lengthInWord. Up to 90000 points the matrix is
		// Java-serialized; above that, samples are written raw. ReadData picks its decoder by the
		// same test on its pointCount. Returns false for null or empty data or any exception, and
		// true otherwise.
		boolean b = false;
		if (data == null || data.length < 1)
			return b;
		try {
			if (lengthInWord <= 90000) {
				byte[] bb = serializeShortMatrix(data);
				if (bb.length > 0) {
					FileOutputStream of = new FileOutputStream(fileName);
					of.write(bb);
					of.close();
				}
			}else{
				//记录长度大于90000 的逐个保存
				FileOutputStream of = new FileOutputStream(fileName);
				// Raw layout: lead after lead, each sample as two bytes with the low byte first,
				// and no header. For 12 leads of 200000 samples the file is 12 × 200000 × 2 =
				// 4800000 bytes.
				int channels = data.length;
				// The lead length comes from data[0], not from lengthInWord, and every lead is
				// written with that length.
				int samples = data[0].length;
				final int byteBufferSize = 90000*2;	//180000字节，即9万个数
				// Ceiling division: 200000 samples give count 3, written as chunks of 90000, 90000
				// and 20000.
				int count = samples / 90000;
				if(samples%90000 > 0)
					count++;
				byte[] bytes2Write = new byte[byteBufferSize];
				for(int ch = 0 ; ch < channels ; ch++){
					int chStartIndex = 0;
					int chCurrentIndex = 0;
					for(int i =0 ; i < count ; i++){
						int currentCount = 0;
						int byteCurIndex = 0;
						// chStartIndex counts through the whole lead, so the last chunk stops at
						// the lead's end rather than after 90000 samples.
						while(currentCount < 90000 && chStartIndex < samples){
							short wordValue = data[ch][currentCount + chCurrentIndex];
							bytes2Write[byteCurIndex++] = (byte) (wordValue & 0xFF);
							// Shifting the sign-extended short and masking with 0xFF keeps just
							// the high byte. For example, -2 (0xFFFE) is written as 0xFE then
							// 0xFF.
							bytes2Write[byteCurIndex++] = (byte)(wordValue >> 8 & 0xFF);
							currentCount++;
							chStartIndex++;
						}
						chCurrentIndex= chStartIndex;
						of.write(bytes2Write,0 , byteCurIndex);
					}
				}
				of.close();
			}
			b = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}


	/**
	 * 长度超过90000时每次读9万字
	 */
	public static short[][] ReadData(String fileName , int pointCount, int start, boolean readWindow) {

		// Decodes a file written by writeData with pointCount points per lead. At or below 90000
		// points, the file is one serialized matrix that is read whole with all leads, and start
		// and readWindow are ignored. Returns null for an empty file or on any exception.
		if(pointCount <= 90000){
			// 全部读入内存
			try {
				FileInputStream fi = new FileInputStream(fileName);
				byte[] bytes = Helper.readStream(fi);
				fi.close(); // FileInputStream关闭


				if (bytes != null && bytes.length > 0)
					return deserializeShortMatrix(bytes);
				else
					return null;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}else{
			try{
				// When readWindow is false, every point of every lead is read. When it is true, only
				// a 90000-point window from start is read (see below).
				if(!readWindow){
					// 按块顺序读入所有点
					FileInputStream fi = new FileInputStream(fileName);
					// The lead count is derived from the file's size as reported by available(),
					// divided by two bytes per point per lead. For example, 4800000 / (200000 × 2)
					// = 12. A pointCount different from the one written gives a wrong count.
					int leadCount = fi.available() / (pointCount * 2);
					short[][] data = new short[leadCount][pointCount];
					int count = pointCount / 90000;
					if(pointCount % 90000 > 0)
						count++;
					byte[] buffer = new byte[90000 * 2];
					for(int ch = 0 ; ch < leadCount ; ch++){
						int chStartIndex = 0;
						int chCurrentIndex = 0;
						// Each lead is read in the same 90000-point chunks writeData wrote, the last
						// one no longer than what is left of the lead, so the reads for one lead end
						// where the next lead's data begins.
						for(int i = 0 ; i < count ; i++){
							int readCount = fi.read(buffer, 0, Math.min(buffer.length, (pointCount - chStartIndex) * 2)) / 2;
							int k = 0;
							for(int ii = 0 ; ii < readCount && chStartIndex < pointCount ; ii++, chStartIndex++){
								// Rebuilds each sample low byte first; the shifted high byte is
								// sign-extended, and the cast to short drops the extra bits.
								data[ch][ii + chCurrentIndex] = (short) (buffer[k] & 0xFF | buffer[k + 1] << 8);
								k += 2;
							}
							chCurrentIndex = chStartIndex;
						}
					}
					fi.close();
					return data;
				}else{
					// 只读从start开始的90000个点
					int end = start + 90000;
					// The window is always 90000 points, and a window that would run past the end
					// is moved back so it ends at the last point. For pointCount 100000 and start
					// 50000 it becomes points 10000 to 100000.
					if (end > pointCount) {
						start = pointCount - 90000;
						end = pointCount;
						if (start < 0)
							start = 0;
					}
					int dataLen = end - start;
					RandomAccessFile fi = new RandomAccessFile(fileName, "r");
					long fileLen = fi.length();  //文件长度

					// As in the full read, the lead count is the file size divided by the bytes
					// per lead.
					int leadCount = (int)(fileLen / (pointCount *2));
					// Column 0 of each lead holds point start of the file, so callers index the
					// window from zero.
					short[][] data = new short[leadCount][dataLen];	//data 的列数只保存所要读数的长度，即小于总长度
					byte[] buffer = new byte[dataLen * 2];

					int startPosition = start * 2;
					for(int i = 0 ; i < leadCount ; i++){ // 通道数
						long position = startPosition;
						fi.seek(position);	//seek() 设置读取开始位置

						int count = fi.read(buffer) / 2;    //读取的实际长度可能和期望的长度不同
						int k = 0;
						for(int ii = 0 ; ii < count ; ii ++){
							if(dataLen < pointCount){
								data[i][ii] = (short) (buffer[k] & 0xFF | buffer[k + 1] << 8 & 0xFFFF);
								k += 2;
							}else{
								break;
							}

						}
						// Each lead block is fileLen / leadCount bytes long, so the next seek lands
						// on the same point of the next lead. For example, 12 leads of 100000
						// points give 200000-byte blocks, and start 10000 seeks to 20000, 220000,
						// 420000 and so on.
						startPosition = (int) (position + fileLen / leadCount);
					}
					fi.close();
					return data;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Fills the file_upload_ftp.xml asset template for one record, saves it as <id>.xml in the
	 * temp folder and returns its absolute path. Returns "" when the entity or its data is null,
	 * or when the lead type is none of the eight handled. An IOException while writing is rethrown
	 * with a fixed message.
	 */
	public String ftpXmlFile(Ecg entity, boolean urgency) throws IOException {
		if(entity == null || entity.data == null)
			return "";

		SharedPreferences preferences = context.getSharedPreferences(
				Config.SharedPreferencesName, Context.MODE_PRIVATE);

		String xmlFile = readAssetText("file_upload_ftp.xml");

		//检查导联类型
		int n = 0;
		String[] leads ;
		// The lead type sets both the lead-name array used for the $Data placeholders and n, the
		// lead count written to $LeadCount_ and used to choose how channels are encoded.
		switch (entity.leadType){
			case DataRef.ecgType.lead12:
				leads = DataRef.leadTypeStd ;
				n = 12;
				break;
			case DataRef.ecgType.leadBaby9:
				leads = DataRef.leadTypeBaby9 ;
				n = 9;
				break;
			case DataRef.ecgType.leadBaby12:
				leads = DataRef.leadTypeBaby12 ;
				n = 12;
				break;
			case DataRef.ecgType.leadRB:
				leads = DataRef.leadTypeRB ;
				n = 12;
				break;
			case DataRef.ecgType.leadXYZ:
				leads = DataRef.leadTypeFrank ;
				n = 3;
				break;
			case DataRef.ecgType.leadR15:
				leads = DataRef.LeadTypeR15 ;
				n = 15;
				break;
			case DataRef.ecgType.leadB15:
				leads = DataRef.LeadTypeB15 ;
				n = 15;
				break;
			case DataRef.ecgType.leadRB18:
				leads = DataRef.LeadTypeRB18 ;
				n = 18;
				break;
			default:
				return "";
		}
		//
		int age = entity.age;
		// Ages in days are carried as a negative number, so $AgeUnit_ becomes Days and $AgeNum_
		// the positive value; any other unit is sent as Years. entity.ageUnit must not be null.
		if (entity.ageUnit.equals("d"))
			age = -entity.age;

		String operator =  preferences.getString(Config.Username, "") ;
		String site = preferences.getString(Config.EcgGroupName, "") ;

		//替换
		xmlFile = xmlFile.replaceAll("\\$Guid_", entity.id.toString());
		// Placeholders are regex patterns, hence the escaped $, and each replaceAll rewrites the
		// whole template. Free text goes through xmlValue, so XML special characters, $ and \
		// arrive literally.
		xmlFile = xmlFile.replaceAll("\\$PatientID_", xmlValue(entity.patientId == null ? "": entity.patientId));
		xmlFile = xmlFile.replaceAll("\\$TestNo_", xmlValue(entity.applyNo == null ? "" : entity.applyNo));

		xmlFile = xmlFile.replaceAll("\\$Name_", xmlValue(entity.patientName == null ? "" : entity.patientName));

		// Gender 1 is sent as M, 0 as F, and any other value as U.
		String gender = entity.gender == 1 ? "M" : (entity.gender == 0 ? "F" : "U") ;
		xmlFile = xmlFile.replaceAll("\\$Gender_", gender);
		xmlFile = xmlFile.replaceAll("\\$BirthDate_", date2String(entity.patientDob));
		xmlFile = xmlFile.replaceAll("\\$AgeUnit_", age< 0? "Days" : "Years");
		xmlFile = xmlFile.replaceAll("\\$AgeNum_", String.valueOf( age < 0? -age : age ));

		xmlFile = xmlFile.replaceAll("\\$OutPatNo_", xmlValue(entity.outPatientNo == null ? "" : entity.outPatientNo));
		xmlFile = xmlFile.replaceAll("\\$InPatNo_", xmlValue(entity.inPatientNo == null ? "" : entity.inPatientNo));
		xmlFile = xmlFile.replaceAll("\\$Urgence_", String.valueOf(urgency ? 1 : 0)); //是否急诊
		xmlFile = xmlFile.replaceAll("\\$Hospital_", xmlValue(site)); //医院
		xmlFile = xmlFile.replaceAll("\\$Department_", xmlValue(entity.applyDept == null ? "" : entity.applyDept));
		xmlFile = xmlFile.replaceAll("\\$WardBed_", xmlValue(entity.bedNo == null ? "":entity.bedNo));
		xmlFile = xmlFile.replaceAll("\\$ClinicDiag_", xmlValue(entity.clinicDiag == null ? "" : entity.clinicDiag));
		xmlFile = xmlFile.replaceAll("\\$Applicant_", xmlValue(entity.applyDoctor == null ? "" : entity.applyDoctor));
		xmlFile = xmlFile.replaceAll("\\$DeviceNo_", xmlValue(entity.device == null ? "" : entity.device));
		xmlFile = xmlFile.replaceAll("\\$TestTime_",date2String(entity.recordDate));
		xmlFile = xmlFile.replaceAll("\\$Operator_", xmlValue(operator == null ? "" : operator));
		xmlFile = xmlFile.replaceAll("\\$SamplingRate_", String.valueOf(entity.sampleRate));
		xmlFile = xmlFile.replaceAll("\\$LeadCount_", String.valueOf(n));

		// Builds the attributes Lead0="..." up to Lead(n-1)="..." from the lead-name array, each
		// followed by a space.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append("Lead");
			sb.append(String.valueOf(i));
			sb.append("=\"");
			sb.append(leads[i]);
			sb.append("\" ");
		}
		xmlFile = xmlFile.replaceAll("\\$LeadName_", sb.toString());

		xmlFile = xmlFile.replaceAll("\\$uVpb_", String.valueOf(entity.uVpb));

		String filterValue = buildFilterAttrs(entity);
		xmlFile = xmlFile.replaceAll("\\$Filter_", filterValue);

		xmlFile = xmlFile.replaceAll("\\$Start_", ""); // 起始时间
		xmlFile = xmlFile.replaceAll("\\$DataLength_", String.valueOf(entity.dataCount)); // 数据点数
		//
		boolean isSpecial12 = entity.leadType == DataRef.ecgType.leadBaby12; // 婴儿12导联
		// For infant 12-lead only the first 6 channels map straight across. The other six lead
		// names are filled from channels 9, 7, 6, 8, 10 and 11, in that order.
		int maxvalue = isSpecial12 ? 6 : n;

		// encodeChannel reads dataCount points from each channel, so entity.data must hold the
		// whole record, not a ReadData window.
		if (n == 3 || n == 12 || n == 15 || n == 18) {
			for (int i = 0; i < maxvalue; i++) {
				String encodedData = encodeChannel(entity.data, i, entity.dataCount);
				String name = "\\$Data" + leads[i] + "_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
			}
			// index marks the first lead name not yet filled. The loop below blanks the $Data
			// placeholder of each name from there to the end of the array.
			int index = maxvalue ;
			if(isSpecial12){ //婴儿12导
				String encodedData = encodeChannel(entity.data, 9, entity.dataCount);
				String name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
				encodedData = encodeChannel(entity.data, 7, entity.dataCount);
				name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
				encodedData = encodeChannel(entity.data, 6, entity.dataCount);
				name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
				encodedData = encodeChannel(entity.data, 8, entity.dataCount);
				name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
				encodedData = encodeChannel(entity.data, 10, entity.dataCount);
				name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
				encodedData = encodeChannel(entity.data, 11, entity.dataCount);
				name = "\\$Data" + leads[index++] +"_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
			}

			// 清空其它变量
			for (int i= index; i < leads.length; i++) {
				String name = "\\$Data" + leads[i] + "_";
				xmlFile = xmlFile.replaceAll(name, "");
			}

		} else if (n == 9) { // 婴儿9导联
			// Infant 9-lead sends its 9 channels in order: V1, V3 and V5 are channels 6, 7 and 8.
			for (int i = 0; i < 6; i++) {
				String encodedData = encodeChannel(entity.data, i, entity.dataCount);
				String name = "\\$Data" + leads[i] + "_";
				xmlFile = xmlFile.replaceAll(name, encodedData);
			}
			int start = 6; // 开始的位置
			String encodedData = encodeChannel(entity.data, 6, entity.dataCount);
			xmlFile = xmlFile.replaceAll("\\$Data" + leads[start] + "_",
					encodedData);

			encodedData = encodeChannel(entity.data, 7, entity.dataCount);
			xmlFile = xmlFile.replaceAll("\\$Data" + leads[start + 1] + "_",
					encodedData);

			encodedData = encodeChannel(entity.data, 8, entity.dataCount);
			xmlFile = xmlFile.replaceAll("\\$Data" + leads[start + 2] + "_",
					encodedData);

			// 清空其它变量
			for (int i = start +3; i < leads.length; i++) {
				String name = "\\$Data" + leads[i] + "_";
				xmlFile = xmlFile.replaceAll(name, "");
			}
		}
		
		//计算心率
		int rrValue = TextUtils.isEmpty(entity.RR) ? 0 : Integer.valueOf(entity.RR);
		// Heart rate is derived from the RR interval in milliseconds: RR 800 gives 60000 / 800 =
		// 75. An empty or zero RR leaves $HR_ empty, and non-integer RR text throws
		// NumberFormatException.
		int hr = 0 ;
		if(rrValue > 0)
			hr = 60000 / rrValue ;
		
		xmlFile = xmlFile.replaceAll("\\$HR_", hr > 0 ? String.valueOf(hr) : "");
		xmlFile = xmlFile.replaceAll("\\$Results_", xmlValue(entity.result != null ? entity.result : ""));

		// getBytes uses the platform default charset, which is UTF-8 on Android.
		byte[] uploadBytes = xmlFile.getBytes() ;

		// 保存为外部文件
		String xmlFileName;
		File tmpDir = DataRef.getTempFolderN(context);
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		File tmpFile = new File(tmpDir, entity.id.toString() + ".xml");
		// An older file for the same id is deleted first, so the new content replaces it.
		if (tmpFile.exists()) {
			tmpFile.delete();
		}

		xmlFileName = tmpFile.getAbsolutePath();

		try {
			FileOutputStream output = new FileOutputStream(tmpFile);
			output.write(uploadBytes);
			output.flush();
			output.close();
		} catch (IOException e) {
			throw new IOException("Fail to write .xml file.");
		}

		return xmlFileName;
	}

	/**
	 * Escapes XML special characters with htmlEncode, then quotes the result so replaceAll takes $
	 * and \ literally; for example, "A&B" becomes "A&amp;B". Most callers replace null with ""
	 * before calling.
	 */
	private static String xmlValue(String value) {
		return Matcher.quoteReplacement(TextUtils.htmlEncode(value));
	}

	/**
	 * Builds the attribute list for $Filter_ and strips every "Hz", so a highpass of "0.05Hz" is
	 * sent as Highpass="0.05". The notch value goes in the AC attribute and the smooth value in
	 * Muscle.
	 */
	private String buildFilterAttrs(Ecg ecg) {

		String attrs = "Highpass=\"" + ecg.highpassFilter ;
		attrs += "\" Lowpass=\"" + ecg.lowpassFilter ;
		attrs += "\" AC=\"" + ecg.notchFilter ;
		attrs += "\" Muscle=\"" + ecg.smoothFilter ;
		attrs += "\" Baseline=\"" + ecg.baselineFilter + "\"" ;

		attrs = attrs.replaceAll("Hz", "");
		
		return attrs ;
	}

	/**
	 * Formats as yyyy-MM-dd HH:mm:ss in the default locale. A null date is replaced by the current
	 * time, so a missing birth date is stored and sent as now.
	 */
	public static final String date2String(Date d){
		if(d == null)
			d = new Date();

		String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(d);
	}

	/**
	 * Inverse of date2String using a US-locale parser. Null, empty or unparsable text gives null,
	 * and the parse error is only printed.
	 */
	public static final Date string2Date(String dateString) {
		if(dateString == null || dateString.isEmpty())
			return null;
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		try {
			date = sdf.parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Works like string2Date for text with no time part; the result is midnight of that day in the
	 * default time zone.
	 */
	public static final Date parseDateExcludingTime(String dateString){
		if(dateString == null || dateString.isEmpty())
			return null;
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			date = sdf.parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Posts one record to the configured service as the upload_ecg_2.xml request with a window of
	 * the waveform. When the server answers with an id of 0 or more, it sends the stored result
	 * through SaveResult with status 0. Returns false for a null entity or data, or for a negative
	 * answer. A missing URL, a non-200 reply or a parse error throws.
	 */
	public boolean UploadEcg2(Ecg entity, int startPoint, boolean isEmergency) throws Exception{
		if(entity == null || entity.data == null)
			return false;

		SharedPreferences preferences = context.getSharedPreferences(
				Config.SharedPreferencesName, Context.MODE_PRIVATE);

		String xml = readAssetText("upload_ecg_2.xml");

		// 导联类型
		int dataFormat; // 导联总数
		int adbits = 3;
		// dataFormat is the lead count packed by encodeSamplesPadded, and adbits is the type code
		// sent as $adBit. Lead types not listed, standard 12-lead among them, go out as 12 leads
		// with code 0.
		switch (entity.leadType){
			case DataRef.ecgType.leadBaby9:
				dataFormat = 9;
				adbits = 9;
				break;
			case DataRef.ecgType.leadBaby12:	//baby12
				dataFormat = 12;
				adbits = 10;
				break;
			case DataRef.ecgType.leadRB:
				dataFormat = 12;
				adbits = 11;
				break;
			case DataRef.ecgType.leadXYZ:
				dataFormat = 3;
				adbits = 8;
				break;
			case DataRef.ecgType.leadR15:
				dataFormat = 15;
				adbits = 1;
				break;
			case DataRef.ecgType.leadB15:
				dataFormat = 15;
				adbits = 2;
				break;
			case DataRef.ecgType.leadRB18:
				dataFormat = 18;
				adbits = 3;
				break;
			default:
				dataFormat = 12;
				adbits = 0;
				break;
		}

		// patient
		int age = entity.age;
		if (entity.ageUnit.equals("d"))
			age = -entity.age;

		String operator = preferences.getString(Config.Username, "");

		String siteName = preferences.getString(Config.EcgGroupName, "") ;
		// A missing group id is sent as 0; text that is not an integer throws
		// NumberFormatException.
		String unitIdText = preferences.getString(Config.EcgGroupId, "0");
		int unitId = Integer.valueOf(unitIdText);

		// 格式：申请医生[申请部门|床号]
		String detailIn= entity.applyDoctor == null? "" : entity.applyDoctor;
		// $dept takes the form doctor[department|bed], with nulls as empty text, so when all three
		// are missing it is "[|]".
		String detailDept = "[" + (entity.applyDept == null? "" : entity.applyDept) ;
		String detailBed = "|" + (entity.bedNo == null? "" : entity.bedNo) + "]";
		String detail = detailIn + detailDept + detailBed ;

		// 最多上传3分钟数据，至少10秒
		int parameterStart = entity.sampleRate * 10;
		// The window runs from 10 s to 3 min. Example at 500 Hz with 120000 points: startPoint
		// 30000 keeps 90000 points from 30000, and startPoint 100000 leaves 20000, sent as is.
		// startPoint 117000 leaves 3000, which is raised to the 5000-point minimum and moved back
		// to start at 115000.
		int parameterEnd = entity.sampleRate * 60 * 3 ;	//上传前3分钟的数据
		int dataLen = parameterEnd;
		int start = startPoint;	//开始点
		// A record of 3 min or less always starts at 0. If it is also shorter than 10 s, start
		// would go negative, so the whole record is sent instead; for example, 3000 points at 500
		// Hz.
		if(entity.dataCount <= parameterEnd){	//总长不超过3分钟，从头开始
			start = 0;
		}
		int remain = entity.dataCount - start;
		if(remain <= parameterEnd){
			dataLen = remain >= parameterStart ? remain : parameterStart;
		}
		if( (start + dataLen) >entity.dataCount){
			start = entity.dataCount - dataLen ;
			if(start< 0){
				start = 0;
				dataLen = entity.dataCount;
			}
		}


		// start indexes entity.data directly, so the array must hold the full record, not a
		// ReadData window.
		String b64Data = encodeSamplesPadded(entity.data, dataFormat, start ,dataLen);

		xml = xml.replaceAll("\\$alias", xmlValue(operator));
		xml = xml.replaceAll("\\$groupid", String.valueOf(unitId)); //组号
		xml = xml.replaceAll("\\$base64_string", b64Data); //B64数据内容
		xml = xml.replaceAll("\\$sampleRate", String.valueOf(entity.sampleRate)); //采样率
		xml = xml.replaceAll("\\$adBit", String.valueOf(adbits)); // 参数:Ad_Bit
		xml = xml.replaceAll("\\$uVpb", String.valueOf(entity.uVpb)); // 增益
		// Integer division: 5000 points at 500 Hz give 10.
		xml = xml.replaceAll("\\$seconds", String.valueOf( dataLen/ entity.sampleRate)); //时长
		xml = xml.replaceAll("\\$filter", xmlValue(buildFilterSummary(entity))); //滤波
		xml = xml.replaceAll("\\$deviceSn", xmlValue(siteName));

		xml = xml.replaceAll("\\$record_no", xmlValue(entity.applyNo == null? "" :entity.applyNo));
		xml = xml.replaceAll("\\$urgent", String.valueOf( isEmergency ? 1:0));
		xml = xml.replaceAll("\\$dept", xmlValue(detail));

		xml = xml.replaceAll("\\$record_date", date2String(entity.recordDate));
		xml = xml.replaceAll("\\$patient_code", xmlValue(entity.patientId == null? "": entity.patientId));
		xml = xml.replaceAll("\\$patient_name", xmlValue(entity.patientName == null? "" : entity.patientName));
		xml = xml.replaceAll("\\$patient_dob", date2String(entity.patientDob));
		xml = xml.replaceAll("\\$patient_age", String.valueOf( age ));
		xml = xml.replaceAll("\\$patient_sex", String.valueOf(entity.gender)); // 1 男0 女,2未知

		//检查类型
		String ssn = entity.extExamItem == null?"":"ecgItem=" + entity.extExamItem ;
		// A null exam item sends an empty $ssn; otherwise it is sent as ecgItem=<item>.
		xml = xml.replaceAll("\\$ssn", xmlValue(ssn));
		xml = xml.replaceAll("\\$clinic_no", xmlValue(entity.outPatientNo == null? "": entity.outPatientNo));
		xml = xml.replaceAll("\\$hosno", xmlValue(entity.inPatientNo == null? "": entity.inPatientNo));
		xml = xml.replaceAll("\\$phone_no", ""); // 没有

		xml = xml.replaceAll("\\$address", ""); // 没有
		xml = xml.replaceAll("\\$detail", xmlValue(entity.addtion == null ? "" : entity.addtion));

		byte[] postData = xml.getBytes();

		String url = preferences.getString(Config.Service, null);
		if (TextUtils.isEmpty(url))
			throw new Exception("no server url in configuration");
		// The same request pattern is used by downloadList, downloadEcgData and SaveResult: SOAP
		// 1.2 content type, explicit Content-Length, a 15 s connect timeout, and an exception for
		// any status other than 200.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000); //尝试连接15秒
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type",
				"application/soap+xml; charset=utf-8");
		con.setRequestProperty("Content-Length", String.valueOf(postData.length));
		OutputStream out = con.getOutputStream();
		out.write(postData);

		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("http error,HttpCode!=200");
		}

		InputStream input = con.getInputStream();
		int result = parseUploadResult(input);

		input.close();
		out.close();

		// The id parsed from the reply goes to SaveResult, whose boolean is not used. UploadEcg2
		// returns true once the server accepts the record, and an exception from SaveResult
		// propagates.
		if (result >= 0) {
			SaveResult(entity, result, 0);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Packs channels 0 to channels-1 one after another, each taking length points from start at
	 * two bytes per point via Helper.short2ByteArray. The result is Base64-encoded with the
	 * DEFAULT flag, which wraps lines.
	 */
	private String encodeSamplesPadded(short[][] samples, int channels, int start, int length) {
		List<Byte> result = new ArrayList<Byte>();
		if (channels != 9) {
			for (int ch = 0 ; ch < channels ; ch++) {	//通道
				for (int i =start ; i < start + length ; i++) {
					byte[] buffer = Helper.short2ByteArray(samples[ch][i]);
					result.add(buffer[0]);
					result.add(buffer[1]);
				}
			}
		} else { // 9导联: 第6通道之后的每个通道后面补一段0
			// For 9-lead data, channels 6, 7 and 8 are each followed by a zero block of the same
			// length. The payload then holds 6 + 3 × 2 = 12 blocks, the size of a 12-lead record.
			for (int ch = 0 ; ch < channels ; ch++) {	//通道
				for (int i =start ; i < start + length ; i++) {
					byte[] buffer = Helper.short2ByteArray(samples[ch][i]);
					result.add(buffer[0]);
					result.add(buffer[1]);
				}
				if(ch > 5){
					for (int i =start ; i < start + length ; i++) {
						byte[] buffer = Helper.short2ByteArray((short) 0);
						result.add(buffer[0]);
						result.add(buffer[1]);
					}
				}
			}
		}

		// The boxed list is copied back into a primitive array for Base64.
		Byte[] bytesObj = result.toArray(new Byte[0]);
		byte[] tempbuffer = new byte[bytesObj.length];
		for(int i = 0 ;i < bytesObj.length ; i ++){
			tempbuffer[i] = bytesObj[i] ;
		}
		return Base64.encodeToString(tempbuffer, Base64.DEFAULT);
	}

	/**
	 * Returns the integer text of the first UploadEcg2Result element, or -1 when the reply has
	 * none; non-numeric text throws NumberFormatException.
	 */
	private int parseUploadResult(InputStream input) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "utf-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("UploadEcg2Result".equals(parser.getName())) {
					return Integer.valueOf(parser.nextText());
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return -1;
	}

	/**
	 * Base64 of the first length points of one channel, two bytes each via Helper.short2ByteArray.
	 * The channel must exist and hold at least length points.
	 */
	private String encodeChannel(short[][] samples, int channel, int length) {
		List<Byte> result = new ArrayList<Byte>();
		for (int i = 0; i < length; i++) {
			byte[] buffer = Helper.short2ByteArray(samples[channel][i]);
			result.add(buffer[0]);
			result.add(buffer[1]);
		}

		Byte[] bytesObj = result.toArray(new Byte[0]);
		byte[] tempbuffer = new byte[bytesObj.length];
		for(int i = 0 ;i < bytesObj.length ; i ++){
			tempbuffer[i] = bytesObj[i] ;
		}
		return Base64.encodeToString(tempbuffer, Base64.DEFAULT);
	}

	/**
	 * Builds a one-line filter summary for $filter. Unlike buildFilterAttrs, it keeps the values
	 * as stored, Hz included, in the order HP, LP, AC, BL, EM.
	 */
	private String buildFilterSummary(Ecg entity) {
		String s = "HP:" + entity.highpassFilter;
		s += "; LP:" + entity.lowpassFilter;
		s += "; AC:" + entity.notchFilter;
		s += "; BL:" + entity.baselineFilter;
		s += "; EM:" + entity.smoothFilter;

		return s;
	}

	/**
	 * Builds the addition filter for downloadList. For qryDate 1 the result is "date:", the end
	 * day in yyyy-MM-dd, ":", and the count of days from start to end inclusive.
	 */
	private String buildDateRange(int qryDate, String qryDate_value,
			Calendar start, Calendar end) {
		String addition = qryDate_value;
		// 指定一个时间区间
		if (qryDate == 1) {
			DateFormat thatFormat = new SimpleDateFormat("yyyy-MM-dd");
			long existday = start.getTimeInMillis();
			long today = end.getTimeInMillis();
			// Both ends count, so an end six whole days after start gives 7 (rounded, as a day
			// across a clock change is 23 or 25 hours). Any other qryDate passes qryDate_value
			// through unchanged.
			long days = Math.round((today - existday) / (1000 * 60 * 60 * 24.0));
			days++;
			addition = "date:" + thatFormat.format(end.getTime()) + ":" + days;
		}
		return addition;
	}

	/**
	 * Asks the service for records of the configured group with status 3 and the given date
	 * filter, then maps the JSON in the reply to EcgDown objects with Jackson. Without a group id
	 * it logs and returns an empty list. A missing URL or a non-200 reply throws, and a reply
	 * without the result element gives an empty list.
	 */
	public List<EcgDown> downloadList(int qryDate, String qryDate_value,
			Calendar start, Calendar end) throws Exception {
		List<EcgDown> ecgList = new ArrayList<EcgDown>();
		//
		SharedPreferences preferences = context.getSharedPreferences(
				Config.SharedPreferencesName, Context.MODE_PRIVATE);

		// 检测单位
		String s_unitId = preferences.getString(Config.EcgGroupId, null);
		if (TextUtils.isEmpty(s_unitId)){
			VHLog.Info("EcgDAL.downloadList()异常，没有group id");
			return new ArrayList<EcgDown>();
		}

		// parseInt throws NumberFormatException for a group id that is not an integer.
		int unitId = Integer.parseInt(s_unitId);
		// 网址
		String url = preferences.getString(Config.Service, null);
		if (TextUtils.isEmpty(url))
			throw new Exception("no server url in configuration");

		String additon = buildDateRange(qryDate, qryDate_value, start, end);
		// 准备要上传的内容
		String xml = readAssetText("get_ecgs_group.xml");
		xml = xml.replaceAll("\\$groupid", String.valueOf(unitId));
		xml = xml.replaceAll("\\$status", String.valueOf(3));
		xml = xml.replaceAll("\\$addition", xmlValue(additon));
		byte[] postData = xml.getBytes();

		HttpURLConnection con = (HttpURLConnection) new URL(url)
				.openConnection();
		con.setConnectTimeout(15000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type",
				"application/soap+xml; charset=utf-8");
		con.setRequestProperty("Content-Length", String.valueOf(postData.length));
		OutputStream out = con.getOutputStream();
		out.write(postData);

		//
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("http error,HttpCode!=200");
		}

		InputStream input = con.getInputStream();
		String json = parseEcgsInServer(input);
		if (json == null)
			return ecgList;

		// constructParametricType builds the List<EcgDown> type, so Jackson creates EcgDown
		// objects rather than generic maps.
		ObjectMapper mapper = ObjectMapperSingleton.mObjectMapper;
		ecgList = mapper.readValue(json,
				mapper.getTypeFactory().constructParametricType(List.class,
						EcgDown.class));

		return ecgList;
	}

	/**
	 * Returns the text of the first GetEcgsByGroupResult element, or null when the reply has none.
	 */
	private String parseEcgsInServer(InputStream inputStream)
			throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "utf-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("GetEcgsByGroupResult".equals(parser.getName())) {
					return parser.nextText();
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return null;
	}

	/****
	 * 从服务器读指定ID的数据
	 */
	public short[][] downloadEcgData(int id , int leadCount) throws Exception{
		// leadCount is handed to decodeSamples as the channel count.
		SharedPreferences preferences = context.getSharedPreferences(
				Config.SharedPreferencesName, Context.MODE_PRIVATE);

		// 网址
		String url = preferences.getString(Config.Service, null);
		if (TextUtils.isEmpty(url))
			throw new Exception("no server url in configuration");

		// 准备要上传的内容
		String xmlsend = readAssetText("get_ecgdata_base64.xml");
		// The server id replaces $ecgid in the get_ecgdata_base64.xml request. The reply's
		// GetEcgDataInBase64Result text is split by decodeSamples, and null is returned when that
		// element is missing.
		xmlsend = xmlsend.replaceAll("\\$ecgid", String.valueOf(id));
		byte[] postData = xmlsend.getBytes();

		HttpURLConnection con = (HttpURLConnection) new URL(url)
				.openConnection();
		con.setConnectTimeout(15000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type",
				"application/soap+xml; charset=utf-8");
		con.setRequestProperty("Content-Length", String.valueOf(postData.length));
		OutputStream out = con.getOutputStream();
		out.write(postData);

		//
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			// A non-200 reply is logged and thrown after the connection is released.
			con.disconnect();
			Log.i("EcgDAL", "http通信失败,httpcode=" + con.getResponseCode());
			throw new Exception("http error,HttpCode!=200");
		}

		InputStream inputStream = con.getInputStream();

		String base64String = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "utf-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("GetEcgDataInBase64Result".equals(parser.getName())) {
						base64String = parser.nextText();
						// The Base64 text is already in memory, so the stream and connection are
						// released before decoding.
						inputStream.close();
						con.disconnect();
						return decodeSamples(base64String, leadCount);
					}
					break;
				default:
					break;
			}
			eventType = parser.next();
		}

		inputStream.close();
		con.disconnect();
		return null;
	}

	/**
	 * Splits the decoded bytes into channels laid out one after another, two bytes per sample via
	 * Helper.byteArray2Short. For 12 channels and 240000 bytes, each channel holds 10000 samples
	 * and channel 1 starts at byte 20000. Bytes that cannot fill a sample in every channel are
	 * ignored, and a channel count of 0 throws ArithmeticException.
	 */
	short[][] decodeSamples(String base64, int channels) {
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT); //返回一维的数
		int count = bytes.length / 2 / channels;
		short[][] samples = new short[channels][count];
		for (int ch = 0; ch < channels; ch++)
			for (int i = 0; i < count; i++) {
				int index = ch * 2 * count + i * 2;
				byte[] arryvalue = new byte[2];
				arryvalue[0] = bytes[index];
				arryvalue[1] = bytes[index + 1];
				samples[ch][i] = Helper.byteArray2Short(arryvalue);
			}

		return samples;
	}

	/**
	 * Posts the stored result for a server record, with the given status, as the save_result.xml
	 * request and returns the server's boolean. Returns false without any request when the entity
	 * is null or its result is empty; the signature is always sent blank.
	 */
	public boolean SaveResult(Ecg entity, int ecgId, int downloadResult)
			throws Exception {

		if (entity == null || TextUtils.isEmpty(entity.result))
			return false;

		SharedPreferences settings = context.getSharedPreferences(
				Config.SharedPreferencesName, Context.MODE_PRIVATE);
		// 准备要上传的内容
		String xmlsend = readAssetText("save_result.xml");
		String alias =  settings.getString(Config.Username, null);
		xmlsend = xmlsend.replaceAll("\\$ecgId", String.valueOf(ecgId));
		xmlsend = xmlsend.replaceAll("\\$result", xmlValue(entity.result));
		xmlsend = xmlsend.replaceAll("\\$status", String.valueOf(downloadResult));
		xmlsend = xmlsend.replaceAll("\\$alias", xmlValue(alias));
		xmlsend = xmlsend.replaceAll("\\$signature", "");

		byte[] postData = xmlsend.getBytes();

		// 上传url
		String url = settings.getString(Config.Service, null);
		if (TextUtils.isEmpty(url))
			throw new Exception("no server url in configuration");

		HttpURLConnection con = (HttpURLConnection) new URL(url)
				.openConnection();
		con.setConnectTimeout(15000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type",
				"application/soap+xml; charset=utf-8");
		con.setRequestProperty("Content-Length", String.valueOf(postData.length));
		OutputStream out = con.getOutputStream();
		out.write(postData);

		//
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("http error,HttpCode!=200");
		}

		InputStream input = con.getInputStream();
		boolean result = parseSaveResult(input);

		input.close();
		out.close();

		return result;
	}

	/**
	 * True only when the first SaveResultResult element holds "true", in any letter case; false
	 * for any other text or when the element is absent.
	 */
	private boolean parseSaveResult(InputStream input) throws IOException,
			XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "utf-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("SaveResultResult".equals(parser.getName())) {
					return Boolean.valueOf(parser.nextText());
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return false;
	}

	/**
	 * Reads an asset template as UTF-8 text and returns null if it cannot be opened or read.
	 */
	private String readAssetText(String assetFile) {
		try {
			InputStream input = context.getAssets().open(assetFile);
			byte[] data = Helper.readStream(input);
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public void setDemo(String demo) {
		this.demo = demo;
	}
}

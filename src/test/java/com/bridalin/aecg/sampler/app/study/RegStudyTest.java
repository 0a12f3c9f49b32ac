/*
 * Drives RegStudyActivity's tabs under Robolectric, with the service set up by startWeb and
 * loginTo. It covers manual entry with the Reg and Save buttons, the list of registered patients,
 * exam-number lookups with one, several or no results, the department worklist and a barcode scan.
 * The static helpers type, click, pickBirthday, stored, undone and years are shared with
 * EditActivityTest. click and selectTab idle the main looper so posted work runs before
 * assertions. returnedAndStored requires the screen to finish with RESULT_OK and an "ecg" extra,
 * then reloads that id so the checks see the stored row.
 */
package com.bridalin.aecg.sampler.app.study;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.app.barcode.BarcodeScannerActivity;
import com.bridalin.aecg.sampler.app.settings.ConfigActivity;
import com.bridalin.aecg.sampler.bll.EcgBLL;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** Patient registration (RegStudyActivity's tabs) against the hospital web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegStudyTest {
    @Before
    public void startWebService() throws Exception {
        loginTo(startWeb());
    }

    @After
    public void stopWebService() {
        closeAll();
    }

    static RegStudyActivity openRegistration() {
        // setup runs create, start and resume, so the form's views exist when the test types into
        // them.
        return Robolectric.buildActivity(RegStudyActivity.class).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void selectTab(RegStudyActivity reg, int position) {
        ActionBar bar = reg.getSupportActionBar();
        // Idling lets the selected tab's content be built before its views are looked up.
        bar.selectTab(bar.getTabAt(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The record the finished screen handed back, as stored in the database. */
    private static Ecg returnedAndStored(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Ecg ecg = (Ecg) shadowOf(a).getResultIntent().getSerializableExtra("ecg");
        return stored(ecg.id);
    }

    static Ecg stored(UUID id) {
        // A fresh EcgBLL per call; the deletion test expects it to give null for a removed id.
        return new EcgBLL(RuntimeEnvironment.getApplication()).getById(id, 0, false);
    }

    static List<Ecg> undone() {
        return new EcgBLL(RuntimeEnvironment.getApplication()).getUndoneEcgList();
    }

    /** Picks a date in the date-of-birth dialog that tapping {@code dobId} opens. */
    static void pickBirthday(Activity a, int dobId, int year, int month, int day) {
        click(a, dobId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.dialog_date_datePicker)).updateDate(year, month - 1, day);
        // The positive button applies the date; idling lets the age field update before the test
        // reads it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String years(String yyyyMmDd) {
        // Whole years from the date to today, matching what the screen computes: 1980-05-17 counts
        // one year less before 17 May than on or after it.
        return String.valueOf(Period.between(LocalDate.parse(yyyyMmDd), LocalDate.now()).getYears());
    }

    @Test
    public void patientEnteredByHandIsSavedAndReturned() {
        RegStudyActivity reg = openRegistration();
        // With an age but no name, Save shows frag_add_study_msg2 and stores nothing.
        type(reg, R.id.addStudyFragEditTextAge, "40");
        click(reg, R.id.addStudyFragButtonSave);
        assertEquals(reg.getString(R.string.frag_add_study_msg2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(reg.isFinishing());
        assertEquals(0, undone().size());

        type(reg, R.id.addStudyFragEditTextPatientName, "Li Na");
        // a birthday 200 days ago is an age in days, past the 150 allowed for years
        LocalDate infant = LocalDate.now().minusDays(200);
        pickBirthday(reg, R.id.addStudyFragTextViewPatientDOB, infant.getYear(), infant.getMonthValue(), infant.getDayOfMonth());
        assertEquals("200", text(reg, R.id.addStudyFragEditTextAge));
        assertTrue(((android.widget.RadioButton) reg.findViewById(R.id.addStudyFragRadioDay)).isChecked());
        pickBirthday(reg, R.id.addStudyFragTextViewPatientDOB, 1980, 5, 17);
        assertEquals(years("1980-05-17"), text(reg, R.id.addStudyFragEditTextAge));
        click(reg, R.id.addStudyFragRadioFemale);
        type(reg, R.id.addStudyFragEditTextInpatientNo, "IN-7");
        type(reg, R.id.addStudyFragEditTextBedNo, "3");
        type(reg, R.id.addStudyFragEditTextClinicDiag, "Syncope");
        click(reg, R.id.addStudyFragCheckBoxPM);
        // The record number is already filled by the screen; it is kept to compare with addtion
        // after saving.
        String applyNo = text(reg, R.id.addStudyFragEditTextRecordNo);
        click(reg, R.id.addStudyFragButtonSave);

        // Female is stored as 0, the ticked PM box as "1", the exam item as "ECG" since none was
        // chosen, and addtion as the diagnosis, '|', then the record number.
        Ecg row = returnedAndStored(reg);
        assertEquals("Li Na", row.patientName);
        assertEquals(0, row.gender);
        assertEquals(years("1980-05-17"), String.valueOf(row.age));
        assertEquals("y", row.ageUnit);
        assertEquals("1980-05-17 00:00:00", EcgDAL.date2String(row.patientDob));
        assertEquals("IN-7", row.inPatientNo);
        assertEquals("3", row.bedNo);
        assertEquals("1", row.extPaceMaker);
        assertEquals("ECG", row.extExamItem);
        assertEquals("Syncope|" + applyNo, row.addtion);
        // Status 1 puts the row in the undone list that sampling works from.
        assertEquals(1, row.status);
    }

    /** The age's range is checked on the text an edit leaves, wherever the digit goes in. */
    @Test
    public void theAgeFieldChecksTheTextAnEditLeaves() {
        RegStudyActivity reg = openRegistration();
        TextView age = reg.findViewById(R.id.addStudyFragEditTextAge);
        // The range check runs on the whole text an edit leaves: 1 before 50 gives 150, still
        // allowed; 9 over the first two chars of 150 gives 90; 2 before 10 would give 210, which
        // is refused, so the text stays 10.
        age.setText("50");
        age.getEditableText().insert(0, "1");
        assertEquals("150", age.getText().toString());
        age.getEditableText().replace(0, 2, "9");
        assertEquals("90", age.getText().toString());
        age.setText("10");
        age.getEditableText().insert(0, "2");
        assertEquals("10", age.getText().toString());
    }

    @Test
    public void registeredPatientsAreListed_aTapReturnsOne_longPressDeletes() {
        RegStudyActivity reg = openRegistration();
        type(reg, R.id.addStudyFragEditTextPatientName, "Chen Jie");
        type(reg, R.id.addStudyFragEditTextAge, "35");
        type(reg, R.id.addStudyFragEditTextBedNo, "7");
        // Reg stores the patient, shows frag_add_study_msg5 and clears the form instead of
        // finishing.
        click(reg, R.id.addStudyFragButtonReg);
        assertEquals(reg.getString(R.string.frag_add_study_msg5), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(reg, R.id.addStudyFragEditTextPatientName));

        type(reg, R.id.addStudyFragEditTextPatientName, "Baby Wu");
        click(reg, R.id.addStudyFragRadioDay);
        // With Day ticked, age 20 is stored with unit "d" and a birthday 20 days before today.
        type(reg, R.id.addStudyFragEditTextAge, "20");
        click(reg, R.id.addStudyFragButtonReg);
        assertFalse(reg.isFinishing());
        List<Ecg> rows = undone();
        assertEquals(2, rows.size());
        // The undone list's order is not relied on, so the row is found by name.
        Ecg baby = rows.get(0).patientName.equals("Baby Wu") ? rows.get(0) : rows.get(1);
        assertEquals(20, baby.age);
        assertEquals("d", baby.ageUnit);
        // Only the date part is compared, so the stored time of day does not matter.
        assertEquals(LocalDate.now().minusDays(20).toString(), EcgDAL.date2String(baby.patientDob).substring(0, 10));

        selectTab(reg, 1);
        ListView list = reg.findViewById(R.id.fragmentEcgRegistedListView);
        assertEquals(2, list.getCount());
        // Tab 1 lists the undone rows in no fixed order, so the row to delete is found by name.
        int babyRow = rowText(list.getChildAt(0), R.id.itemUndoneTextViewPatName).equals("Baby Wu") ? 0 : 1;
        list.showContextMenuForChild(list.getChildAt(babyRow));  // what a long press on the row does
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first context-menu item removes the row from both the list and the database.
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertNull(stored(baby.id));

        assertEquals("7", rowText(list.getChildAt(0), R.id.itemUndoneTextViewBedNo));
        // A tap on the remaining row returns that record and finishes the screen.
        shadowOf(list).performItemClick(0);
        assertEquals("Chen Jie", returnedAndStored(reg).patientName);
    }

    @Test
    public void lookupWithOneResultFillsTheForm() {
        RegStudyActivity reg = openRegistration();
        // a walk-in order without a patient id: the apply no. is still its exam no.
        type(reg, R.id.addStudyFragEditTextQuery, "E5001");
        click(reg, R.id.addStudyFragButtonQuery);
        waitFor("the walk-in", () -> text(reg, R.id.addStudyFragEditTextPatientName).equals("Sun Li"));
        assertEquals("E5001", text(reg, R.id.addStudyFragEditTextRecordNo));
        assertEquals("30", text(reg, R.id.addStudyFragEditTextAge));
        // The walk-in order fills age 30 and leaves gender at Unknown.
        assertTrue(((RadioButton) reg.findViewById(R.id.addStudyFragRadioUnknown)).isChecked());

        // typed with the query prefix ticked
        type(reg, R.id.addStudyFragEditTextQueryPrefix, "E");
        type(reg, R.id.addStudyFragEditTextQuery, "1001");
        // Ticking the prefix box prepends the prefix field to the query: E + 1001 gives E1001.
        click(reg, R.id.addStudyFragCheckboxQueryPrefix);
        assertEquals("E1001", text(reg, R.id.addStudyFragEditTextQuery));
        click(reg, R.id.addStudyFragButtonQuery);
        waitFor("the order", () -> text(reg, R.id.addStudyFragEditTextPatientName).equals("Zhang Wei"));
        // The age is derived from the returned birthday.
        assertEquals(years("1972-03-14"), text(reg, R.id.addStudyFragEditTextAge));
        // Save stores every field the lookup filled, as checked below.
        click(reg, R.id.addStudyFragButtonSave);

        Ecg row = returnedAndStored(reg);
        assertEquals("Zhang Wei", row.patientName);
        assertEquals("1972-03-14 00:00:00", EcgDAL.date2String(row.patientDob));
        assertEquals(1, row.gender);
        assertEquals("E1001", row.applyNo);
        assertEquals("P01", row.patientId);
        assertEquals("IN-301", row.inPatientNo);
        assertEquals("OUT-88", row.outPatientNo);
        assertEquals("12", row.bedNo);
        assertEquals("Cardiology", row.applyDept);
        assertEquals("Dr Wang", row.applyDoctor);
        assertEquals("Chest pain", row.clinicDiag);
    }

    @Test
    public void lookupWithSeveralResultsSavesThePick_noneShowsTheEmptyMessage() {
        RegStudyActivity reg = openRegistration();
        type(reg, R.id.addStudyFragEditTextQuery, "X404");
        click(reg, R.id.addStudyFragButtonQuery);
        waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        // A query with no match answers only with an "empty data" toast.
        assertEquals("empty data", ShadowToast.getTextOfLatestToast());

        type(reg, R.id.addStudyFragEditTextQuery, "P02");
        click(reg, R.id.addStudyFragButtonQuery);
        // Two orders for P02 open a list dialog tagged exam_list_dialog instead of filling the
        // form.
        waitFor("the choice", () -> reg.getSupportFragmentManager().findFragmentByTag("exam_list_dialog") != null);
        DialogFragment choice = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("exam_list_dialog");
        ListView list = choice.getDialog().findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // Picking row 1 saves and returns that order at once, without Save, with its own exam item
        // and pacemaker flag.
        shadowOf(list).performItemClick(1);

        Ecg row = returnedAndStored(reg);
        assertEquals("Marie Dubois", row.patientName);
        assertEquals("E1003", row.applyNo);
        assertEquals("Frank", row.extExamItem);
        assertEquals("1", row.extPaceMaker);
        assertEquals(years("1959-07-02"), String.valueOf(row.age));
        // Only the picked order is stored.
        assertEquals(1, undone().size());
    }

    @Test
    public void worklistShowsTheDeptsOrdersOfTheQueryDays_aPickIsSavedAndReturned() {
        RegStudyActivity reg = openRegistration();
        selectTab(reg, 2);
        // With no department number in the settings, the worklist tab shows this toast instead of
        // orders.
        assertEquals("没有配置科室号", ShadowToast.getTextOfLatestToast());

        // Department D7 and a one-day span are saved through the settings screen, and a new
        // registration screen is opened so its worklist reads them.
        ConfigActivity settings = openSettings(launch());
        type(settings, R.id.dept_no, "D7");
        type(settings, R.id.query_days, "1");
        settings.buttonOK_onClick(null);
        RegStudyActivity reg2 = openRegistration();
        selectTab(reg2, 2);
        ListView list = reg2.findViewById(android.R.id.list);
        waitFor("the worklist", () -> list.getCount() > 0);
        // today's and yesterday's orders of D7; not the one of 3 days ago, nor D9's
        assertEquals(2, list.getCount());
        // Lets the list lay out its rows, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rowText(list.getChildAt(0), R.id.exam_id_doctor_request_time).startsWith("E1001"));
        assertTrue(rowText(list.getChildAt(1), R.id.exam_id_doctor_request_time).startsWith("E1002"));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.pace_maker)).performClick();
        shadowOf(list).performItemClick(0);

        Ecg row = returnedAndStored(reg2);
        assertEquals("Zhang Wei", row.patientName);
        assertEquals("E1001", row.applyNo);
        assertEquals("1", row.extPaceMaker);
        // Here addtion is the order's own text, with no '|' part.
        assertEquals("fasting", row.addtion);
        assertEquals("1972-03-14 00:00:00", EcgDAL.date2String(row.patientDob));
        assertEquals(1, row.status);
    }

    @Test
    public void scannedExamNoIsLookedUpOnceTheCameraIsGranted() throws Exception {
        RegStudyActivity reg = openRegistration();
        click(reg, R.id.addStudyFragImageButtonScan);
        // The scan button asks for CAMERA first; Robolectric records the request without
        // answering, so the grant and the callback are made by hand.
        ShadowActivity.PermissionsRequest ask = shadowOf(reg).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        reg.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // the device's back camera, its sensor upright
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered before the scanner opens a camera, so it finds one at index 0.
        ShadowCamera.addCameraInfo(0, back);
        assertEquals(new ComponentName(reg, BarcodeScannerActivity.class),
                shadowOf(reg).peekNextStartedActivity().getComponent());
        BarcodeScannerActivity scanner = next(reg);
        showToCamera(scanner, "E1002");
        // The scanner finishes once it decodes. returnResult passes the text back, where it goes
        // into the query field and is looked up.
        waitFor("the scan", scanner::isFinishing);
        returnResult(reg, scanner);

        assertEquals("E1002", text(reg, R.id.addStudyFragEditTextQuery));
        waitFor("the order", () -> text(reg, R.id.addStudyFragEditTextPatientName).equals("Marie Dubois"));
        assertEquals("E1002", text(reg, R.id.addStudyFragEditTextRecordNo));
        assertTrue(((RadioButton) reg.findViewById(R.id.addStudyFragRadioFemale)).isChecked());
    }

    /** Holds a QR code of {@code text} inside the scanner's viewfinder: one preview frame (NV21). */
    private static void showToCamera(BarcodeScannerActivity scanner, String text) throws Exception {
        // The scanner view is the first child of content_frame.
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        waitFor("the camera", () -> find(view, CameraPreview.class, null) != null);
        // Robolectric's surface holder has no Surface, so the preview that the surface would
        // start is started here
        find(view, CameraPreview.class, null).showCameraPreview();
        // The scanner view's private camera holder yields the Camera whose preview size the frame
        // must match.
        Camera camera = ((CameraWrapper) ReflectionHelpers.getField(view, "mCameraWrapper")).mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The viewfinder in preview coordinates; the code fills it so the decoder, which reads
        // that region, sees all of it.
        Rect box = view.getFramingRectInPreview(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, box.width(), box.height());
        // NV21 holds width × height luma bytes followed by half as many chroma bytes: 640 × 480
        // gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Full luma with neutral chroma makes a white, colourless frame, so only the code's dark
        // modules stand out.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        for (int y = 0; y < box.height(); y++) {
            for (int x = 0; x < box.width(); x++) {
                // Each dark module sets its luma byte to black, at row-major position with stride
                // width, offset by the box's corner.
                if (qr.get(x, y)) frame[(box.top + y) * size.width + box.left + x] = 0;
            }
        }
        // Delivers the frame to the preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

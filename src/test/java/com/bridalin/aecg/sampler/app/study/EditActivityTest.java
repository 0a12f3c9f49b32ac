/*
 * Exercises EditActivity on rows made through the registration screen. The @Before passes
 * startWeb's result to loginTo, and the @After calls closeAll. register stores patients with the
 * Reg button and finds their ids in the undone list, and edit opens EditActivity with that id in
 * the "id" extra. Each test changes fields or runs an exam-number lookup, calls the save or cancel
 * handler directly, and reads the row back through stored. The helpers type, click, pickBirthday,
 * years, stored and undone come from RegStudyTest.
 */
package com.bridalin.aecg.sampler.app.study;

import static com.bridalin.aecg.sampler.app.Jobs.*;
import static com.bridalin.aecg.sampler.app.study.RegStudyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.bridalin.aecg.sampler.app.R;
import com.bridalin.aecg.sampler.dal.EcgDAL;
import com.bridalin.aecg.sampler.model.Ecg;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.UUID;

/** Editing a stored record (EditActivity, started with the record's id as the ECG library does). */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    @Before
    public void startWebService() throws Exception {
        loginTo(startWeb());
    }

    @After
    public void stopWebService() {
        closeAll();
    }

    /** Registers a patient on the registration screen; returns the stored record's id. */
    private static UUID register(String name, String age) {
        // Reg keeps the screen open and stores the patient as undone; the id is found by name, so
        // names must differ between registrations in one test.
        RegStudyActivity reg = openRegistration();
        type(reg, R.id.addStudyFragEditTextPatientName, name);
        type(reg, R.id.addStudyFragEditTextAge, age);
        click(reg, R.id.addStudyFragButtonReg);
        for (Ecg e : undone()) {
            if (e.patientName.equals(name)) return e.id;
        }
        throw new AssertionError(name + " not stored");
    }

    private static EditActivity edit(UUID id) {
        // The UUID travels as a Serializable under "id"; setup runs create, start and resume, so
        // the form is filled before the test reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("id", id);
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    @Test
    public void saveUpdatesTheRecord_cancelLeavesIt() throws Exception {
        UUID id = register("Zhou Min", "50");
        // A second row shows that editing one leaves the others untouched.
        UUID other = register("Qian Bo", "61");

        EditActivity cancelled = edit(id);
        assertEquals("Zhou Min", text(cancelled, R.id.editActivityEditTextPatientName));
        assertEquals("50", text(cancelled, R.id.editActivityEditTextAge));
        type(cancelled, R.id.editActivityEditTextPatientName, "Zhou Ming");
        // The handlers are called with a null View, so they must not depend on their argument.
        cancelled.buttonCancel_onClick(null);
        assertTrue(cancelled.isFinishing());
        // Cancel finishes without writing: the row keeps its name although the field was changed.
        assertEquals("Zhou Min", stored(id).patientName);

        EditActivity edit = edit(id);
        type(edit, R.id.editActivityEditTextPatientName, "Zhou Ming");
        // a birthday 200 days ago is an age in days, past the 150 allowed for years
        LocalDate infant = LocalDate.now().minusDays(200);
        pickBirthday(edit, R.id.editActivityTextViewPatientDOB, infant.getYear(), infant.getMonthValue(), infant.getDayOfMonth());
        assertEquals("200", text(edit, R.id.editActivityEditTextAge));
        assertTrue(((RadioButton) edit.findViewById(R.id.editActivityRadioDay)).isChecked());
        pickBirthday(edit, R.id.editActivityTextViewPatientDOB, 1970, 1, 2);
        // Picking an adult birthday switches the unit back to years; years() gives whole years
        // from that date to today.
        assertEquals(years("1970-01-02"), text(edit, R.id.editActivityEditTextAge));
        click(edit, R.id.editActivityRadioFemale);
        type(edit, R.id.editActivityEditTextBedNo, "9");
        edit.buttonSave_onClick(null);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result returns the edited record under "ecg" with the same id.
        assertEquals(id, ((Ecg) shadowOf(edit).getResultIntent().getSerializableExtra("ecg")).id);

        Ecg row = stored(id);
        assertEquals("Zhou Ming", row.patientName);
        // The birthday is stored at midnight of the picked day, and Female is stored as gender 0.
        assertEquals("1970-01-02 00:00:00", EcgDAL.date2String(row.patientDob));
        assertEquals(years("1970-01-02"), String.valueOf(row.age));
        assertEquals(0, row.gender);
        assertEquals("9", row.bedNo);
        assertEquals("Qian Bo", stored(other).patientName);
        // Saving updates the row in place: both rows stay undone and no copy is added.
        assertEquals(2, undone().size());
    }

    @Test
    public void lookupFillsTheRecordBeingEdited_anEmptyNameIsRefused() throws Exception {
        UUID id = register("Unknown patient", "60");
        EditActivity edit = edit(id);
        type(edit, R.id.editActivityEditTextPatientName, "");
        // An empty name is refused with activity_edit_msg2, the screen stays open and nothing is
        // written.
        edit.buttonSave_onClick(null);
        assertEquals(edit.getString(R.string.activity_edit_msg2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(edit.isFinishing());
        assertEquals("Unknown patient", stored(id).patientName);

        // an infant's order gives the age in days
        type(edit, R.id.editActivityEditTextQuery, "E2001");
        click(edit, R.id.editActivityButtonQuery);
        waitFor("the infant", () -> text(edit, R.id.editActivityEditTextPatientName).equals("Baby Liu"));
        // The infant's order fills age 200 with Day ticked, as the picked birthday did above.
        assertEquals("200", text(edit, R.id.editActivityEditTextAge));
        assertTrue(((RadioButton) edit.findViewById(R.id.editActivityRadioDay)).isChecked());

        type(edit, R.id.editActivityEditTextQuery, "E1002");
        click(edit, R.id.editActivityButtonQuery);
        waitFor("the order", () -> text(edit, R.id.editActivityEditTextPatientName).equals("Marie Dubois"));
        // The second lookup overwrites the first one's fields, so only its values are saved.
        edit.buttonSave_onClick(null);

        Ecg row = stored(id);
        assertEquals("Marie Dubois", row.patientName);
        assertEquals(0, row.gender);
        assertEquals("67", String.valueOf(row.age));
        assertEquals("E1002", row.applyNo);
        assertEquals("P02", row.patientId);
        // addtion joins the diagnosis and the apply number with '|', as registration does.
        assertEquals("Palpitations|E1002", row.addtion);
        // Editing still leaves a single undone row.
        assertEquals(1, undone().size());
    }
}

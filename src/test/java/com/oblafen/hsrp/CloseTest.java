/*
 * End-to-end close and preclose flows. Each test starts from the dashboard as user 1 and finds an
 * order, either by scanning its record id or by typing a registration number. It checks the fields
 * the screen fills, then presses button2 to move to the photo screen or to close at once. The
 * result is then checked in the store and in the summary dialog. Record ids 15 to 19 refer to
 * orders in stubs/store.txt, reloaded fresh before each test.
 */
package com.oblafen.hsrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** Each way an order is found, photographed where the screen asks, and closed or preclosed. */
public class CloseTest extends AppTest {

    /** ClosedWithImage: photo, Upload, Close; the order ends closed by this user with its image kept. */
    private void photographUploadAndClose(Activity screen, String recordid) throws Exception {
        // The photo must be taken before Upload, because ErrorPathTest shows Upload refuses with
        // "Click image first" when there is none.
        photo(screen);
        click(screen, R.id.btnupload);
        runTasks();
        assertEquals("Image uploaded successfully", text(screen, R.id.textView10));

        // On the image screens button2 is Close; it is pressed only after the upload task has
        // finished.
        click(screen, R.id.button2);
        runTasks();
        assertEquals("Vehicle Closed Successfully", text(screen, R.id.textView11));
        assertClosedWithImage(recordid);

        // The Up arrow must finish the screen after a successful close.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    private void assertClosedWithImage(String recordid) throws Exception {
        JSONObject order = order(recordid);
        assertEquals("Closed", order.getString("orderstatus"));
        // "1" is the uid stored by fromDashboard, so the close is recorded against the logged-in
        // user.
        assertEquals("1", order.getString("ordercloseuserid"));
        assertTrue(dialogMessage().startsWith("RegNo : " + order.getString("RegNo")));
        Map<String, String> again = new HashMap<String, String>();
        again.put("Hsrprecordid", recordid);
        again.put("ImgValue", "");
        // A second SaveImage for the same record must be refused, which shows the uploaded image
        // was stored with the order. The expected reply has a leading space.
        assertEquals(" Image Already Exist.", store.answer("SaveImage", again));
    }

    @Test
    public void closeByQrWithPhoto() throws Exception {
        ScanQr scanQr = fromDashboard(R.id.button_scan_qr, ScanQr.class);
        // The scanned QR contents are the bare record id; ErrorPathTest shows that non-digit
        // contents are refused.
        scan(scanQr, "15");
        runTasks();
        assertEquals("MH12AB1015", text(scanQr, R.id.et_reg));
        assertEquals("Pune", text(scanQr, R.id.et_rtol));

        click(scanQr, R.id.button2);
        photographUploadAndClose(next(scanQr, ClosedWithImage.class), "15");
        // After the close the session no longer holds vehicle details.
        assertFalse(new SessionManagement(scanQr).isVehicleDetailsAvailable());
    }

    @Test
    public void closeByRegNoWithPhoto() throws Exception {
        getDetailsRegNoWise regNo = fromDashboard(R.id.button_regno_wise, getDetailsRegNoWise.class);
        lookUp(regNo, "MH14CD1017");
        // A lookup by registration number fills the same fields as a scan; here the front laser
        // code of record 17.
        assertEquals("FL1000017", text(regNo, R.id.et_flc));

        click(regNo, R.id.button2);
        photographUploadAndClose(next(regNo, ClosedWithImage.class), "17");
    }

    @Test
    public void closeByRegNoWithoutPhoto() throws Exception {
        CloseVehiRegNo regNo = fromDashboard(R.id.button_close_regno, CloseVehiRegNo.class);
        lookUp(regNo, "MH12AB1016");
        // This path closes without a photo: button2 on this screen sends the close itself, with no
        // screen after it.
        assertEquals("RL1000016", text(regNo, R.id.et_rlc));

        click(regNo, R.id.button2);
        runTasks();
        assertEquals("Vehicle Closed Successfully", text(regNo, R.id.textView11));
        assertEquals("Closed", order("16").getString("orderstatus"));
        assertTrue(dialogMessage().startsWith("RegNo : MH12AB1016"));
    }

    @Test
    public void closeByQrWithoutPhoto() throws Exception {
        preclosedWithoutImage byQr = fromDashboard(R.id.button_close_qr, preclosedWithoutImage.class);
        scan(byQr, "19");
        runTasks();
        assertEquals("MH12AB1019", text(byQr, R.id.et_reg));

        click(byQr, R.id.button2);
        runTasks();
        assertEquals("Vehicle Closed Successfully", text(byQr, R.id.textView11));
        assertEquals("Closed", order("19").getString("orderstatus"));
        // The summary dialog also lists the front laser code.
        assertTrue(dialogMessage().contains("Flasercode : FL1000019"));
    }

    @Test
    public void detailsThenPhotoAndClose() throws Exception {
        getdetails details = fromDashboard(R.id.button_details, getdetails.class);
        lookUp(details, "MH12AB1016");
        assertEquals("AUTH1016", text(details, R.id.et_auth));

        click(details, R.id.button2);
        // The details screen leads to preclosedimage, not ClosedWithImage, but the photo, upload
        // and close steps are the same.
        preclosedimage image = next(details, preclosedimage.class);
        photographUploadAndClose(image, "16");
    }

    @Test
    public void precloseByRegNo() throws Exception {
        preclosed preclose = fromDashboard(R.id.button_preclose, preclosed.class);
        lookUp(preclose, "MH14CD1017");
        assertEquals("AUTH1017", text(preclose, R.id.et_auth));

        click(preclose, R.id.button2);
        runTasks();
        assertEquals("Vehicle preclosed successfully", text(preclose, R.id.textView11));
        // button2 is hidden after a successful preclose, so the same order cannot be sent twice
        // from this screen.
        assertEquals(View.GONE, preclose.findViewById(R.id.button2).getVisibility());
        assertTrue(dialogMessage().startsWith("Auth no : AUTH1017\nRecordid : 17"));
        JSONObject order = order("17");
        assertEquals("Preclosed", order.getString("orderstatus"));
        // The store stamps a preclose time, so the field must no longer be empty.
        assertTrue(order.getString("preclosedatetime").length() > 0);

        // This screen was opened with an empty "strimgupload", and tapping the number field
        // afterwards only gives this toast.
        preclose.findViewById(R.id.editText).performClick();
        assertEquals("Go back and click image first", toast());
    }
}

/*
 * Refusals and failure replies, screen by screen. Local checks are asserted straight after the tap
 * with no runTasks, because they must act before any request. Service refusals are asserted after
 * the tasks have run. Some come from orders whose stored state the service rejects, and others
 * come from canned replies put in the replies map. Each test starts from a fresh store.
 */
package com.oblafen.hsrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The checks the jobs rest on: each screen's refusal, and what it shows when the service says no. */
public class ErrorPathTest extends AppTest {

    @Test
    public void registrationNumberOutsideSevenToTenCharacters() {
        // Lengths 6, 11, 0 and 3 lie on or beyond either side of the 7 to 10 range. Each number is
        // tried on the screen at the same index.
        String[] numbers = {"MH12AB", "MH12AB10150", "", "MH1"};
        // Each fromDashboard call builds its own dashboard and saves the session again, so four
        // screens are open at once here.
        Activity[] screens = {fromDashboard(R.id.button_regno_wise, getDetailsRegNoWise.class),
                fromDashboard(R.id.button_close_regno, CloseVehiRegNo.class),
                fromDashboard(R.id.button_details, getdetails.class),
                fromDashboard(R.id.button_preclose, preclosed.class)};
        for (int i = 0; i < screens.length; i++) {
            type(screens[i], R.id.editText, numbers[i]);
            click(screens[i], R.id.button);
            assertEquals("Invalid Vehicle Number", toast());
        }
    }

    @Test
    public void qrThatIsNotDigitsAndCancelledScan() {
        Activity[] screens = {fromDashboard(R.id.button_scan_qr, ScanQr.class),
                fromDashboard(R.id.button_close_qr, preclosedWithoutImage.class),
                fromDashboard(R.id.button_view, viewdetails.class)};
        for (Activity screen : screens) {
            // Contents that are not all digits must be refused before any lookup. A cancelled scan
            // must then give its own toast on the same screen.
            scan(screen, "15A");
            assertEquals("Invalid QR Code", toast());
            scan(screen, null);
            assertEquals("Scan Cancelled", toast());
        }
    }

    @Test
    public void noOrderFound() {
        ScanQr otherState = fromDashboard(R.id.button_scan_qr, ScanQr.class);
        // Record 21 is not returned for the logged-in user of state 1, so nothing is found and the
        // registration field stays empty.
        scan(otherState, "21");
        runTasks();
        assertEquals("No Details Found", toast());
        assertEquals("", text(otherState, R.id.et_reg));

        getDetailsRegNoWise regNo = fromDashboard(R.id.button_regno_wise, getDetailsRegNoWise.class);
        lookUp(regNo, "MH99ZZ9999");
        assertEquals("No Details Found", toast());

        getdetails details = fromDashboard(R.id.button_details, getdetails.class);
        // The details screen still opens the photo screen for this number; the failure shows only
        // when Upload asks the service.
        lookUp(details, "KA01EF2021");
        click(details, R.id.button2);
        preclosedimage image = next(details, preclosedimage.class);
        photo(image);
        click(image, R.id.btnupload);
        runTasks();
        assertEquals("Vehicle details not found", toast());
    }

    @Test
    public void uploadBeforePhoto() {
        ScanQr scanQr = fromDashboard(R.id.button_scan_qr, ScanQr.class);
        scan(scanQr, "15");
        runTasks();
        click(scanQr, R.id.button2);
        ClosedWithImage closed = next(scanQr, ClosedWithImage.class);
        click(closed, R.id.btnupload);
        assertEquals("Click image first", toast());
        // The status line stays empty, which shows no upload was attempted.
        assertEquals("", text(closed, R.id.textView10));
    }

    @Test
    public void serviceRefusesTheUpdate() throws Exception {
        CloseVehiRegNo close = fromDashboard(R.id.button_close_regno, CloseVehiRegNo.class);
        // The store holds record 18 as Closed (see viewOrderByQr), and the service refuses to
        // close it again.
        lookUp(close, "MH14CD1018");
        click(close, R.id.button2);
        runTasks();
        assertEquals("Failed to Update Records", text(close, R.id.textView11));

        preclosed preclose = fromDashboard(R.id.button_preclose, preclosed.class);
        lookUp(preclose, "MH12AB1019");
        click(preclose, R.id.button2);
        runTasks();
        assertEquals("Failed to Update Records", text(preclose, R.id.textView11));
        // The refused preclose must leave the stored order as it was, shown here by its unchanged
        // Authno.
        assertEquals("AUTH1019", order("19").getString("Authno"));

        // Record 15 would close normally; the canned "-1" forces the service to refuse it.
        replies.put("HSRPQuickAffixation", "-1");
        preclosedWithoutImage byQr = fromDashboard(R.id.button_close_qr, preclosedWithoutImage.class);
        scan(byQr, "15");
        runTasks();
        click(byQr, R.id.button2);
        runTasks();
        assertEquals("Failed to Update Records", text(byQr, R.id.textView11));
        // No dialog anywhere in this test proves that none of the three refusals opened the
        // summary dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lookUpReplyIsAnOrderOnlyWhenItIsAnArray() {
        // An order of state 2 that is not in the store. It is served as the reply to all three
        // lookup methods, whatever parameters are sent.
        String order = "[{\"recordid\":\"20\",\"RegNo\":\"MH02CD2020\",\"Rtolocation\":\"Pune\",\"Authno\":\"AUTH2020\","
                + "\"Flasercode\":\"FL2000020\",\"Rlasercode\":\"RL2000020\",\"serverdate\":\"02/02/2026 08:00:00\","
                + "\"RtolocationID\":\"202\",\"hsrpid\":\"9020\",\"hsrp_stateid\":\"2\",\"ordercloseuserid\":\"\","
                + "\"preclosedatetime\":\"\",\"orderstatus\":\"Open\",\"orderclosedate\":\"\",\"orderembossingleadtime\":\"2\"}]";
        replies.put("GetDataForHSRPAffixation_Vehiclergno_wise", order);
        replies.put("GetDataForHSRPAffixation", order);
        replies.put("AffixViewRecord", order);
        getDetailsRegNoWise regNo = fromDashboard(R.id.button_regno_wise, getDetailsRegNoWise.class);
        lookUp(regNo, "MH02CD2020");
        assertEquals("MH02CD2020", text(regNo, R.id.et_reg));
        ScanQr scanQr = fromDashboard(R.id.button_scan_qr, ScanQr.class);
        scan(scanQr, "20");
        runTasks();
        assertEquals("FL2000020", text(scanQr, R.id.et_flc));
        viewdetails view = fromDashboard(R.id.button_view, viewdetails.class);
        scan(view, "20");
        runTasks();
        assertEquals("Open", text(view, R.id.et_os));

        // A reply that is not a JSON array, even plain text, must be read as no order rather than
        // as an error.
        replies.put("GetDataForHSRPAffixation_Vehiclergno_wise", "Error 1: search failed");
        lookUp(regNo, "MH02CD2020");
        assertEquals("No Details Found", toast());
    }

    @Test
    public void signUpRefusals() {
        // "fitter" is already a user in the store, so the service refuses the sign-up after its
        // task has run.
        ScreensTest.signUp("fitter", "other", "other@fitter.in", "Male");
        runTasks();
        assertEquals("User Name is Already Exist Please Add Other Name", toast());
        // The email "x" is refused on the screen before any request, so no runTasks is needed.
        ScreensTest.signUp("newfitter", "secret", "x", "Male");
        assertEquals("Invalid Email", toast());
    }
}

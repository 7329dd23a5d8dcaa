/*
 * Tests the screenshot flow reached from the top bar's more menu. A name dialog comes first; OK
 * saves a PNG under a folder named after the Menu_ShotScreen string in the app folder, and a
 * second dialog's OK shares that file. openShotNameDialog remembers the dialog that was latest
 * before the tap and polls until a newer one with an input field shows, because that dialog does
 * not appear at the moment of the tap. The failure test names a file inside a folder that does not
 * exist and expects the failure toast, with the name dialog still the latest.
 */
package com.pridalin.zdllq.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pridalin.zdllq.MainActivityZDLLQ;
import com.pridalin.zdllq.MainScreen;
import com.pridalin.zdllq.MyApp;
import com.pridalin.zdllq.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShotScreenTest {

    @Before
    public void setUp() {
        Steps.newDb();
    }

    /** Starts the main screen and picks "shot" in the more menu, up to the file name dialog. */
    private static MainActivityZDLLQ openShotNameDialog() {
        final MainActivityZDLLQ ma = MainScreen.start();
        // Remembered so waitFor can tell the name dialog apart from any dialog shown before.
        final android.app.Dialog before = Steps.dialog();
        ma.getTopBarFragment().getView().findViewById(R.id.topbar_icon_more).performClick();
        // Row 1 of the more pop-up starts the screenshot.
        Steps.popupItem(1);
        assertTrue(MainScreen.waitFor(() -> Steps.dialog() != before && Steps.dialog().findViewById(android.R.id.input) != null));
        return ma;
    }

    @Test
    public void shotIsSavedAsPngAndShared() {
        final MainActivityZDLLQ ma = openShotNameDialog();
        // The name suggested in the input is kept as it is.
        String name = ((TextView) Steps.dialog().findViewById(android.R.id.input)).getText().toString();
        Steps.dialogButton(R.id.Dialog_BtnOk);
        // The PNG goes into a folder named by the Menu_ShotScreen string in the app folder, with
        // .png added to the typed name.
        File png = new File(new File(MyApp.getAppDir(), ma.getString(R.string.Menu_ShotScreen)), name + ".png");
        // A length above zero shows that image bytes were written, not just an empty file created.
        assertTrue(png.length() > 0);
        Steps.dialogButton(R.id.Dialog_BtnOk); // share
        Intent chooser = shadowOf(ma).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void failedSaveShowsFailureNotSuccess() {
        final MainActivityZDLLQ ma = openShotNameDialog();
        final android.app.Dialog save = Steps.dialog();
        // a name in a folder that does not exist: the file cannot be written
        ((TextView) save.findViewById(android.R.id.input)).setText("missing/shot");
        Steps.dialogButton(R.id.Dialog_BtnOk);
        // The name dialog is still the latest, so no success dialog followed the failed write.
        assertTrue(Steps.dialog() == save);
        assertEquals(ma.getString(R.string.Commons_DoFail), ShadowToast.getTextOfLatestToast());
    }
}

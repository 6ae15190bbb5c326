/*
 * Shows the progress dialog on a bare TActivity and checks, after giving it focus, that its
 * message text is set, that its image has a rotate animation and that setMessage changes the text
 * at once. It then checks that delayCancel hides the dialog, but not before one second has passed.
 */
package com.daldador.fbitv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldador.fbitv.AppTestCase;
import com.daldador.fbitv.R;
import com.daldador.fbitv.TActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The progress dialog. */
public class MyProgressDialogTest extends AppTestCase {

    @Test
    public void spinsShowsAndChangesItsMessageThenCancelsLater() throws Exception {
        TActivity activity = Robolectric.buildActivity(TActivity.class).setup().get();
        MyProgressDialog dialog = MyProgressDialog.createProgressDialog(activity, "请稍候");
        dialog.show();
        // The message and the spin are checked only after focus, the state a device gives a shown
        // dialog.
        dialog.onWindowFocusChanged(true);
        TextView message = dialog.findViewById(R.id.tvProgressDialogMsG);
        assertEquals("请稍候", message.getText().toString());
        assertTrue(((ImageView) dialog.findViewById(R.id.ivProgressDialog)).getAnimation() instanceof RotateAnimation);
        dialog.setMessage("快好了");
        assertEquals("快好了", message.getText().toString());

        // The start time is taken before delayCancel, and waitFor idles the looper until the
        // dialog hides, so the elapsed time bounds the delay from below.
        long start = System.currentTimeMillis();
        dialog.delayCancel();
        waitFor(() -> !dialog.isShowing());
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}

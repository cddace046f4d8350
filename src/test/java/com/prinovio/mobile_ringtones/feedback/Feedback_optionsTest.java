/*
 * Posting from Feedback_options is expected to push one entry into the Firebase feedbacks tree,
 * holding the title, the message and the feedback_type extra. It should then thank the user with a
 * toast and finish. The stored map is fetched through MusicInfoUploaderTest.read.
 */
package com.prinovio.mobile_ringtones.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prinovio.mobile_ringtones.cutter.FirebaseUtil;
import com.prinovio.mobile_ringtones.cutter.entities.MusicInfoUploaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Feedback_optionsTest {

    @Test
    public void postsTitleMessageAndTypeUnderANewKey() {
        // Emptying the tree first lets a size of 1 prove a single post.
        FirebaseUtil.getFeedbacksRef().setValue(null);
        Feedback_options screen = Robolectric.buildActivity(Feedback_options.class,
                new Intent().putExtra("feedback_type", "bug")).setup().get();
        screen.getEditTextTitle().setText("Crash");
        screen.getEditTextSummery().setText("It stops");
        screen.getFeedback_buttonPost().performClick();

        Map<?, ?> posted = (Map<?, ?>) MusicInfoUploaderTest.read(FirebaseUtil.getFeedbacksRef());
        assertEquals(1, posted.size());
        // The entry's key is generated, so only its value is compared.
        assertEquals("{Title=Crash, feedback_type=bug, message=It stops}", posted.values().iterator().next().toString());
        assertEquals("Thanks for feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}

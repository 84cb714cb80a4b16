/*
 * Checks that the harness registers exactly the listed native modules, with no name twice, and the
 * two view managers in order.
 */
package com.cyrerex.audio;

import com.cyrerex.testing.ReactHarness;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrizrakAudioPackageTest {

    @Test
    public void registersEveryModuleOnceAndBothViewManagers() {
        ReactHarness rn = new ReactHarness();
        List<String> names = new ArrayList<>();
        for (NativeModule m : rn.modules) names.add(m.getName());
        assertEquals(new HashSet<>(Arrays.asList("PrizrakAudio", "PrizrakVideo", "PrizrakVoice", "PrizrakVideoNote",
                "PrizrakCall", "PrizrakUdp", "PrizrakVersion", "PrizrakBiometric", "PrizrakFiles", "PrizrakBackground",
                "PrizrakRingtone", "PrizrakWhisper", "PrizrakShare", "PrizrakKeystore", "PrizrakScreen", "PrizrakPlayer",
                "PrizrakQr", "PrizrakCamera", "PrizrakInsets")), new HashSet<>(names));
        // The set comparison ignores repeats; a count of 19, equal to the set's size, rules them
        // out.
        assertEquals(19, names.size());
        List<String> views = new ArrayList<>();
        for (ViewManager<?, ?> v : rn.views) views.add(v.getName());
        // A list, so the order of the two view managers is checked as well.
        assertEquals(Arrays.asList("PrizrakVideoView", "PrizrakNoteView"), views);
    }
}

/*
 * Calls the factory methods of Trace$$ExternalSyntheticApiModelOutline0 and checks that each
 * returned builder builds a usable object. For audio focus, playback state and remote user info
 * the built value is compared with the input; the remaining builders only have to build without
 * throwing.
 */
package vn.velrimex.quantv;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;
import android.media.metrics.PlaybackStateEvent;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceBuildersTest {

    @Test
    public void buildersReturnTheirBuilders() {
        Trace$$ExternalSyntheticApiModelOutline0.m_6();
        // The inner builder's request is passed to a second builder; the focus gain
        // AUDIOFOCUS_GAIN must survive both builds.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, Trace$$ExternalSyntheticApiModelOutline0
                .newAudioFocusRequestBuilder(Trace$$ExternalSyntheticApiModelOutline0
                        .newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).build())
                .build().getFocusGain());
        assertEquals(PlaybackStateEvent.STATE_PLAYING, Trace$$ExternalSyntheticApiModelOutline0
                .newPlaybackStateEventBuilder()
                .setState(PlaybackStateEvent.STATE_PLAYING).build().getState());
        assertEquals("pkg", Trace$$ExternalSyntheticApiModelOutline0.newRemoteUserInfo("pkg", 1, 2).getPackageName());
        // These four calls pass if build completes without an exception.
        Trace$$ExternalSyntheticApiModelOutline0.newPlaybackMetricsBuilder().build();
        Trace$$ExternalSyntheticApiModelOutline0.newNetworkEventBuilder().build();
        Trace$$ExternalSyntheticApiModelOutline0.newPlaybackErrorEventBuilder().setException(new RuntimeException()).build();
        Trace$$ExternalSyntheticApiModelOutline0.newTrackChangeEventBuilder(0).build();
    }
}

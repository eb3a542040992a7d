package com.mivorio.dev872461.app1019693;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AppHost host = new AppHost();
        Audio579747 activity = Robolectric.buildActivity(Audio579747.class).setup().get();
        host.settle();
        assertEquals("Sample Sounds", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920);
        assertEquals("Morning Chime", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    }
}

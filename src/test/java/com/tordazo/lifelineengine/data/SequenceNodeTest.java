/*
 * Checks SequenceNode's two serialised forms: a saved JSON array read back through Gson with
 * SequenceNodeDeserializer, and a round trip through a Parcel and CREATOR.
 */
package com.tordazo.lifelineengine.data;

import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SequenceNodeTest {

    @Test
    public void savedSequenceReadsBackWithTypesAndOptionalFields() {
        // The first node has availableTime written as 1500.0 and no input_value; the second has an
        // integer time plus input_value, waypoint and rewindKey. Some JSON keys, such as styleKey
        // and input_value, differ from the getter names.
        String saved = "[{\"js\":\"a\",\"availableTime\":1500.0,\"type\":\"text\",\"processedValue\":\"Hello\",\"styleKey\":\"taylor\"},"
                + "{\"js\":\"b\",\"availableTime\":2500,\"type\":\"choice\",\"processedValue\":\"cat1\",\"input_value\":\"2\",\"waypoint\":\"w1\",\"rewindKey\":\"r1\"}]";
        // The anonymous TypeToken subclass keeps the List<SequenceNode> type, so Gson applies the
        // registered deserializer to each element.
        List<SequenceNode> nodes = new GsonBuilder().registerTypeAdapter(SequenceNode.class, new SequenceNodeDeserializer())
                .create().fromJson(saved, new TypeToken<List<SequenceNode>>() {}.getType());

        assertEquals(SequenceNode.NodeTypeText, nodes.get(0).getType());
        // 1500.0 in the JSON comes back as the long 1500.
        assertEquals(1500L, nodes.get(0).getAvailableTime());
        assertEquals("taylor", nodes.get(0).getStyle());
        // A node saved without input_value reads back with an empty string, not null.
        assertEquals("", nodes.get(0).getInputValue());
        assertEquals(SequenceNode.NodeTypeChoice, nodes.get(1).getType());
        assertEquals("2", nodes.get(1).getInputValue());
        assertEquals("w1", nodes.get(1).getWaypoint());
        assertEquals("r1", nodes.get(1).getRewindKey());
    }

    @Test
    public void parcelCarriesJsAndProcessedValue() {
        SequenceNode node = SequenceNode.createTextNode("Hello");
        Parcel parcel = Parcel.obtain();
        node.writeToParcel(parcel, 0);
        // Rewinds the read position to the start; otherwise createFromParcel would read from where
        // writing stopped.
        parcel.setDataPosition(0);
        SequenceNode back = SequenceNode.CREATOR.createFromParcel(parcel);
        assertEquals("Hello", back.getProcessedValue());
        // The js field carries the same text as the processed value.
        assertEquals("Hello", back.js);
    }
}

/*
 * Checks EditorKey equality and serialization. A key equals another only when its id and the whole
 * chain of parents match, and equal keys share a hash code. A Java-serialized key reads back
 * equal, with its parent kept. Plain JUnit, no Android runtime.
 */
package com.valrorio.meridian.editor;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class EditorKeyTest {

    @Test
    public void keysAreEqualOnlyWithTheSameParentChain() {
        EditorKey a = EditorKey.forPlacemark("p1", "m1", "app1");
        // The three-string factory must build the same chain as nesting forMap and forApp by hand.
        assertEquals(a, EditorKey.forPlacemark("p1", EditorKey.forMap("m1", EditorKey.forApp("app1"))));
        assertEquals(a.hashCode(), EditorKey.forPlacemark("p1", "m1", "app1").hashCode());
        assertNotEquals(a, EditorKey.forPlacemark("p1", "m2", "app1"));
        assertNotEquals(a, EditorKey.forPlacemark("p1", "m1", "app2"));
        // The same id "m1" at app level and at map level is not equal, so level or parent counts
        // in equality.
        assertNotEquals(EditorKey.forApp("m1"), EditorKey.forMap("m1", "app1"));
    }

    @Test
    public void keySurvivesSerialization() throws Exception {
        EditorKey key = EditorKey.forMap("m1", "app1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(key);
        }
        // The copy must keep its parent chain, which is checked through the app id.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(key, copy);
        assertEquals("app1", ((EditorKey) copy).getParent().getId());
    }
}

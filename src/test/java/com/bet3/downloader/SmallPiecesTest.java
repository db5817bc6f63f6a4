/*
 * Plain JUnit tests, with no Android runtime, of small helpers: unwrapping a delegating
 * continuation, the suspended marker, MenuModel group assignment at the end of its items, and the
 * two MapUtilsKt map builders, checked for order and for independence from their source.
 */
package com.bet3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.menu.MenuModel;
import continuation.ResumeCallback;
import coroutine.CoroutineIntrinsics;
import coroutine.CoroutineState;
import delegation.DelegatedContinuation;
import kotlin.Pair;
import support.maps.MapUtilsKt;

public class SmallPiecesTest {

    // unwrapDelegate gives a wrapper's delegate; anything else comes back as it is
    @Test
    public void unwrapDelegate() {
        // An empty anonymous class compiles only because ResumeCallback has no abstract methods;
        // the object serves only as an identity to compare against.
        ResumeCallback inner = new ResumeCallback() { };
        assertSame(inner, CoroutineIntrinsics.unwrapDelegate(new DelegatedContinuation(inner)));
        // A wrapper whose delegate is null comes back as itself, not as null.
        DelegatedContinuation empty = new DelegatedContinuation(null);
        assertSame(empty, CoroutineIntrinsics.unwrapDelegate(empty));
        assertSame(inner, CoroutineIntrinsics.unwrapDelegate(inner));
    }

    @Test
    public void coroutineSuspendedMarker() {
        assertSame(CoroutineState.COROUTINE_SUSPENDED, CoroutineIntrinsics.getCoroutineSuspended());
    }

    // assignGroup stops at the last item, whatever the minimum row count
    @Test
    public void assignGroupStopsAtLastItem() {
        // There are two items and a minimum of 5, so the call must end at item 1, which takes
        // group 2, without indexing past the arrays.
        MenuModel menu = new MenuModel(new int[] {0, 1}, new String[] {"a", "b"});
        menu.setMinVisible(5);
        menu.assignGroup(2, 0, 4);
        assertEquals(2, menu.getItem(1).getGroup());
    }

    // toMap keeps every pair in order, whatever the count
    @Test
    public void toMap() {
        assertTrue(MapUtilsKt.toMap(Collections.<Pair<String, Integer>>emptyList()).isEmpty());
        assertEquals(Collections.singletonMap("a", 1), MapUtilsKt.toMap(Collections.singletonList(new Pair<>("a", 1))));
        // The keys go in as b, a, c, and comparing the key list checks that insertion order is
        // kept, which a hash map would not guarantee.
        Map<String, Integer> several = MapUtilsKt.toMap(Arrays.asList(new Pair<>("b", 2), new Pair<>("a", 1), new Pair<>("c", 3)));
        assertEquals(Arrays.asList("b", "a", "c"), Arrays.asList(several.keySet().toArray()));
        assertEquals(Integer.valueOf(3), several.get("c"));
    }

    // copyToMapOrEmpty copies the entries of maps of any size
    @Test
    public void copyToMapOrEmpty() {
        assertTrue(MapUtilsKt.copyToMapOrEmpty(new HashMap<String, Integer>()).isEmpty());
        assertEquals(Collections.singletonMap("a", 1), MapUtilsKt.copyToMapOrEmpty(new HashMap<>(Collections.singletonMap("a", 1))));
        Map<String, Integer> source = new LinkedHashMap<>();
        source.put("x", 1);
        source.put("y", 2);
        Map<String, Integer> copy = MapUtilsKt.copyToMapOrEmpty(source);
        // Adding z after the copy is made leaves the copy with two entries, so the result does not
        // share the source map.
        source.put("z", 3);
        assertEquals(2, copy.size());
        assertEquals(Integer.valueOf(2), copy.get("y"));
    }
}

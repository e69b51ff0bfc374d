/*
 * Unit tests of Current's bookkeeping, run without Android: updateMap folds the pending points
 * into the actor map kept by name, and copyFrom and the copy constructor merge one state into
 * another.
 */
package it.garravia.misaki3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CurrentTest {

    /**
     * Only the name is set, so the actor's points start as null.
     */
    private static Actor actor(String name) {
        Actor a = new Actor();
        a.setL(name);
        return a;
    }

    @Test
    public void updateMapStoresANewActorWithThePendingPointsAndSumsThemForAKnownOne() {
        Current current = new Current();
        Actor misaki = actor("Misaki");
        current.setA(misaki);
        current.setPs(5);
        // Misaki is new to the map, so the test expects that very object stored with the 5 pending
        // points, and the pending count back at 0.
        current.updateMap();
        assertSame(misaki, current.getAs().get("Misaki"));
        assertEquals(Integer.valueOf(5), misaki.getPs());
        assertEquals(Integer.valueOf(0), current.getPs());

        // A second object with the same name: the stored one keeps its place and gains 3, so 5 + 3
        // = 8.
        current.setA(actor("Misaki"));
        current.setPs(3);
        current.updateMap();
        assertEquals(Integer.valueOf(8), misaki.getPs());

        Actor kaito = actor("Kaito");
        current.getAs().put("Kaito", kaito);
        current.setA(actor("Kaito"));
        current.setPs(2);
        current.updateMap();
        assertEquals(Integer.valueOf(2), kaito.getPs());
    }

    @Test
    public void copyFromTakesOnlyTheSetFieldsAndSharesTheMap() {
        Current current = new Current();
        Scene scene = new Scene();
        current.setS(scene);
        current.setFile("inizio");
        current.setBr("4");
        Current newer = new Current();
        newer.setBr("7");
        current.copyFrom(newer);
        assertSame(scene, current.getS());
        assertEquals("inizio", current.getFile());
        assertEquals("7", current.getBr());
        assertSame(newer.getAs(), current.getAs());

        // With a null map, the copy constructor is expected to keep null rather than make a new
        // map.
        newer.setAs(null);
        assertNull(new Current(newer).getAs());
    }
}

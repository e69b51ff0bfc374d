/*
 * Bundles a Scene, an Actor, a list of Option and a points value as a plain holder. addO creates
 * the option list the first time it is needed, and one static counter shared by all instances
 * numbers each toString output.
 */
package it.garravia.misaki3;

import java.util.ArrayList;
import java.util.List;

/* 
 * Object that holds a scene, an actor and its options
 */
public class JsonObject {
    
    private static int counter;
    private Scene s;
    private Actor a;
    private List<Option> os;
    private Integer ps;
    
    public Scene getS() {
        return s;
    }

    public void setS(Scene s) {
        this.s = s;
    }

    public Actor getA() {
        return a;
    }

    public void setA(Actor a) {
        this.a = a;
    }
    

    public List<Option> getOs() {
        return os;
    }

    public void setOs(List<Option> os) {
        this.os = os;
    }
    
    public void addO(Option o) {
        if(os == null) {
            resetOs();
        }
        os.add(o);
    }

    public void resetOs() {
        os = new ArrayList<Option>();
    }

    /**
     * Post-increment returns the old value, so the first toString after setCounter(0) prints 0 and
     * the next prints 1, whichever instance is printed.
     */
    private static int getCounter() {
        return counter++;
    }

    public static void setCounter(int counter) {
        JsonObject.counter = counter;
    }

    @Override
    public String toString() {
        return getCounter() + ") s: " + s + "\n" + "a: " + a + "\n";
    }

    public Integer getPs() {
        return ps;
    }

    public void setPs(Integer ps) {
        this.ps = ps;
    }

}

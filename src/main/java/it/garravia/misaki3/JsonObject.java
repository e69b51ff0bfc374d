package it.garravia.misaki3;

import java.util.ArrayList;
import java.util.List;

/* 
 * Object that holds a scene, an actor and its options
 */
public class JsonObject {
    
    /**
     * Static, so every instance shares one sequence.
     */
    private static int counter;
    private S s;
    private A a;
    private List<O> os;
    private Integer ps;
    
    public S getS() {
        return s;
    }

    public void setS(S s) {
        this.s = s;
    }

    public A getA() {
        return a;
    }

    public void setA(A a) {
        this.a = a;
    }
    

    public List<O> getOs() {
        return os;
    }

    public void setOs(List<O> os) {
        this.os = os;
    }
    
    /**
     * Creates the list on first add, so os stays null until something is added.
     */
    public void addO(O o) {
        if(os == null) {
            resetOs();
        }
        os.add(o);
    }

    public void resetOs() {
        os = new ArrayList<O>();
    }

    private static int getCounter() {
        return counter++;
    }

    public static void setCounter(int counter) {
        JsonObject.counter = counter;
    }

    @Override
    public String toString() {
        // Each call advances the shared counter, so printing the same object twice gives different
        // numbers.
        return getCounter() + ") s: " + s + "\n" + "a: " + a + "\n";
    }

    public Integer getPs() {
        return ps;
    }

    public void setPs(Integer ps) {
        this.ps = ps;
    }

}

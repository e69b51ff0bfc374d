package it.garravia.misaki3;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the running story state: current Scene and Actor, file, br, pending points, and a map of
 * Actors keyed by Actor.getL(). The no-arg constructor creates the map; the copy constructor does not.
 */
public class Current {
    
    private Scene s;
    private Actor a;
    private String file;
    private String br;
    private Integer ps;
    private Map<String, Actor> as;
    
    /* Default constructor initialize hash map */
    public Current() {
        this.as = new HashMap<String, Actor>();
    }
    
    /* Build a copy of the given one */
    public Current(Current newC) {
        // Leaves as null unless newC has a non-null map, and then shares newC's map rather than
        // copying it.
        this.copyFrom(newC);
    }
    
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
    
    public Map<String, Actor> getAs() {
        return as;
    }

    public void setAs(Map<String, Actor> as) {
        this.as = as;
    }
    
    /* add the current actor to the map, summing its points if already there */
    public void updateMap() {
        // Needs a non-null a. The Actor object itself goes into the map, so later changes to a also
        // change the stored entry.
        if(as.isEmpty() || !as.containsKey(a.getL())) {
            a.setPs(ps);
            as.put(a.getL(), a);
        } else {
            Actor contained = as.get(a.getL());
            // A null stored total counts as 0, but a null ps unboxes and throws here. For example,
            // 5 stored plus ps 3 gives 8.
            contained.setPs((contained.getPs() != null ? contained.getPs() : 0) + ps);
        }
        // Clears the pending points so the next call does not add them twice.
        ps = 0;
    }
    
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
    
    public String getBr() {
        return br;
    }

    public void setBr(String br) {
        this.br = br;
    }

    public Integer getPs() {
        return ps;
    }

    public void setPs(Integer ps) {
        this.ps = ps;
    }

    /**
     * Only non-null fields of newC overwrite this one, so null fields keep their old values.
     * Objects and the map are shared by reference, not copied.
     */
    public void copyFrom(Current newC) {
        if(newC != null) {
            if(newC.getS() != null) {
                this.setS(newC.getS());
            }
            if(newC.getA() != null) {
                this.setA(newC.getA());
            }
            if(newC.getPs() != null) {
                this.setPs(newC.getPs());
            }
            if(newC.getAs() != null) {
                this.setAs(newC.getAs());
            }
            if(newC.getFile() != null) {
                this.setFile(newC.getFile());
            }
            if(newC.getBr() != null) {
                this.setBr(newC.getBr());
            }
        }
    }

    @Override
    public String toString() {
        return "s:" + s + ", a:" + a + ", ps:" + ps 
                +  ", f:" + file + ", bp:" + br + ", as:" 
                + as;
    }
    
}

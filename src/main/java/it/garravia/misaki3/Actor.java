package it.garravia.misaki3;

/* 
 * An actor: i is the name of its drawable, l its name, bgc the background colour of the name
 * ("#rrggbb") and ps its points
 */
public class Actor {
    
    /**
     * Name of the actor's drawable; null until set.
     */
    private String i;
    private String l;
    private String bgc;
    /**
     * Integer, not int: null until points are first set, so readers must allow for it.
     */
    private Integer ps;
    
    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getBgc() {
        return bgc;
    }

    public void setBgc(String bgc) {
        this.bgc = bgc;
    }

    public Integer getPs() {
        return ps;
    }

    public void setPs(Integer ps) {
        this.ps = ps;
    }
    
}

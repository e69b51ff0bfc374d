package it.garravia.misaki3;

/* 
 * A scene: i is the name of its drawable
 */
public class Scene {
    
    /**
     * Null until set; a scene holds no other state.
     */
    private String i;
    
    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }
    
}

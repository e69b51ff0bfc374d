package it.garravia.misaki3;

/* 
 * A save point: the story state (Current) as a JSON string
 */
public class SavePoint {
    
    private String current;
    
    public SavePoint() {
    }
    
    public SavePoint(String current) {
        this.current = current;
    }
    
    /**
     * Blank counts as no save point: null, "" and whitespace-only strings are all invalid.
     */
    public boolean isValid() {
        return current != null && !current.trim().isEmpty();
    }
    
    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }
    
}

package it.garravia.misaki3;

/* 
 * An option: l is its text, file the script and br the label or line number it leads to
 */
public class Option {
    
    private String l;
    /**
     * file and br have no setters, so only reflection-based readers such as Gson can fill them.
     */
    private String file;
    private String br;
    
    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public String getFile() {
        return file;
    }

    public String getBr() {
        return br;
    }
    
}

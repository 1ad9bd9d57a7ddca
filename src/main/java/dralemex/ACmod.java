/*
 * Holds one row of the roll damping CSV: an aircraft type name that becomes part of folder and
 * file paths, and its damping value kept as text.
 */
package dralemex;

public class ACmod {
     private String type;
     private String damp;

     ACmod(String type,String damp)  {
        this.type = type;
        this.damp = damp;
        }
    
    public String getType() {
        return type;
    }
    public String getDamp() {
        return damp;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setDamp(String damp) {
        this.damp = damp;
    }

}

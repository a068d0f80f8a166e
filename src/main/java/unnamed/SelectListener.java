/*
 * Declares a one-method callback that receives an int index through onSelect.
 */
package unnamed;

public interface SelectListener {    
    public abstract void onSelect(int listIndex);
}

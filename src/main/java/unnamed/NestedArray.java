/*
 * Builds a multi-dimensional array as a tree. Each level is a NestedArray whose children are
 * sub-arrays, and the innermost level holds Callable values that start as IntValue(0). get and set
 * walk the tree one index per level.
 */
package unnamed;

public final class NestedArray extends Callable {
    /**
     * Number of levels from here down; it is 1 at a leaf level.
     */
    public byte dimensions = 0;
    public Callable[] children;

    public NestedArray(int[] dimensions) {
        build(dimensions);
    }
    
    /**
     * Recurses on the remaining lengths, so dimensions must hold at least one length. Example: {2,
     * 3} gives two children, each a leaf of three IntValue(0).
     */
    private final void build(int[] dimensions) {
        this.dimensions = (byte)dimensions.length;
        int length = dimensions[0];

        if(this.dimensions > 1) {
            int[] newDimensions = new int[this.dimensions - 1];
            System.arraycopy(dimensions, 1, newDimensions, 0, this.dimensions - 1);

            children = new NestedArray[length];

            for(int i = 0; i < children.length; i++) {
                children[i] = new NestedArray(newDimensions);
            }
        } else {
            children = new Callable[length];
            for(int i = 0; i < length; i++) {
                children[i] = new IntValue(0);
            }
        }
    }

    /**
     * Follows one index per level and returns the element at a leaf. With fewer indices than
     * levels it returns the sub-array reached, and extra indices beyond a leaf are ignored.
     */
    public final Object get(int[] indices) {
        NestedArray currentArray = this;
        
        for(int i = 0; i < indices.length; i++) {
            if(currentArray.dimensions == 1) {
                return currentArray.children[indices[i]];
            } else {
               currentArray = (NestedArray)currentArray.children[indices[i]];
            }
        }
        
        return currentArray;
    }
    
    /**
     * Walks the levels like get and stores value in the leaf level. value must be a Callable, or
     * the cast throws.
     */
    public final void set(int[] indices, Object value) {
        NestedArray currentArray = this;
        
        for(int i = 0; i < indices.length; i++) {
            if(currentArray.dimensions == 1) {
                currentArray.children[indices[i]] = (Callable)value;
            } else {
                currentArray = (NestedArray)currentArray.children[indices[i]];
            }
        }
    }
    
    public final String describe() {
        String name = "Array[" + children.length;
        
        if (name == null) {
            return "";
        }
               
        return name + "]";
    }
}

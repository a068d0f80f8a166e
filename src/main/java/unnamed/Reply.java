package unnamed;

/*
 * A value of the script interpreter (VectorUtil): what a library function returns and what the
 * variables hold. toString gives the text that print writes and that + joins.
 */
public abstract class Reply {

    public void print() {
        System.out.println(toString());
    }

    public String toString() {
        if (this instanceof IntValue) {
            return ((IntValue) this).toText();
        }
        if (this instanceof Text) {
            return ((Text) this).text;
        }
        return super.toString();
    }
}

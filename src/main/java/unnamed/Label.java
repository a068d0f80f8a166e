/*
 * Abstract holder of public label display fields. All of them start at zero or null except the
 * text color.
 */
package unnamed;

public abstract class Label {
    public int priority = 0;
    public String label = null;
    public String tip = null;
    public int flags = 0;
    public byte alignment = 0;
    public int textColor = 16777215; // 字符颜色，默认白色
    public int offset = 0;

    public Label() {
    }
}
